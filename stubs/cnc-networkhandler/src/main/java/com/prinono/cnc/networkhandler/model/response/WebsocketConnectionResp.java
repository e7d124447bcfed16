// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.response;

import lombok.Data;

@Data
public class WebsocketConnectionResp {

    /** websocket URL the CNC host connects to */
    private String url;
}
