/*
 * Holds a jig id with ShapeMaterialDto and MaterialAnRepairRelationDto lists; Lombok @Data
 * generates accessors.
 */
package com.prinono.dentalstation.entity.dto.strategy;

import java.util.List;

import lombok.Data;

@Data
public class StrategyConfigJigDto {

    private Integer id;
    private List<ShapeMaterialDto> shapeMaterialDtos;
    private List<MaterialAnRepairRelationDto> materialAnRepairRelationDtos;

}
