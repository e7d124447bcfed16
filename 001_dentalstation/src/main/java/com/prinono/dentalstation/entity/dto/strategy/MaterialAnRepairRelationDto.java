/*
 * Pairs one material type with a list of repair type strings.
 */
package com.prinono.dentalstation.entity.dto.strategy;

import java.util.List;

import lombok.Data;

@Data
public class MaterialAnRepairRelationDto {
    private String materialType;
    private List<String> repairTypes;
}
