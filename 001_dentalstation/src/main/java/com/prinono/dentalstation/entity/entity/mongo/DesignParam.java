/*
 * Holds one named set of design parameters as a record mapped by the com.anwen.mongo library; it
 * has no logic, and Lombok generates its accessors, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class DesignParam {

    /**
     * IdTypeEnum.AUTO has the mapping library assign the id on save, so a new object can leave it
     * unset.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    private String designParamName;

    private Integer cadType;

    private String materialNames;

    private String toothShape;

    /**
     * BigDecimal keeps decimal values at their exact scale instead of rounding them to binary
     * floating point.
     */
    private BigDecimal frontTooth;

    private BigDecimal backTooth;

    private BigDecimal occluCutting;

    private BigDecimal adjacentToothCutting;

    private BigDecimal ponticCutting;

    private String designLike;

    private BigDecimal gap;

    private BigDecimal edgeAdhesiveWidth;

    private BigDecimal extraGap;

    private BigDecimal theEdgeLevelWidth;

    private BigDecimal edgeOfTheTilt;

    private BigDecimal verticalEdgeAngle;

    private BigDecimal theDefaultMilling;

    private BigDecimal adhesiveGap;

    private BigDecimal extraAdhesiveGap;

    private BigDecimal distanceFromTheEdgeLine;

    private BigDecimal smoothDistance;

    private BigDecimal needleRadius;

    private BigDecimal needleCompensationSpacing;

    private BigDecimal theShoulderAreaGap;

    private BigDecimal occlusalAreaGap;

    private BigDecimal occlusalAreaSkewing;

    private BigDecimal clearanceSmoothingDistance;

    private BigDecimal radiusOfDrillHole;

    private BigDecimal edgeCompensation;

    private BigDecimal extraGapXaxis;

    private BigDecimal extraGapZaxis;

    private BigDecimal extendOffset;

    private BigDecimal marginOffsetAngle;
    /**
     * Wrapper types here and above default to null, not false or zero, when unset.
     */
    private Boolean isDelete;
    private Long gmtCreate;
}
