// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.dispatcher;

import com.prinono.cnc.networkhandler.handler.KnivesHandler;
import com.prinono.cnc.networkhandler.handler.OnlineQueueHandler;
import com.prinono.cnc.networkhandler.handler.SiloHandler;
import com.prinono.cnc.networkhandler.model.request.CncCamQueueReq;
import com.prinono.cnc.networkhandler.model.request.CncSiloStatusReq;
import com.prinono.cnc.networkhandler.model.request.KnivesReq;
import com.prinono.cnc.networkhandler.model.request.ReclaimerReq;
import com.prinono.cnc.networkhandler.model.request.UpdateCncQueueReq;
import com.prinono.cnc.networkhandler.model.request.UpdateEquipmentReq;
import com.prinono.cnc.networkhandler.model.response.ProcessingQueueResp;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Device → server messages of a CNC host, extended by a {@code @RestController} that sets the handlers. Every
 * message is {@code POST /cnc-device/<handler method>} with the request as JSON body; the answer is the
 * handler's result as JSON (the EquipmentHandler reports come from EquipmentMessageRoutes).
 */
@RequestMapping("/cnc-device")
public class CncMessageDispatcher extends EquipmentMessageRoutes {

    private KnivesHandler knivesHandler;

    private OnlineQueueHandler onlineQueueHandler;

    private SiloHandler siloHandler;

    protected void setKnivesHandler(KnivesHandler knivesHandler) {
        this.knivesHandler = knivesHandler;
    }

    protected void setOnlineQueueHandler(OnlineQueueHandler onlineQueueHandler) {
        this.onlineQueueHandler = onlineQueueHandler;
    }

    protected void setSiloHandler(SiloHandler siloHandler) {
        this.siloHandler = siloHandler;
    }

    @PostMapping("/knives")
    public Boolean knives(@RequestBody KnivesReq req) {
        return knivesHandler.knives(req);
    }

    @PostMapping("/updateCncQueue")
    public Boolean updateCncQueue(@RequestBody UpdateCncQueueReq req) {
        return onlineQueueHandler.updateCncQueue(req);
    }

    @PostMapping("/getProcessingQueue")
    public ProcessingQueueResp getProcessingQueue(@RequestBody CncCamQueueReq req) {
        return onlineQueueHandler.getProcessingQueue(req);
    }

    @PostMapping("/reclaimer")
    public Boolean reclaimer(@RequestBody ReclaimerReq req) {
        return onlineQueueHandler.reclaimer(req);
    }

    @PostMapping("/updateCncSiloStatus")
    public Boolean updateCncSiloStatus(@RequestBody CncSiloStatusReq req) {
        return siloHandler.updateCncSiloStatus(req);
    }

    @PostMapping("/updateTradeEquipment")
    public Boolean updateTradeEquipment(@RequestBody UpdateEquipmentReq req) {
        return siloHandler.updateTradeEquipment(req);
    }
}
