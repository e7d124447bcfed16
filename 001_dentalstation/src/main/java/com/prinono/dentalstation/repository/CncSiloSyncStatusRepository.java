/*
 * Looks up the CncSiloSyncStatus record for a hardware code. No isDelete filter is applied, so
 * every stored record with that code can match.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.CncSiloSyncStatus;

import org.springframework.stereotype.Repository;

@Repository
public class CncSiloSyncStatusRepository extends ServiceImpl<CncSiloSyncStatus> {

    public CncSiloSyncStatus getByHardwareCode(String hardwareCode) {
        return lambdaQuery()
                .eq(CncSiloSyncStatus::getHardwareCode, hardwareCode)
                .one();
    }
}
