/*
 * Spring application event that carries the name of a service about to stop; listeners read the
 * name through the Lombok getter.
 */
package com.prinono.dentalstation.frame.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * @description:
 *  此类主要用于当容器下的服务关闭前，发送该消息，使用注解（如@EventListener）使方法监听该消息事件
 */
public class ServiceStopEvent extends ApplicationEvent {
    @Getter
    private final String serviceName;

    public ServiceStopEvent(Object source, String serviceName) {
        super(source);
        this.serviceName = serviceName;
    }
}
