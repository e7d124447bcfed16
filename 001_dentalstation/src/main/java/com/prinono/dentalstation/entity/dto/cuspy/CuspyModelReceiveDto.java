/*
 * Describes one file received for a case: its type, name, path and size, plus a CAD model height
 * and a screenshot.
 */
package com.prinono.dentalstation.entity.dto.cuspy;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 病例文件详情
 */
@Data
public class CuspyModelReceiveDto {
    private Integer styleUnitId;
    /** 文件类型，7 为工程文件 */
    private Integer type;
    private String name;
    private String path;
    private Long size;
    private BigDecimal cadModelHeight;
    /** 模型截图 */
    private String cadModelPic;
}
