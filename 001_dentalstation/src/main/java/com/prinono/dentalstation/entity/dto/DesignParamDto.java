/*
 * Holds one named set of design parameters as a MongoDB document, and Lombok supplies its
 * accessors.
 */
package com.prinono.dentalstation.entity.dto;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field below.
 */
@Data
public class DesignParamDto {
    /**
     * The AUTO id type lets the mongo library generate this key, so callers do not have to set it.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String designParamName;
    /**
     * Boxed Integer, so the value can be null when it is not supplied.
     */
    private Integer cadType;
    /**
     * The parameters from here through extraGapZaxis are held as text, so this class checks no
     * numeric range or unit.
     */
    private String materialNames;
    private String toothShape;
    private String frontTooth;
    private String backTooth;
    private String occluCutting;
    private String adjacentToothCutting;
    private String ponticCutting;
    private String designLike;
    private String gap;
    private String edgeAdhesiveWidth;
    private String extraGap;
    private String theEdgeLevelWidth;
    private String edgeOfTheTilt;
    private String verticalEdgeAngle;
    private String theDefaultMilling;
    private String adhesiveGap;
    private String extraAdhesiveGap;
    private String distanceFromTheEdgeLine;
    private String smoothDistance;
    private String needleRadius;
    private String needleCompensationSpacing;
    private String theShoulderAreaGap;
    private String occlusalAreaGap;
    private String occlusalAreaSkewing;
    private String clearanceSmoothingDistance;
    private String radiusOfDrillHole;
    private String edgeCompensation;
    private String extraGapXaxis;
    private String extraGapZaxis;
    /**
     * Boxed Boolean, so it can be true, false, or null when unset.
     */
    private Boolean isDelete;
    private Long gmtCreate;
}
