/*
 * Declares CNC discovery and connection operations. These set local addresses, scan for a given
 * number of seconds and return CncUdpScanDto results, connect to a CNC, and switch mode by IP and
 * model id.
 */
package com.prinono.dentalstation.service;

import com.prinono.cnc.networkhandler.model.response.SwitchModeResp;
import com.prinono.dentalstation.entity.dto.CncUdpScanDto;
import com.prinono.dentalstation.entity.request.ConnectCncReq;

import java.net.InetAddress;
import java.util.List;

public interface CncUdpOperateService {
    void setLocalAddr(List<InetAddress> localAddressList);

    List<CncUdpScanDto> scanCnc(int scanTimeoutSeconds);

    SwitchModeResp connectCnc(ConnectCncReq connectCncReq);

    SwitchModeResp switchMode(String ip, int modelId);
}
