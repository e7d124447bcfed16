// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.handler;

import com.prinono.cnc.networkhandler.model.request.CncReq;
import com.prinono.cnc.networkhandler.model.response.WebsocketConnectionResp;

/**
 * Answers a CNC host on the LAN asking where to open its websocket, implemented by the server.
 */
public interface LocalAreaNetworkHandler {

    WebsocketConnectionResp getWebSocketUrl(CncReq cncReq);
}
