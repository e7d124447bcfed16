/*
 * Reacts to a ServiceStopEvent by checking, on a worker thread, whether the named service is
 * stopped and starting it again through WinUtil if it is. The listener returns as soon as the task
 * is handed to the shared thread pool. The event publisher therefore never waits for the status
 * query or the restart, and failures are only logged.
 */
package com.prinono.dentalstation.frame.listener;

import com.prinono.dentalstation.frame.event.ServiceStopEvent;
import com.prinono.dentalstation.util.WinUtil;

import java.util.concurrent.ThreadPoolExecutor;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 通过事件监听异步通知
 */
@Slf4j
@Component
public class ServiceEventListener {

    @Autowired
    private ThreadPoolExecutor threadPoolExecutor;

    @EventListener
    public void handleServiceEventListener(ServiceStopEvent serviceStopEvent) {
        // 异步处理
        threadPoolExecutor.execute(() -> handleService(serviceStopEvent));
    }

    /**
     * 事件通知处理：服务处于停止状态时重新启动
     */
    private void handleService(ServiceStopEvent serviceStopEvent) {
        String serviceName = serviceStopEvent.getServiceName();
        try {
            // Status is read first so that a service in any state other than STOPPED is left
            // alone; only STOPPED leads to a start.
            WinUtil.Status serviceStatus = WinUtil.getServiceStatus(serviceName);
            log.info("开始处理服务关闭事件, serviceName: {}", serviceName);
            if (serviceStatus != WinUtil.Status.STOPPED) {
                log.warn("处理服务关闭事件时检测到服务非停止状态, 跳过处理, serviceName: {}", serviceName);
                return;
            }
            WinUtil.startService(serviceName);
        }
        catch (Exception e) {
            // Failures in the status query or the start are logged and swallowed, because this
            // runs on a pool thread with no caller to receive them.
            log.error("处理服务关闭事件失败, serviceName: {}, e: ", serviceName, e);
        }
    }
}
