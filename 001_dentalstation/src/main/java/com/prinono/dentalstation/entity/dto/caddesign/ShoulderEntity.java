/*
 * Holds the numeric and on/off parameters for one CAD design step, with each field's meaning given
 * in its own comment. Lombok @Data generates the getters, setters, equals, hashCode and toString,
 * and the class is Serializable. The static factory returns a preset instance. Fields the factory
 * does not set stay null, except interfaceDistSmooth and bandUse, which have their own initial
 * values.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

@Data
public class ShoulderEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String designParamName;

    /** 基牙预留间隙 */
    private BigDecimal interfaceShoulder;

    /** 桥体间隙配合 */
    private BigDecimal interfaceValue;

    /** 桥体间隙配合X轴 */
    private BigDecimal interfaceValueXaxis;

    /** 桥体间隙配合Z轴 */
    private BigDecimal interfaceValueZaxis;

    /** 代壳投影距离 */
    private BigDecimal interfaceDistSmooth = new BigDecimal("0.02");

    /** 对颌牙切割距离 */
    private BigDecimal occluCutting;

    /** 邻牙切割距离 */
    private BigDecimal adjacentToothCutting;
    /**
     * 前伸牙 锥度切割距离
     */
    private BigDecimal frontTooth;
    /**
     * 远中牙 锥度切割距离
     */
    private BigDecimal backTooth;

    /** 悬空切割距离 */
    private BigDecimal ponticCutting;

    /**
     * This starts as false, so a bare new instance has it non-null, unlike the other Boolean
     * fields.
     */
    private Boolean bandUse = false;

    private BigDecimal needleOffset;

    /** 启用倒凹 */
    private Boolean interfaceUndercut;

    /** 启用代壳 */
    private Boolean interfaceDrill;

    /** 代壳调整*/
    private BigDecimal interfaceOcclu;

    /** 代壳调整*/
    private Float offsetOcclu;

    private BigDecimal interfaceDistMargin;

    /** 边缘保护 */
    private BigDecimal edgeProtection;

    /**
     * Sets most fields to preset values. It leaves id, designParamName, the X and Z axis values,
     * frontTooth and backTooth null, and interfaceDistSmooth at its initial 0.02.
     */
    public static ShoulderEntity defaultShoulderEntity(){

        ShoulderEntity entity = new ShoulderEntity();
        entity.setInterfaceShoulder(new BigDecimal("0.010"));
        entity.setInterfaceValue(new BigDecimal("0.035"));
        entity.setOccluCutting(new BigDecimal("0.030"));
        entity.setAdjacentToothCutting(new BigDecimal("0.040"));
        entity.setPonticCutting(new BigDecimal("0.050"));
        entity.setBandUse(false);
        entity.setInterfaceDrill(true);
        entity.setNeedleOffset(null);
        entity.setInterfaceUndercut(true);
        // The string keeps scale 5, and BigDecimal.equals compares scale, so the generated equals
        // treats 0.03500 and 0.035 as different values.
        entity.setInterfaceOcclu(new BigDecimal("0.03500"));
        // offsetOcclu is a Float rather than a BigDecimal, so its zero is a float literal.
        entity.setOffsetOcclu(0F);
        entity.setInterfaceDistMargin(new BigDecimal("0.5"));
        entity.setEdgeProtection(new BigDecimal("0"));
        return entity;
    }
}
