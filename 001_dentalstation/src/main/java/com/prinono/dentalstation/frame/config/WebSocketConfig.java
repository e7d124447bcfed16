/*
 * Spring configuration that exposes the exporter needed to deploy standard @ServerEndpoint
 * classes.
 */
package com.prinono.dentalstation.frame.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

/**
 * Registers the @ServerEndpoint beans (MessageWebSocketServer, CncWebSocketServer) with the
 * embedded container. The container makes its own instances per connection; their services come
 * from the static fields that the Spring beans' @Autowired setters fill.
 */
@Configuration
public class WebSocketConfig {

    /**
     * Startup fails if the servlet context has no WebSocket ServerContainer, as happens on a
     * server without WebSocket support.
     */
    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
}
