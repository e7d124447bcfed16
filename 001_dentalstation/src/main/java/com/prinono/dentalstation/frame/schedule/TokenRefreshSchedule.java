/*
 * Runs two periodic Up3dService tasks: a token refresh every five minutes and an offline mode
 * refresh every ten seconds.
 */
package com.prinono.dentalstation.frame.schedule;

import com.prinono.dentalstation.service.Up3dService;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class TokenRefreshSchedule {

    @Autowired
    private Up3dService up3dService;

    /**
     * timeUnit replaces the default of milliseconds, so 5 here means five minutes.
     */
    @Scheduled(fixedRate = 5, timeUnit = TimeUnit.MINUTES)
    public void check() {
        up3dService.refreshToken();
    }

    @Scheduled(fixedRate = 10, timeUnit = TimeUnit.SECONDS)
    public void refreshOfflineMode() {
        up3dService.refreshOfflineMode();
    }
}
