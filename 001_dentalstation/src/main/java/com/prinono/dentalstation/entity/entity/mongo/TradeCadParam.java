/*
 * Mutable bean of CAD settings for one order. Lombok @Data generates getters, setters, equals,
 * hashCode and toString, and chain accessors make each setter return this, so a value can be built
 * as new TradeCadParam().setX(a).setY(b). Every BigDecimal field is annotated so Jackson writes it
 * as a JSON string, while the Boolean, Integer and String fields keep their normal JSON types.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.math.BigDecimal;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 订单cad参数
 */
@Data
@Accessors(chain = true)
public class TradeCadParam {

    /**
     * The id carries no string format, so Jackson writes it as a plain JSON number.
     */
    private Long id;

    /**
     * 基牙切深
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private BigDecimal occluCutting;

    /**
     * 邻牙切深
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private BigDecimal adjacentToothCutting;

    /**
     * 界面肩台
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private BigDecimal interfaceShoulder;

    /**
     * 人工牙(桥体)切深
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private BigDecimal ponticCutting;

    /**
     * 服务牙内冠端面减龈
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private BigDecimal reduceCopingGum;

    /**
     * 针道合正向补偿
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private BigDecimal needleOffset;

    /**
     * 最小厚度
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private BigDecimal minThickness;

    /**
     * 界面倒凹
     */
    private Boolean interfaceUndercut;

    /**
     * 龈缘外形
     */
    private Integer gumFit;

    /**
     * ”-“时值
     */
    private String gumFitOpeningValue;

    /**
     * 颈缘收缩
     */
    private Integer neckMargin;

    /**
     * 特殊肩台
     */
    private String specialMargin;

    /**
     * 厂家偏好
     */
    private String factoryPreference;

    /**
     * 医生偏好
     */
    private String doctorPreference;

}
