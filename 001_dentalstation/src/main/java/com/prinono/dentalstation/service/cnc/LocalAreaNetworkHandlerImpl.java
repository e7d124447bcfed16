/*
 * Tells a CNC controller which websocket endpoint to connect to, built from this server's local IP
 * and port.
 */
package com.prinono.dentalstation.service.cnc;

import com.prinono.cnc.networkhandler.handler.LocalAreaNetworkHandler;
import com.prinono.cnc.networkhandler.model.request.CncReq;
import com.prinono.cnc.networkhandler.model.response.WebsocketConnectionResp;
import com.prinono.dentalstation.frame.model.SecurityContext;

import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Log4j2
@Service
public class LocalAreaNetworkHandlerImpl implements LocalAreaNetworkHandler {

    @Override
    public WebsocketConnectionResp getWebSocketUrl(CncReq cncReq) {
        WebsocketConnectionResp resp = new WebsocketConnectionResp();
        // For cncMark "abc" the URL ends in /websocket/ws/equipment/abc, giving each controller
        // its own path.
        resp.setUrl("ws://" + SecurityContext.getLocalIP() + ":" + SecurityContext.getLocalPort() + "/websocket/ws/equipment/" + cncReq.getCncMark());
        return resp;
    }
}
