/*
 * Keeps one active Up3dUser record for the configured environment, using the isDelete flag instead
 * of physical deletion. safeSave soft-deletes every active record. It then inserts the given user,
 * or overwrites the record that matches both its account and the current env. _getUser reads back
 * the single active record for that env, and updateAccount rewrites the account of a record chosen
 * by id.
 */
package com.prinono.dentalstation.service.up3d;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.up3d.Up3dUser;
import com.prinono.dentalstation.frame.config.Up3dConfig;
import com.prinono.dentalstation.service.Up3dUserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Up3dUserServiceImpl extends ServiceImpl<Up3dUser> implements Up3dUserService {

    @Autowired
    private Up3dConfig up3dConfig;

    /**
     * 根据account查询是否已存
     */
    @Override
    public void safeSave(Up3dUser up3dUser) {
        // Locks on the singleton service so two concurrent saves in this process cannot interleave
        // the mark-all-deleted step with the lookup and the insert or update.
        synchronized (this) {
            // 删除所有的数据
            this.removeAllUser();
            Up3dUser one = super.lambdaQuery()
                    .eq(Up3dUser::getAccount, up3dUser.getAccount())
                    .eq(Up3dUser::getEnv, up3dConfig.getEnv())
                    .one();
            if (one == null) {
                super.save(up3dUser);
            } else {
                // Reusing the found id turns the save into an overwrite of that record, and
                // isDelete is reset because removeAllUser has just set it to true.
                up3dUser.setId(one.getId());
                up3dUser.setIsDelete(false);
                super.updateById(up3dUser);
            }
        }
    }

    /**
     * 获取一个未删除的且env相同的数据
     */
    @Override
    public Up3dUser _getUser() {
        // After safeSave at most one record is active, which is what this single-result query
        // expects.
        Up3dUser one = super.lambdaQuery().eq(Up3dUser::getIsDelete, false).eq(Up3dUser::getEnv, up3dConfig.getEnv()).one();
        return one;
    }

    /**
     * 将所有未删除的用户标记为已删除
     */
    @Override
    public void removeAllUser() {
        // The filter has no env condition, so active records of every environment are marked
        // deleted.
        super.lambdaUpdate().set(Up3dUser::getIsDelete, true).eq(Up3dUser::getIsDelete, false).update();
    }

    /**
     * 更新account
     */
    @Override
    public void updateAccount(String id, String account) {
        super.lambdaUpdate().set(Up3dUser::getAccount, account).eq(Up3dUser::getId, id).update();
    }

}
