// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.handler;

import com.prinono.cnc.networkhandler.model.request.CncCamQueueReq;
import com.prinono.cnc.networkhandler.model.request.ReclaimerReq;
import com.prinono.cnc.networkhandler.model.request.UpdateCncQueueReq;
import com.prinono.cnc.networkhandler.model.response.ProcessingQueueResp;

/**
 * Milling queue pulled and updated by the device, implemented by the server.
 */
public interface OnlineQueueHandler {

    Boolean updateCncQueue(UpdateCncQueueReq updateCncQueueReq);

    ProcessingQueueResp getProcessingQueue(CncCamQueueReq cncCamQueueReq);

    Boolean reclaimer(ReclaimerReq reclaimerReq);
}
