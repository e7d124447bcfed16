/*
 * Every ten seconds, queries through WinUtil the status of each service named in CHECK_LIST. It
 * publishes a ServiceStopEvent for each one found stopped, letting listeners react without this
 * class knowing them.
 */
package com.prinono.dentalstation.frame.schedule;

import com.prinono.dentalstation.frame.event.ServiceStopEvent;
import com.prinono.dentalstation.util.WinUtil;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ServiceCheckSchedule {

    private final String[] CHECK_LIST = {
            "lab-dental-station-minio-server",
            "lab-dental-station-mongo-server"
    };

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Scheduled(fixedRate = 1000 * 10)
    private void serviceCheck() {
        for (String serviceName : CHECK_LIST) {
            // Each service has its own try, so a failed query is logged and the loop still checks
            // the next name.
            try {
                WinUtil.Status serviceStatus = WinUtil.getServiceStatus(serviceName);
                // Only STOPPED triggers an event; any other status publishes nothing, and a
                // service that stays stopped publishes again every ten seconds.
                if (serviceStatus == WinUtil.Status.STOPPED) {
                    ServiceStopEvent event = new ServiceStopEvent(this, serviceName);
                    eventPublisher.publishEvent(event);
                }
            } catch (Exception e) {
                log.error("检测服务状态失败, 服务名: {}, exception: ", serviceName, e);
            }
        }
    }
}
