/*
 * Keeps one stored silo status record per hardware code up to date from incoming requests. Each
 * syncStatus overload first fetches or creates the record through safeGetOrCreate, copies request
 * fields onto it, then writes it back with updateById. Both request types set the calibration and
 * milling silo fields, so whichever arrives last decides them.
 */
package com.prinono.dentalstation.service.impl;

import com.prinono.cnc.networkhandler.model.request.CncSiloStatusReq;
import com.prinono.cnc.networkhandler.model.request.UpdateEquipmentReq;
import com.prinono.dentalstation.entity.entity.mongo.CncSiloSyncStatus;
import com.prinono.dentalstation.entity.entity.mongo.sub.CncSiloStatusItem;
import com.prinono.dentalstation.repository.CncSiloSyncStatusRepository;
import com.prinono.dentalstation.service.CncSiloSyncStatusService;
import com.prinono.dentalstation.util.BeanCopierUtil;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CncSiloSyncStatusServiceImpl implements CncSiloSyncStatusService {

    @Autowired
    private CncSiloSyncStatusRepository cncSiloSyncStatusRepository;


    @Override
    public void syncStatus(CncSiloStatusReq req) {

        CncSiloSyncStatus syncStatus = this.safeGetOrCreate(req.getHardwareCode());

        syncStatus.setCalibrationSilo(req.getCalibrationSilo());
        syncStatus.setMillingSilo(req.getMillingSilo());
        // A null or empty silo list leaves the stored list untouched, while the calibration and
        // milling values above are overwritten even when the request holds null.
        if (!CollectionUtils.isEmpty(req.getCncSilo())){
            syncStatus.setCncSilo(BeanCopierUtil.copyList(req.getCncSilo(), CncSiloStatusItem.class));
        }

        cncSiloSyncStatusRepository.updateById(syncStatus);

    }

    @Override
    public void syncStatus(UpdateEquipmentReq req) {
        CncSiloSyncStatus syncStatus = this.safeGetOrCreate(req.getHardwareCode());
        // This request carries no per-silo list, so the stored cncSilo list is kept as it is.
        syncStatus.setIsCalibration(req.getIsCalibration());
        syncStatus.setIsRefueling(req.getIsRefueling());
        syncStatus.setCalibrationSilo(req.getCalibrationSilo());
        syncStatus.setMillingSilo(req.getMillingSilo());
        cncSiloSyncStatusRepository.updateById(syncStatus);
    }

    private CncSiloSyncStatus safeGetOrCreate(String hardwareCode){
        // The interned string is the lock, so two threads with the same hardware code cannot both
        // miss the lookup and both save a record within this JVM; a null code throws
        // NullPointerException here.
        synchronized (hardwareCode.intern()) {
            CncSiloSyncStatus exist = cncSiloSyncStatusRepository.getByHardwareCode(hardwareCode);
            if (exist != null) {
                return exist;
            }
            CncSiloSyncStatus newStatus = new CncSiloSyncStatus();
            newStatus.setHardwareCode(hardwareCode);
            // A new record starts with an empty silo list rather than null.
            newStatus.setCncSilo(Collections.emptyList());
            cncSiloSyncStatusRepository.save(newStatus);
            return newStatus;
        }
    }

}
