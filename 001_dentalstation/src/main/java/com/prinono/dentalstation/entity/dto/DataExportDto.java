/*
 * Lombok data holder reporting an import or export run's progress (finished against total) plus
 * failure details.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

/**
 * 数据导入导出
 */
@Data
public class DataExportDto {

    private String serverIp;

    private Integer finishCount;

    private Integer total;

    private Boolean isFailed;

    private List<String> errorOrderNums;

    private String errorMsg;
}
