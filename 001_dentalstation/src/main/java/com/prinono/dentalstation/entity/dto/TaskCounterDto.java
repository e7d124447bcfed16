/*
 * Counts the callbacks received for one batch against the expected total.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;

/**
 * 任务回调计数
 */
@Data
public class TaskCounterDto {
    private String batchId;
    /** 已回调数量 */
    private AtomicInteger count;
    /** 总数量 */
    private Integer allCount;
}
