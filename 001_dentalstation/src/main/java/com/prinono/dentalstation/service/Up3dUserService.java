/*
 * Declares storage of Up3dUser records on the Mongo IService base, with save, fetch, remove-all
 * and account update.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.up3d.Up3dUser;

/**
 * Up3d用户
 *
 */
public interface Up3dUserService extends IService<Up3dUser> {
    /**
     * 更新用户
     */
    void safeSave(Up3dUser up3dUser);

    /**
     * 获取用户
     */
    Up3dUser _getUser();

    /**
     * Takes no filter, so the removal is not scoped to one user.
     */
    void removeAllUser();

    /**
     * 更新用户
     */
    void updateAccount(String account, String country);
}
