/*
 * Shared body for exporting and importing a machining strategy of one machine model.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 导出/导入加工策略
 */
@Data
public class ExportStrategyReq {
    // 机型ID
    private Integer machineId;

    // 本地路径/minio路径
    private String path;

    private String md5;

    // 策略名称
    private String strategyName;

    // 备注
    private String note;
}
