// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.dispatcher;

import com.prinono.cnc.networkhandler.handler.LocalAreaNetworkHandler;
import com.prinono.cnc.networkhandler.model.request.CncReq;
import com.prinono.cnc.networkhandler.model.response.WebsocketConnectionResp;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Questions of a CNC host on the LAN, extended by a {@code @RestController} that sets the handler:
 * {@code POST /cnc-lan/getWebSocketUrl} with a CncReq as JSON body.
 */
@ResponseBody
public class CncLocalAreaNetworkDispatcher {

    private LocalAreaNetworkHandler localAreaNetworkHandler;

    protected void setLocalAreaNetworkHandler(LocalAreaNetworkHandler localAreaNetworkHandler) {
        this.localAreaNetworkHandler = localAreaNetworkHandler;
    }

    @PostMapping("/cnc-lan/getWebSocketUrl")
    public WebsocketConnectionResp getWebSocketUrl(@RequestBody CncReq req) {
        return localAreaNetworkHandler.getWebSocketUrl(req);
    }
}
