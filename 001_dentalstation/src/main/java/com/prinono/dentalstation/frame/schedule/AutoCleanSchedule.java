/*
 * Hourly, cleans CAM models through OrderModelService, but only when the auto-clean config exists,
 * is started and has a positive CAD model day count.
 */
package com.prinono.dentalstation.frame.schedule;

import com.prinono.dentalstation.entity.entity.mongo.AutoCleanConfig;
import com.prinono.dentalstation.service.AutoCleanConfigService;
import com.prinono.dentalstation.service.OrderModelService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AutoCleanSchedule {

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private AutoCleanConfigService autoCleanConfigService;

    @Scheduled(fixedRate = 60 * 60 * 1000)
    private void autoClean() {
        AutoCleanConfig autoCleanConfig = autoCleanConfigService.getAutoCleanConfig();
        // Any one of a missing config, a stopped switch or a day count of zero or less skips the
        // run; for example, cadModelDay 0 does nothing.
        if (autoCleanConfig == null || !autoCleanConfig.getIsStart() || autoCleanConfig.getCadModelDay() <= 0) {
            return;
        }
        // The argument is null; this method passes no filter of its own.
        orderModelService.cleanCamModel(null);
    }
}
