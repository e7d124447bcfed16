// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.operation.impl;

import com.alibaba.fastjson.JSONObject;
import com.prinono.cnc.networkhandler.model.request.KnivesReq;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;
import com.prinono.cnc.networkhandler.operation.InfoCommandService;

/**
 * Pushes {"command": name, "hardwareCode": machine, "data": {...}} to the host's websocket. Commands:
 * ncDownloadStatus (data.ncFileId), knives (data.autoChange, data.knives).
 */
public class InfoCommandServiceImpl extends CommandPushSupport implements InfoCommandService {

    @Override
    public Boolean ncDownloadStatus(SocketBaseReq req, Long ncFileId) {
        JSONObject data = new JSONObject();
        data.put("ncFileId", ncFileId);
        return send(req, "ncDownloadStatus", data);
    }

    @Override
    public Boolean knives(KnivesReq knivesReq) {
        JSONObject data = new JSONObject();
        data.put("autoChange", knivesReq.getAutoChange());
        data.put("knives", knivesReq.getKnives());
        return send(SocketBaseReq.of(knivesReq.getCncMark(), knivesReq.getHardwareCode()), "knives", data);
    }
}
