/*
 * Mutable record of a jig: id, name, heads, three per-axis integers, and lists of related
 * shape-material, repair-relation and machine-config records.
 */
package com.prinono.dentalstation.entity.dto.strategy;

import java.util.List;

import lombok.Data;

@Data
public class StrategyJigDto {

    private Integer id;

    private String name;

    /**
     * Nothing in this class ties this count to the size of jigHeadList, so callers must set both.
     */
    private Integer jigHeadCount;

    private List<JigHeadDto> jigHeadList;

    private String path;

    private String description;

    private Integer type;

    private Integer jigX;

    private Integer jigY;

    private Integer jigZ;

    private List<Integer> embTypes;

    private List<ShapeMaterialDto> shapeMaterialDtos;

    private List<MaterialAnRepairRelationDto> materialAnRepairRelationDtos;

    private List<MachineJigConfigDto> machineJigConfigDtos;
}
