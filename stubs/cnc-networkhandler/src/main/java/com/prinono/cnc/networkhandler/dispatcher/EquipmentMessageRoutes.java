// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.dispatcher;

import com.prinono.cnc.networkhandler.handler.EquipmentHandler;
import com.prinono.cnc.networkhandler.model.exception.CncBusinessException;
import com.prinono.cnc.networkhandler.model.request.CncReq;
import com.prinono.cnc.networkhandler.model.request.EquipmentLogReq;
import com.prinono.cnc.networkhandler.model.request.FaultReq;
import com.prinono.cnc.networkhandler.model.request.NcDownloadStatusReq;
import com.prinono.cnc.networkhandler.model.request.ProcessingInformationReq;
import com.prinono.cnc.networkhandler.model.request.RunningStatusReq;
import com.prinono.cnc.networkhandler.model.request.SaveEquipmentInfoReq;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * A machine's reports to its EquipmentHandler, shared by the cloud and mobile dispatchers: each report is
 * {@code POST <dispatcher's prefix>/<handler method>} with the request as JSON body; the answer is the handler's
 * result as JSON.
 */
@ResponseBody
public abstract class EquipmentMessageRoutes {

    private EquipmentHandler equipmentHandler;

    protected void setEquipmentHandler(EquipmentHandler equipmentHandler) {
        this.equipmentHandler = equipmentHandler;
    }

    @PostMapping("/saveEquipmentInfo")
    public Boolean saveEquipmentInfo(@RequestBody List<SaveEquipmentInfoReq> req) {
        return equipmentHandler.saveEquipmentInfo(req);
    }

    @PostMapping("/runningTimeTotal")
    public Boolean runningTimeTotal(@RequestBody CncReq req) {
        return equipmentHandler.runningTimeTotal(req);
    }

    @PostMapping("/runningStatus")
    public Boolean runningStatus(@RequestBody RunningStatusReq req) {
        return equipmentHandler.runningStatus(req);
    }

    @PostMapping("/processingInformation")
    public Boolean processingInformation(@RequestBody ProcessingInformationReq req) {
        return equipmentHandler.processingInformation(req);
    }

    @PostMapping("/currentStatus")
    public Boolean currentStatus(@RequestBody CncReq req) {
        return equipmentHandler.currentStatus(req);
    }

    @PostMapping("/cncOffLine")
    public Boolean cncOffLine(@RequestBody CncReq req) {
        return equipmentHandler.cncOffLine(req);
    }

    @PostMapping("/callback")
    public Boolean callback(@RequestBody CncReq req) {
        return equipmentHandler.callback(req);
    }

    @PostMapping("/maintain")
    public Boolean maintain(@RequestBody EquipmentLogReq req) {
        return equipmentHandler.maintain(req);
    }

    @PostMapping("/ncDownloadStatus")
    public Boolean ncDownloadStatus(@RequestBody NcDownloadStatusReq req) {
        return equipmentHandler.ncDownloadStatus(req);
    }

    @PostMapping("/equipmentOffLine")
    public Boolean equipmentOffLine(@RequestBody CncReq req) {
        return equipmentHandler.equipmentOffLine(req);
    }

    @PostMapping("/fault")
    public Boolean fault(@RequestBody FaultReq req) {
        return equipmentHandler.fault(req);
    }

    @PostMapping("/cncUpgradeSuccess")
    public Boolean cncUpgradeSuccess(@RequestBody CncReq req) {
        return equipmentHandler.cncUpgradeSuccess(req);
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
