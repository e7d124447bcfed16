/*
 * Once Spring Boot has started the application, logs a message and then requests a full garbage
 * collection through System.gc().
 */
package com.prinono.dentalstation.frame.task;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class GcRunner implements ApplicationRunner {

    @Override
    public void run(ApplicationArguments args) throws Exception {
        log.info("手动full gc...");
        System.gc();
    }
}
