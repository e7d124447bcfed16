// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.handler;

import com.prinono.cnc.networkhandler.model.request.CncSiloStatusReq;
import com.prinono.cnc.networkhandler.model.request.UpdateEquipmentReq;

/**
 * Silo reports, implemented by the server.
 */
public interface SiloHandler {

    Boolean updateCncSiloStatus(CncSiloStatusReq cncSiloStatusReq);

    Boolean updateTradeEquipment(UpdateEquipmentReq updateEquipmentReq);
}
