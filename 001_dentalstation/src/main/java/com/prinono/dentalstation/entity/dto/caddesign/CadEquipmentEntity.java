/*
 * Describes equipment called for CAD design, with milling and drill type codes and the drill
 * radius, and can be serialized for transfer.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * 调用设备
 */
@Data
public class CadEquipmentEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private Integer milling;
    private Integer drillType;
    private BigDecimal drillRadius;
}
