/*
 * Carries the fields of a blank save request as a mutable bean. Lombok generates the accessors,
 * toString, and equals and hashCode over every field declared below, so changing a field after
 * storing an instance in a hash-based collection breaks lookups.
 */
package com.prinono.dentalstation.entity.request;

import java.math.BigDecimal;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class SaveBlankReq {
    private String id;
    private String userMaterialId;
    private String userMaterialSpecificationId;
    private Long colorId;
    private String batch;

    private String lotNumber;
    private Integer shapeType;

    private BigDecimal length;
    private BigDecimal width;
    private BigDecimal height;
    private BigDecimal diameter;

    private BigDecimal holeDiameter;
    private Integer hardness;
    private Boolean hasSteps;
    private Integer stepType;
    private String enlargeScale;
    /**
     * Because this is the Boolean wrapper type, Lombok keeps the prefix and generates
     * getIsUniformScaling and setIsUniformScaling, and the value may be null as well as true or
     * false.
     */
    private Boolean isUniformScaling;
    private String enlargeScaleX;
    private String enlargeScaleY;
    private String enlargeScaleZ;

    private Integer count;
    private Integer strategyMachineId;
    private Integer silo;
    private Integer jigId;
    private Integer colletId;



}
