/*
 * Extends SysEmbryopiece with repaired-blank, color, summary-file, camera and dyed-area fields;
 * Lombok generates accessors.
 */
package com.prinono.dentalstation.entity.dto.blank;

import com.prinono.dentalstation.entity.dto.ColorDto;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * With callSuper false, equals and hashCode ignore the inherited SysEmbryopiece fields, so
 * instances that differ only there compare equal.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class EmbryopieceDto extends SysEmbryopiece {

    /**
     * 二次修复胚体后的胚体
     */
    private Embryopiece embryopiece;

    /**
     * 多色色组
     */
    @Deprecated
    private ColorschemeSummary colorschemeSummary;

    /**
     * 颜色
     */
    private ColorDto color;
    /**
     * 摘要文件名称
     */
    private String summaryName;

    /**
     * (多色)摄像头标识
     */
    private Integer camId;

    /**
     * (多色)摄像头名称
     */
    private String camName;

    /**
     * 染色区域
     */
    private java.math.BigDecimal area;




}
