// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.operation.impl;

import com.alibaba.fastjson.JSONObject;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;
import com.prinono.cnc.networkhandler.operation.SiloInfoCommandService;

/**
 * Pushes {"command": name, "hardwareCode": machine, "data": {...}} to the host's websocket. Commands:
 * clearMillingCode, refueling (data.start, data.end).
 */
public class SiloInfoCommandServiceImpl extends CommandPushSupport implements SiloInfoCommandService {

    @Override
    public Boolean clearMillingCode(SocketBaseReq req) {
        return send(req, "clearMillingCode", new JSONObject());
    }

    @Override
    public Boolean refueling(SocketBaseReq req, Integer start, Integer end) {
        JSONObject data = new JSONObject();
        data.put("start", start);
        data.put("end", end);
        return send(req, "refueling", data);
    }
}
