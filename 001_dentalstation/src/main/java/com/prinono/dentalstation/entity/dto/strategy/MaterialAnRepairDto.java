/*
 * Adds a shape code and an icon to the inherited repair-material relation. Equality also includes
 * the inherited fields.
 */
package com.prinono.dentalstation.entity.dto.strategy;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 可修复材料（带形状和图标）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MaterialAnRepairDto extends MaterialAnRepairRelationDto {
    private Integer shape;
    private String icon;
}
