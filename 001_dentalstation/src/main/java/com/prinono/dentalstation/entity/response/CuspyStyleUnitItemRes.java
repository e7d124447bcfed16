/*
 * Describes one style unit of a CuspyOrder for a tooth: style type, color, material, scale,
 * implant brand and model, plus a model reference.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class CuspyStyleUnitItemRes {
    private String id;
    /**
     * Links this unit back to its parent CuspyOrder.
     */
    private String cuspyOrderId;
    private String tooth;
    private Integer styleType;
    /**
     * 颜色名称
     */
    private String colorName;
    /**
     * 材料名称
     */
    private String materialName;
    /**
     * 用户自定义材料名称
     */
    private String userMaterialName;
    /**
     * 放大比例
     */
    private String enlargeScale;
    /**
     * 种植体品牌名称
     */
    private String plantBrandName;
    /**
     * 种植体品牌型号名称
     */
    private String plantModelName;
    /**
     * Identifier of an associated model, stored together with its path in the next field.
     */
    private String modelId;
    private String modelPath;
}
