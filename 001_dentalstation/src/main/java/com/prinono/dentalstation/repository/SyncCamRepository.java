/*
 * Updates and queries SyncCam records by order id and by soft path, using an integer status field
 * to select rows.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.SyncCam;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class SyncCamRepository extends ServiceImpl<SyncCam> {
    /**
     * Only the order's rows still at status 0 change, so once the status has left 0, a repeated
     * call leaves camId as it is.
     */
    public void updateStatus(Integer orderId, String camId, Integer status) {
        lambdaUpdate()
                .set(SyncCam::getStatus, status)
                .set(SyncCam::getCamId, camId)
                .eq(SyncCam::getStatus, 0)
                .eq(SyncCam::getOrderId, orderId)
                .update();
    }

    public List<SyncCam> getBySoftPath(String softPath) {
        return lambdaQuery()
                .eq(SyncCam::getSoftPath, softPath)
                .eq(SyncCam::getStatus, 1)
                .list();
    }
}
