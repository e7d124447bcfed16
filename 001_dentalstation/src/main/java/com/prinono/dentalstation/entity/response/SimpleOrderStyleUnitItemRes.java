/*
 * A reduced view of one order style unit for responses, built either from three known values or by
 * copying a StyleUnit; Lombok generates the accessors and the no-argument constructor.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 订单的部位简单返回
 */

@Data
@NoArgsConstructor
public class SimpleOrderStyleUnitItemRes {

    /**
     * 部位: 11/12/13/14/15/16/17/18 21/22/23/24/25/26/27/28 31/32/33/34/35/36/37/38 41/42/43/44/45/46/47/48
     */
    private String tooth;

    /**
     * 款式类型: 0：正数结构   1：负数结构  2: 模型
     */
    private Integer styleType;

    /**
     * 材料名称
     */
    private String materialName;

    /**
     * 品牌
     */
    private String brand;

    /**
     * 分类
     */
    private String category;

    /**
     * Leaves brand and category null, for callers that only have the tooth, style type and
     * material.
     */
    public SimpleOrderStyleUnitItemRes(String tooth, Integer styleType, String materialName) {
        this.tooth = tooth;
        this.styleType = styleType;
        this.materialName = materialName;
    }

    /**
     * Copies the five fields from the StyleUnit, taking materialName from its user material name;
     * a null styleUnit throws NullPointerException.
     */
    public SimpleOrderStyleUnitItemRes(StyleUnit styleUnit) {
        this.tooth = styleUnit.getTooth();
        this.styleType = styleUnit.getStyleType();
        this.materialName = styleUnit.getUserMaterialName();
        this.brand = styleUnit.getBrand();
        this.category = styleUnit.getCategory();
    }
}
