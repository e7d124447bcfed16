// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.operation.impl;

import com.alibaba.fastjson.JSONObject;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;
import com.prinono.cnc.networkhandler.operation.OnlineInfoCommandService;

/**
 * Pushes {"command": "hasChanged", "hardwareCode": machine, "data": {}} to the host's websocket.
 */
public class OnlineInfoCommandServiceImpl extends CommandPushSupport implements OnlineInfoCommandService {

    @Override
    public Boolean hasChanged(SocketBaseReq req) {
        return send(req, "hasChanged", new JSONObject());
    }
}
