/*
 * Describes the coloring of one numbered zone as a start and an end color, each given by id, name
 * and RGB string, plus a gradient flag and a percentage.
 */
package com.prinono.dentalstation.entity.entity.mongo.sub;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals and hashCode over all fields.
 */
@Data
@NoArgsConstructor
public class ColorScheme {
    /**
     * 区域  1  2  3   n
     */
    private Integer zone;

    /**
     * 设计渐变起始颜色id 牙龈无 这两个id和name
     */
    private String startColorId;
    /**
     * 设计渐变起始颜色名字
     */
    private String startColorName;
    /**
     * 渐变起始颜色值 #ffffff
     */
    private String startColorRgb;

    /**
     * 设计渐变结束颜色id 牙龈无
     */
    private String endColorId;
    /**
     * 设计渐变结束颜色名字
     */
    private String endColorName;
    /**
     * 渐变结束颜色值
     */
    private String endColorRgb;
    /**
     * 是否渐变
     */
    private Boolean isGradualChange;
    /**
     * 颜色百分比 1.00
     */
    private BigDecimal percentage;
}
