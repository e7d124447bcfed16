/*
 * Calls ServerFinderService.start() once when the application has started. As an
 * ApplicationRunner, any exception thrown by start() propagates out of run and makes Spring Boot
 * abort startup.
 */
package com.prinono.dentalstation.frame.task;

import com.prinono.dentalstation.service.ServerFinderService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ServerFinderRunner implements ApplicationRunner {

    @Autowired
    private ServerFinderService serverFinderService;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        serverFinderService.start();
    }
}
