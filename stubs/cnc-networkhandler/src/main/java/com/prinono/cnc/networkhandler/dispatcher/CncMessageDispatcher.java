// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.dispatcher;

import com.prinono.cnc.networkhandler.handler.EquipmentHandler;
import com.prinono.cnc.networkhandler.handler.KnivesHandler;
import com.prinono.cnc.networkhandler.handler.OnlineQueueHandler;
import com.prinono.cnc.networkhandler.handler.SiloHandler;
import com.prinono.cnc.networkhandler.model.exception.CncBusinessException;
import com.prinono.cnc.networkhandler.model.request.CncCamQueueReq;
import com.prinono.cnc.networkhandler.model.request.CncReq;
import com.prinono.cnc.networkhandler.model.request.CncSiloStatusReq;
import com.prinono.cnc.networkhandler.model.request.EquipmentLogReq;
import com.prinono.cnc.networkhandler.model.request.FaultReq;
import com.prinono.cnc.networkhandler.model.request.KnivesReq;
import com.prinono.cnc.networkhandler.model.request.NcDownloadStatusReq;
import com.prinono.cnc.networkhandler.model.request.ProcessingInformationReq;
import com.prinono.cnc.networkhandler.model.request.ReclaimerReq;
import com.prinono.cnc.networkhandler.model.request.RunningStatusReq;
import com.prinono.cnc.networkhandler.model.request.SaveEquipmentInfoReq;
import com.prinono.cnc.networkhandler.model.request.UpdateCncQueueReq;
import com.prinono.cnc.networkhandler.model.request.UpdateEquipmentReq;
import com.prinono.cnc.networkhandler.model.response.ProcessingQueueResp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Device → server messages of a CNC host, extended by a {@code @RestController} that sets the handlers. Every
 * message is {@code POST /cnc-device/<handler method>} with the request as JSON body; the answer is the
 * handler's result as JSON.
 */
@ResponseBody
public class CncMessageDispatcher {

    private EquipmentHandler equipmentHandler;

    private KnivesHandler knivesHandler;

    private OnlineQueueHandler onlineQueueHandler;

    private SiloHandler siloHandler;

    protected void setEquipmentHandler(EquipmentHandler equipmentHandler) {
        this.equipmentHandler = equipmentHandler;
    }

    protected void setKnivesHandler(KnivesHandler knivesHandler) {
        this.knivesHandler = knivesHandler;
    }

    protected void setOnlineQueueHandler(OnlineQueueHandler onlineQueueHandler) {
        this.onlineQueueHandler = onlineQueueHandler;
    }

    protected void setSiloHandler(SiloHandler siloHandler) {
        this.siloHandler = siloHandler;
    }

    @PostMapping("/cnc-device/saveEquipmentInfo")
    public Boolean saveEquipmentInfo(@RequestBody List<SaveEquipmentInfoReq> req) {
        return equipmentHandler.saveEquipmentInfo(req);
    }

    @PostMapping("/cnc-device/runningTimeTotal")
    public Boolean runningTimeTotal(@RequestBody CncReq req) {
        return equipmentHandler.runningTimeTotal(req);
    }

    @PostMapping("/cnc-device/runningStatus")
    public Boolean runningStatus(@RequestBody RunningStatusReq req) {
        return equipmentHandler.runningStatus(req);
    }

    @PostMapping("/cnc-device/processingInformation")
    public Boolean processingInformation(@RequestBody ProcessingInformationReq req) {
        return equipmentHandler.processingInformation(req);
    }

    @PostMapping("/cnc-device/currentStatus")
    public Boolean currentStatus(@RequestBody CncReq req) {
        return equipmentHandler.currentStatus(req);
    }

    @PostMapping("/cnc-device/cncOffLine")
    public Boolean cncOffLine(@RequestBody CncReq req) {
        return equipmentHandler.cncOffLine(req);
    }

    @PostMapping("/cnc-device/callback")
    public Boolean callback(@RequestBody CncReq req) {
        return equipmentHandler.callback(req);
    }

    @PostMapping("/cnc-device/maintain")
    public Boolean maintain(@RequestBody EquipmentLogReq req) {
        return equipmentHandler.maintain(req);
    }

    @PostMapping("/cnc-device/ncDownloadStatus")
    public Boolean ncDownloadStatus(@RequestBody NcDownloadStatusReq req) {
        return equipmentHandler.ncDownloadStatus(req);
    }

    @PostMapping("/cnc-device/equipmentOffLine")
    public Boolean equipmentOffLine(@RequestBody CncReq req) {
        return equipmentHandler.equipmentOffLine(req);
    }

    @PostMapping("/cnc-device/fault")
    public Boolean fault(@RequestBody FaultReq req) {
        return equipmentHandler.fault(req);
    }

    @PostMapping("/cnc-device/cncUpgradeSuccess")
    public Boolean cncUpgradeSuccess(@RequestBody CncReq req) {
        return equipmentHandler.cncUpgradeSuccess(req);
    }

    @PostMapping("/cnc-device/knives")
    public Boolean knives(@RequestBody KnivesReq req) {
        return knivesHandler.knives(req);
    }

    @PostMapping("/cnc-device/updateCncQueue")
    public Boolean updateCncQueue(@RequestBody UpdateCncQueueReq req) {
        return onlineQueueHandler.updateCncQueue(req);
    }

    @PostMapping("/cnc-device/getProcessingQueue")
    public ProcessingQueueResp getProcessingQueue(@RequestBody CncCamQueueReq req) {
        return onlineQueueHandler.getProcessingQueue(req);
    }

    @PostMapping("/cnc-device/reclaimer")
    public Boolean reclaimer(@RequestBody ReclaimerReq req) {
        return onlineQueueHandler.reclaimer(req);
    }

    @PostMapping("/cnc-device/updateCncSiloStatus")
    public Boolean updateCncSiloStatus(@RequestBody CncSiloStatusReq req) {
        return siloHandler.updateCncSiloStatus(req);
    }

    @PostMapping("/cnc-device/updateTradeEquipment")
    public Boolean updateTradeEquipment(@RequestBody UpdateEquipmentReq req) {
        return siloHandler.updateTradeEquipment(req);
    }

    /**
     * A refused request (unknown machine etc.) is answered as {"code": n, "msg": text}.
     */
    @ExceptionHandler(CncBusinessException.class)
    public Map<String, Object> handleCncBusinessException(CncBusinessException e) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", e.getCode());
        body.put("msg", e.getMessage());
        return body;
    }
}
