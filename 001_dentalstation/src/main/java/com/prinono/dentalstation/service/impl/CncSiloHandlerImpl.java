/*
 * Adapts the SiloHandler callbacks to CncSiloSyncStatusService: each of the two silo updates goes
 * to the matching syncStatus overload, and true is returned once that call completes.
 */
package com.prinono.dentalstation.service.impl;

import com.prinono.cnc.networkhandler.handler.SiloHandler;
import com.prinono.cnc.networkhandler.model.request.CncSiloStatusReq;
import com.prinono.cnc.networkhandler.model.request.UpdateEquipmentReq;
import com.prinono.dentalstation.service.CncSiloSyncStatusService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CncSiloHandlerImpl implements SiloHandler {

    @Autowired
    private CncSiloSyncStatusService cncSiloSyncStatusService;


    @Override
    public Boolean updateCncSiloStatus(CncSiloStatusReq cncSiloStatusReq) {
        // Any exception thrown by the sync reaches the caller rather than turning into a false
        // result.
        this.cncSiloSyncStatusService.syncStatus(cncSiloStatusReq);
        return true;
    }

    @Override
    public Boolean updateTradeEquipment(UpdateEquipmentReq updateTradeEquipmentReq) {
        this.cncSiloSyncStatusService.syncStatus(updateTradeEquipmentReq);
        return true;
    }
}
