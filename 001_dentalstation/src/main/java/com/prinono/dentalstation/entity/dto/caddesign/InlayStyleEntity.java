/*
 * Inlay style settings: stitch, margin angle and interface options added to the shared StyleEntity
 * fields.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality also compares the inherited StyleEntity fields.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class InlayStyleEntity extends StyleEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Boolean, so an unset value stays null.
     */
    private Boolean isSmoothStitch;

    private BigDecimal stitchWidth;

    private BigDecimal stitchRatio;

    private Boolean interfaceDrill;

    private Boolean interfaceUndercut;

    private BigDecimal marginOffsetAngle;

}
