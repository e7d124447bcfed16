/*
 * Coping style values added to the inherited style fields: band start, end and offset, height and
 * thickness, all as BigDecimal to keep exact decimals; equality includes the StyleEntity fields.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 基底冠样式
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class CopingStyleEntity extends StyleEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 颈圈结束
     */
    private BigDecimal bandEnd;

    /**
     * 颈圈偏移
     */
    private BigDecimal bandOffset;
    /**
     * 颈圈开始
     */
    private BigDecimal bandStart;
    /**
     * 高度
     */
    private BigDecimal height;

    /**
     * 厚度
     */
    private BigDecimal thickness;
}
