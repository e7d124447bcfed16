/*
 * Mongo-mapped per-tooth style record for an order, holding the chosen material and its labels,
 * plant brand and model ids with names, repair type and a direction list; Lombok @Data supplies
 * accessors, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class StyleUnit {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String orderId;
    private String tooth;

    /**
     * 款式类型
     */
    private Integer styleType;
    private String userMaterialId;
    private String userMaterialName;
    private String brand;
    private String category;
    private String materialName;

    // 材料形态类型
    private Integer materialShapeType;
    private String colorName;

    private Integer plantBrandId;
    private String plantBrandName;
    private Integer plantModelId;
    private String plantModelName;

    /**
     * 修复类型
     */
    private Integer repairType;
    /**
     * Held as BigDecimal values, so each direction component keeps exact decimal digits.
     */
    private List<BigDecimal> direction;
}
