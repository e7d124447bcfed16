package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 策略下载
 *
 */
@Data
public class StrategyLocalDownloadReq {

    /**
     * 工作空间
     */
    private String workspace;

    /**
     * 机台id
     */
    private Integer machineId;

}
