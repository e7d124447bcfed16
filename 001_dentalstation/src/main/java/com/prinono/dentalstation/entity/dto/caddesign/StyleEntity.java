/*
 * Carries a few style parameters as Double values, one BigDecimal and two Boolean flags, with
 * Lombok @Data supplying the accessors and equals.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

@Data
public class StyleEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Double extendOffset;

    private Boolean interfaceDrill;

    private Boolean interfaceUndercut;

    private Double marginOffset;

    private Double offsetAngle;

    private BigDecimal edgeAdhesiveWidth;

}
