// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.response;

import lombok.Data;

/**
 * Reply of a CNC host to a switch-mode datagram.
 */
@Data
public class SwitchModeResp {

    /** sender address of the reply */
    private String ip;

    /** mode the host is in now */
    private Integer mode;
}
