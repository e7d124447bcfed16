/*
 * Every five seconds, refreshes online authorization and fetches the AI crown balance. It then
 * syncs and checks intraoral device authorizations, in that order.
 */
package com.prinono.dentalstation.frame.schedule;

import com.prinono.dentalstation.service.AiCrownService;
import com.prinono.dentalstation.service.IntraoralDeviceAuthService;
import com.prinono.dentalstation.service.OnlineAuthService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ActivationCheckSchedule {

    @Autowired
    private OnlineAuthService onlineAuthService;

    @Autowired
    private AiCrownService aiCrownService;

    @Autowired
    private IntraoralDeviceAuthService intraoralDeviceAuthService;

    @Scheduled(fixedRate = 5 * 1000)
    public void check() {
        // No exception is caught here, so a failure in one call skips the calls after it for this
        // run; the scheduler still fires the next run.
        onlineAuthService.fetchOnlineAuth();
        aiCrownService.fetchAiCrownBalance();
        intraoralDeviceAuthService.syncAll();
        intraoralDeviceAuthService.checkAll();
    }
}
