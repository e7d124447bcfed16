// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.operation.impl;

import com.alibaba.fastjson.JSONObject;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;
import com.prinono.cnc.networkhandler.operation.ActionService;

/**
 * Pushes {"command": name, "hardwareCode": machine, "data": {...}} to the host's websocket. Commands: start
 * (data.ncFileId), suspend, reset, makeZero, loose, sprayWater, resetKnife, disassembly, calibration,
 * resetManipulator, clear (data.type "u"/"n"); the others carry an empty data.
 */
public class ActionServiceImpl extends CommandPushSupport implements ActionService {

    @Override
    public Boolean start(SocketBaseReq req, Long ncFileId) {
        JSONObject data = new JSONObject();
        data.put("ncFileId", ncFileId);
        return send(req, "start", data);
    }

    @Override
    public Boolean suspend(SocketBaseReq req) {
        return send(req, "suspend", new JSONObject());
    }

    @Override
    public Boolean reset(SocketBaseReq req) {
        return send(req, "reset", new JSONObject());
    }

    @Override
    public Boolean makeZero(SocketBaseReq req) {
        return send(req, "makeZero", new JSONObject());
    }

    @Override
    public Boolean loose(SocketBaseReq req) {
        return send(req, "loose", new JSONObject());
    }

    @Override
    public Boolean sprayWater(SocketBaseReq req) {
        return send(req, "sprayWater", new JSONObject());
    }

    @Override
    public Boolean resetKnife(SocketBaseReq req) {
        return send(req, "resetKnife", new JSONObject());
    }

    @Override
    public Boolean disassembly(SocketBaseReq req) {
        return send(req, "disassembly", new JSONObject());
    }

    @Override
    public Boolean calibration(SocketBaseReq req) {
        return send(req, "calibration", new JSONObject());
    }

    @Override
    public Boolean resetManipulator(SocketBaseReq req) {
        return send(req, "resetManipulator", new JSONObject());
    }

    @Override
    public Boolean clear(SocketBaseReq req, String type) {
        JSONObject data = new JSONObject();
        data.put("type", type);
        return send(req, "clear", data);
    }
}
