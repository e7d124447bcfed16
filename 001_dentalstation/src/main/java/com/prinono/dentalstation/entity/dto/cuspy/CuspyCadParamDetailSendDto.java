/*
 * Plain Lombok @Data bean of CAD parameter values to send, with generated getters, setters,
 * equals, hashCode and toString. Fields are BigDecimal to keep exact decimal scale, and none is
 * initialized, so unset values stay null.
 */
package com.prinono.dentalstation.entity.dto.cuspy;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Cuspy CAD参数编辑 - 参数下发
 */
@Data
public class CuspyCadParamDetailSendDto {

    //模型间隙
    private BigDecimal gap;

    //模型接缝宽度
    private BigDecimal edgeAdhesiveWidth;

    //额外间隙
    private BigDecimal extraGap;

    // 边缘-全层-宽度
    private BigDecimal theEdgeLevelWidth;

    //边缘-倾斜-宽度
    private BigDecimal edgeOfTheTilt;

    //边缘-垂直-角度
    private BigDecimal verticalEdgeAngle;

    // 边缘-默认-铣磨
    private BigDecimal theDefaultMilling;

    // 邻面-重叠-间距
    private BigDecimal adhesiveGap;

    //邻面-额外-间距
    private BigDecimal extraAdhesiveGap;

    //邻面-边缘-距离
    private BigDecimal distanceFromTheEdgeLine;

    //邻面-光滑-距离
    private BigDecimal smoothDistance;

    //域-探针-半径
    private BigDecimal needleRadius;

    private BigDecimal needleCompensationSpacing;

    //域-肩台-间距
    private BigDecimal theShoulderAreaGap;

    // 域-咬合-间距
    private BigDecimal occlusalAreaGap;

    //域-咬合-偏移
    private BigDecimal occlusalAreaSkewing;

    //域-间隙-距离
    private BigDecimal clearanceSmoothingDistance;

    //域-钻孔-半径
    private BigDecimal radiusOfDrillHole;

    /**
     * These trailing fields have no description, but they still count in the generated equals and
     * hashCode.
     */
    private BigDecimal edgeCompensation;

    private BigDecimal extraGapXaxis;

    private BigDecimal extraGapZaxis;

    private BigDecimal extendOffset;

    /**
     * BigDecimal equals also compares scale, so two instances holding 1.0 and 1.00 here are
     * unequal.
     */
    private BigDecimal marginOffsetAngle;

}
