package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 订单导出列表查询
 */
@Data
public class OrderExportQueryReq {
    // 开始时间
    private Long startTime;

    // 结束时间
    private Long endTime;

    // 客户名称
    private String customerName;

    // 目标服务器
    private String targetServer;

    // 是否已同步
    private Boolean isSync;
}
