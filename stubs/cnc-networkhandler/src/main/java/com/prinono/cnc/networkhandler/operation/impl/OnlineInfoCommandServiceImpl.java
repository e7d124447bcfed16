// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.operation.impl;

import com.alibaba.fastjson.JSONObject;
import com.prinono.cnc.networkhandler.handler.PushHandler;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;
import com.prinono.cnc.networkhandler.operation.OnlineInfoCommandService;

/**
 * Pushes {"command": "hasChanged", "hardwareCode": machine, "data": {}} to the host's websocket.
 */
public class OnlineInfoCommandServiceImpl implements OnlineInfoCommandService {

    private PushHandler pushHandler;

    @Override
    public void setPushService(PushHandler pushHandler) {
        this.pushHandler = pushHandler;
    }

    @Override
    public Boolean hasChanged(SocketBaseReq req) {
        return send(req, "hasChanged", new JSONObject());
    }

    private Boolean send(SocketBaseReq req, String command, JSONObject data) {
        JSONObject message = new JSONObject(true);
        message.put("command", command);
        message.put("hardwareCode", req.getHardwareCode());
        message.put("data", data);
        return pushHandler.push(req.getSid(), message);
    }
}
