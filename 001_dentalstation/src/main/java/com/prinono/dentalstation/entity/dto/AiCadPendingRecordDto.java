/*
 * One order's AI-CAD status, progress and error codes for a staff member, plus the ids of all
 * orders in progress in the queue.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

@Data
public class AiCadPendingRecordDto {
    /**
     * 订单id
     */
    private String orderId;

    /**
     * 员工id
     */
    private String staffId;

    /**
     * AI-CAD状态
     */
    private Integer aiCadStatus;

    /**
     * ai-cad任务进度状态
     */
    private Integer aiCadProgressStatus;

    /**
     * ai-cad错误标识
     */
    private Integer aiCadErrStatus;

    /**
     * 队列中进行中状态的订单id
     */
    private List<String> allInProgressOrderIds;

}
