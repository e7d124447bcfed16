/*
 * Persists one backup error record per failure, stamped with its creation time, without reading or
 * changing earlier records.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.BackupErrorLog;
import com.prinono.dentalstation.util.DateUtil;

import org.springframework.stereotype.Repository;

@Repository
public class BackupErrorLogRepository extends ServiceImpl<BackupErrorLog> {

    /**
     * One record per failure; the exception is kept as its class and message.
     */
    public void saveError(String orderId, Exception e) {
        BackupErrorLog errorLog = new BackupErrorLog();
        errorLog.setOrderId(orderId);
        // A null exception stores a null message instead of throwing, so a failure can be recorded
        // without a cause.
        errorLog.setErrorMsg(e == null ? null : e.toString());
        errorLog.setGmtCreate(DateUtil.nowByStamp());
        save(errorLog);
    }
}
