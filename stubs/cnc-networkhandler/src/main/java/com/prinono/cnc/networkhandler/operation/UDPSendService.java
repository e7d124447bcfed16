// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.operation;

import com.prinono.cnc.networkhandler.model.response.CncScanRes;
import com.prinono.cnc.networkhandler.model.response.SwitchModeResp;
import com.prinono.cnc.networkhandler.packet.exception.NoUDPResponseException;

import java.net.InetAddress;
import java.util.List;

/**
 * Finds CNC hosts on the LAN and switches their mode over UDP.
 */
public interface UDPSendService {

    /**
     * Probes the subnets of the given local addresses and collects replies for delay seconds.
     */
    List<CncScanRes> scanCnc(List<InetAddress> localAddresses, int delay);

    /**
     * Asks the host at ip to switch to mode (3: connect to localName:localPort, 1: local mode) and waits for its reply.
     */
    SwitchModeResp switchMode(String ip, String localName, Integer localPort, int mode, int timeoutMs)
            throws NoUDPResponseException;
}
