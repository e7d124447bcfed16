/*
 * Looks up Up3dUser records by their numeric user id, and overwrites the stored token of a record
 * selected by its string document id.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.up3d.Up3dUser;

import org.springframework.stereotype.Repository;

@Repository
public class Up3dUserRepository extends ServiceImpl<Up3dUser> {
    public Up3dUser getByUserId(Long userId) {
        return lambdaQuery().eq(Up3dUser::getUserId, userId).one();
    }

    public void updateTokenById(String id, String token) {
        lambdaUpdate().set(Up3dUser::getToken, token).eq(Up3dUser::getId, id).update();
    }
}
