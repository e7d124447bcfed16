/*
 * Builds the four CNC command services as Spring beans. Each bean is a new implementation instance
 * that is given the same PushHandler through setPushService before it is returned. Spring injects
 * that PushHandler by type, so a matching bean must be resolvable or startup fails.
 */
package com.prinono.dentalstation.frame.config;

import com.prinono.cnc.networkhandler.handler.PushHandler;
import com.prinono.cnc.networkhandler.operation.ActionService;
import com.prinono.cnc.networkhandler.operation.InfoCommandService;
import com.prinono.cnc.networkhandler.operation.OnlineInfoCommandService;
import com.prinono.cnc.networkhandler.operation.SiloInfoCommandService;
import com.prinono.cnc.networkhandler.operation.impl.ActionServiceImpl;
import com.prinono.cnc.networkhandler.operation.impl.InfoCommandServiceImpl;
import com.prinono.cnc.networkhandler.operation.impl.OnlineInfoCommandServiceImpl;
import com.prinono.cnc.networkhandler.operation.impl.SiloInfoCommandServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CncCommandConfig {

    @Bean
    public ActionService actionService(PushHandler pushHandler) {
        // The push service is set before the instance is returned, so consumers never receive it
        // without one.
        ActionService actionService = new ActionServiceImpl();
        actionService.setPushService(pushHandler);
        return actionService;

    }

    @Bean
    public OnlineInfoCommandService onlineInfoCommandService(PushHandler pushHandler) {
        OnlineInfoCommandService onlineInfoCommandService = new OnlineInfoCommandServiceImpl();
        onlineInfoCommandService.setPushService(pushHandler);
        return onlineInfoCommandService;
    }

    @Bean
    public InfoCommandService infoCommandService(PushHandler pushHandler) {
        InfoCommandService infoCommandService = new InfoCommandServiceImpl();
        infoCommandService.setPushService(pushHandler);
        return infoCommandService;
    }

    @Bean
    public SiloInfoCommandService infoSiloCommandService(PushHandler pushHandler) {
        SiloInfoCommandService infoSiloCommandService = new SiloInfoCommandServiceImpl();
        infoSiloCommandService.setPushService(pushHandler);
        return infoSiloCommandService;
    }

}
