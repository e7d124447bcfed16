/*
 * Every ten seconds, broadcasts the text ping to the CNC WebSocket connections held by
 * CncWebSocketService, acting as a heartbeat.
 */
package com.prinono.dentalstation.frame.schedule;

import com.prinono.dentalstation.service.CncWebSocketService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class CncHeartbeatSchedule {

    @Autowired
    private CncWebSocketService cncWebSocketService;

    @Scheduled(fixedRate = 10000)
    private void pinPong() {
        cncWebSocketService.broadcast("ping");
    }
}
