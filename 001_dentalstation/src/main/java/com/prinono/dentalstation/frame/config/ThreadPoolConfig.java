/*
 * Provides one shared ThreadPoolExecutor bean for injection.
 */
package com.prinono.dentalstation.frame.config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @description 线程池配置
 *
 */
@Slf4j
@Configuration
public class ThreadPoolConfig {

    @Bean
    public ThreadPoolExecutor threadPoolExecutor() {
        int corePoolSize = 50; // 核心线程数
        int maximumPoolSize = 200; // 最大线程数：线程池最大的线程数，只有在缓冲队列满了之后才会申请超过核心线程数的线程
        long keepAliveTime = 0; // 线程生命周期：表示最大线程数中等待任务的存活时间，超过的线程就会被销毁。

        // While all 50 core threads are busy, new tasks queue up to 200. Only then are threads
        // added, up to 200. A task that arrives with 200 threads running and 200 queued is
        // rejected with RejectedExecutionException by the default policy. A keep-alive of 0 ms
        // ends idle extra threads at once.
        return new ThreadPoolExecutor(
                corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(maximumPoolSize)
        );
    }
}
