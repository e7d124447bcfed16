/*
 * Once a second, collects the host's network interface addresses through NetUtil and hands the
 * list to CncUdpOperateService as its local addresses.
 */
package com.prinono.dentalstation.frame.schedule;

import com.prinono.cnc.networkhandler.utils.NetUtil;
import com.prinono.dentalstation.service.CncUdpOperateService;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class InetAddressScanSchedule {

    @Autowired
    private CncUdpOperateService cncUdpOperateService;

    /**
     * fixedDelay waits one second after each run finishes. A SocketException leaves the scheduler
     * and skips that run's update.
     */
    @Scheduled(fixedDelay = 1000)
    public void expatriateFile() throws SocketException {
        List<InetAddress> list = NetUtil.getAllInterface();
        cncUdpOperateService.setLocalAddr(list);
    }
}
