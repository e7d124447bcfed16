package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 策略下载
 *
 */
@Data
public class StrategyDownloadReq {

    /**
     * 工作空间
     */
    private String workspace;

    /**
     * 策略类型
     */
    private String type;

    /**
     * 供应商，厂家名称
     */
    private String supplierName;

    /**
     * 策略版本
     */
    private String strategyVersion;

    /**
     * 机台id
     */
    private Integer machineId;

    /**
     * 策略id
     */
    private Integer strategyId;

}
