// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.request;

import lombok.Data;

/**
 * Addresses one command to a CNC host: sid is the host's mark (its websocket session), hardwareCode the machine.
 */
@Data
public class SocketBaseReq {

    private String sid;

    private String hardwareCode;

    public static SocketBaseReq of(String sid, String hardwareCode) {
        SocketBaseReq req = new SocketBaseReq();
        req.setSid(sid);
        req.setHardwareCode(hardwareCode);
        return req;
    }
}
