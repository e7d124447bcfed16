package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * Lombok generates accessors, equals and hashCode over every field; these Integer codes are null
 * when omitted, so check before unboxing.
 */
@Data
public class FullMouthOrderDto {

    private Integer orthoItem;

    private String schemeDescription;

    /**
     * 诉讼描述
     */
    private String patientLawsuit;

    /**
     * 全口上下颌模式 1上下颌排齐 2咬合模式
     */
    private Integer occlusalMode;

    /**
     * 加工类型 1:双重扫描及打印 2:单独扫描、 3单独打印
     */
    private Integer processType;

    /**
     * 切削加工类型
     */
    private Integer cuttingProcessType;

    /**
     * 打印模式
     */
    private Integer printingProcessType;

    /**
     * 加工流程可多选
     */
    private String machiningProcess;

    /**
     * 生产加工下单流程:1:全口种植、2:局部种植、3活动义齿
     */
    private Integer productionProcess;

    /**
     * 加工方式(
     * 1:灵活加工方式
     * 2:单一加工方式)
     */
    private Integer processingMethod;

    /**
     * 设计加工
     * 1:AI设计
     * 2:人工设计
     */
    private Integer designMethod;
}
