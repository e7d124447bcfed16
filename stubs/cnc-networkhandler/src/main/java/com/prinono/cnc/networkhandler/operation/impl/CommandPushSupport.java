// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.operation.impl;

import com.alibaba.fastjson.JSONObject;
import com.prinono.cnc.networkhandler.handler.PushHandler;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;

/**
 * What the command services share: the set PushHandler, and one message
 * {"command": name, "hardwareCode": machine, "data": {...}} pushed to the host's websocket.
 */
abstract class CommandPushSupport {

    private PushHandler pushHandler;

    public void setPushService(PushHandler pushHandler) {
        this.pushHandler = pushHandler;
    }

    protected Boolean send(SocketBaseReq req, String command, JSONObject data) {
        JSONObject message = new JSONObject(true);
        message.put("command", command);
        message.put("hardwareCode", req.getHardwareCode());
        message.put("data", data);
        return pushHandler.push(req.getSid(), message);
    }
}
