package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * @ClassName BaseStyleUnitDto
 * @Description 模型信息
 */
@Data
public class BaseStyleUnitDto {
    /**
     * 订单号
     */
    private String orderId;
    /**
     * 牙位
     */
    private String tooth;
    /**
     * 单双截冠类型
     */
    private Integer styleType;
    /**
     * 材料名称
     */
    private String materialName;
    /**
     * 材料形状类型
     */
    private Integer materialShapeType;
    /**
     * 颜色
     */
    private String colorName;
    /**
     * 种植品牌id
     */
    private Integer plantBrandId;
    /**
     * 种植品牌名称
     */
    private String plantBrandName;
    /**
     * 种植型号id
     */
    private Integer plantModelId;
    /**
     * 种植型号名称
     */
    private String plantModelName;
    /**
     * 修复类型
     */
    private Integer repairType;
}
