/*
 * Crown style values added to the inherited style fields: height and margin offset angle as
 * BigDecimal, and interface drill and undercut flags as Boolean, which stay null when unset.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 牙冠样式
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class CrownStyleEntity extends StyleEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 高度
     */
    private BigDecimal height;

    /**
     * 接口孔
     */
    private Boolean interfaceDrill;

    /**
     * 接口凹槽
     */
    private Boolean interfaceUndercut;

    /**
     * 肩台偏移角度
     */
    private BigDecimal marginOffsetAngle;
}
