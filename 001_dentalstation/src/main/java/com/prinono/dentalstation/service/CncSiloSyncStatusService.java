/*
 * Declares silo status syncing, overloaded to accept either a CncSiloStatusReq or an
 * UpdateEquipmentReq.
 */
package com.prinono.dentalstation.service;

import com.prinono.cnc.networkhandler.model.request.CncSiloStatusReq;
import com.prinono.cnc.networkhandler.model.request.UpdateEquipmentReq;

public interface CncSiloSyncStatusService {
    void syncStatus(CncSiloStatusReq cncSiloStatusReq);

    void syncStatus(UpdateEquipmentReq req);
}
