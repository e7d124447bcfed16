/*
 * Holds two server API settings bound from config.server properties at startup. Lombok generates
 * their getters and setters.
 */
package com.prinono.dentalstation.frame.config;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
public class ServerConfig {

    @Value("${config.server.softwareReleaseApi}")
    private String softwareReleaseApi;

    @Value("${config.server.softwareProductApi}")
    private String softwareProductApi;

}
