package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 订单导出查询
 */
@Data
public class OrderExportReq {
    // 开始时间
    private Long startTime;

    // 结束时间
    private Long endTime;

    // 客户名称
    private String customerName;
}
