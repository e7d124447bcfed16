/*
 * Filter for paging auto CAM batches by lab order number, customer, box number, type, a list of
 * statuses, and an entry-time range bounded by two Long values.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

/**
 * Every field is a wrapper type, so a filter that is not set stays null rather than zero.
 */
@Data
public class AutoCamBatchPageReq {

    /**
     * lab订单号
     */
    private String labOrderNum;

    /**
     * 入站时间 开始时间搜索
     */
    private Long startEnterTime;

    /**
     * 入站时间 结束时间搜索
     */
    private Long endEnterTime;

    /**
     * 客户名称
     */
    private String customerName;

    /**
     * 盒子号
     */
    private String boxNum;

    /**
     * 状态
     */
    private List<Integer> status;

    /**
     * 类型
     */
    private Integer type;
}
