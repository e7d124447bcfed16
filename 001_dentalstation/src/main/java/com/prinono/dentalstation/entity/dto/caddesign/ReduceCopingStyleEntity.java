/*
 * Holds the reduce-coping design style settings on top of the inherited StyleEntity fields;
 * Lombok's @Data generates the getters, setters and toString.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * With callSuper set, equals and hashCode also compare StyleEntity's fields, so two objects with
 * matching local values can still be unequal.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class ReduceCopingStyleEntity extends StyleEntity implements Serializable {
    /**
     * 序列化版本号
     */
    private static final long serialVersionUID = 1L;
    /**
     * 边缘高度
     */
    private BigDecimal height;
    /**
     * 边缘外形线是否偏移
     */
    private Boolean isUniformOffset;
    /**
     * 邻面与邻牙是否避免钻孔
     */
    private Boolean interfaceDrill;
    /**
     * 邻面与邻牙是否避免倒凹
     */
    private Boolean interfaceUndercut;
    /**
     * 边缘线偏移
     */
    private BigDecimal marginOffsetAngle;
    /**
     * 厚度
     */
    private BigDecimal thickness;
    private BigDecimal reduceCopingLingual;
    private Double reduceCopingFace;
    private BigDecimal reduceCopingNearfar;
    /**
     * 功能尖
     */
    private BigDecimal reduceCopingOcclu;
    private BigDecimal reduceCopingGum;
    private BigDecimal reduceCopingGingiva;
}
