/*
 * Holds one size specification of a user material for MongoDB storage, linked to that material by
 * the String userMaterialId, with BigDecimal dimensions, hole size and position, a centre-hole
 * flag, an alias and a default-spec flag; Lombok's @Data generates the accessors.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.math.BigDecimal;

import lombok.Data;

/**
 * mongodb实体-用户材料规格
 */
@Data
public class UserMaterialSpecification {
    /**
     * Uses the same AUTO id setup as UserMaterial.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    /**
     * 用户材料id
     */
    private String userMaterialId;

    /**
     * 长度
     */
    private BigDecimal length;

    /**
     * 宽度
     */
    private BigDecimal width;

    /**
     * 高度
     */
    private BigDecimal height;

    /**
     * 直径
     */
    private BigDecimal diameter;

    /**
     * 孔径大小
     */
    private BigDecimal holeDiameter;

    /**
     * 是否中心孔
     */
    private Boolean isCenterHole;

    /**
     * 孔径位置
     */
    private BigDecimal holePosition;

    /**
     * 别名
     */
    private String alias;

    /**
     * 是否为默认规格
     */
    private Boolean isDefault;

}
