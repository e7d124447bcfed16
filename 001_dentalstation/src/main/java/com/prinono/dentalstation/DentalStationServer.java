/*
 * Starts the local dental-station Spring Boot server with scheduling enabled and Forest HTTP
 * client interfaces scanned from the service.rpc package. main times the whole startup. It first
 * ends stray java.exe processes holding port 10600, then loads the file configuration before the
 * Spring context is built. Last, it logs the class name, the wall-clock time and the elapsed
 * milliseconds.
 */
package com.prinono.dentalstation;

import com.dtflys.forest.springboot.annotation.ForestScan;
import com.prinono.dentalstation.frame.fileconfig.FileConfig;
import com.prinono.dentalstation.util.WinUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@Slf4j
@EnableScheduling
@SpringBootApplication
@ForestScan(basePackages = "com.prinono.dentalstation.service.rpc")
public class DentalStationServer {

    private static final long port = 10600L;

    public static void main(String[] args) {
        // Taken before cleanup and config loading, so the logged startup time covers those steps
        // as well as Spring's own boot.
        long now = System.currentTimeMillis();
        // Runs before SpringApplication.run so that an earlier java.exe instance found on the port
        // is gone before the new context starts.
        killOther();
        FileConfig.read();
        SpringApplication.run(DentalStationServer.class, args);
        log.info("now started-----------{}", DentalStationServer.class.getName());
        log.info("now time--------------{}", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        log.info("start time------------{}ms", System.currentTimeMillis() - now);
    }

    // Kills leftover java.exe processes still holding the server port
    private static void killOther() {
        // An empty list means nothing holds the port, and startup goes on without killing
        // anything.
        List<Long> pidList = WinUtil.findPidByPort(port);
        if (pidList.isEmpty()) {
            return;
        }
        for (Long pid : pidList) {
            List<String> names = WinUtil.findProcessNameByPid(pid);
            // Exact match on the name list: a process on the port with any other name is left
            // running, and only its pid is checked, not its command line.
            if (names.contains("java.exe")) {
                log.warn("执行进程清理，pid：{}，name：{}", pid, names);
                String res = WinUtil.kill(pid);
                log.warn("执行结果：{}", res);
            }
        }
    }
}
