/*
 * Bundles an integer type code with lists of equipment-material responses, SysEmbryopiece records,
 * material strings and strategy-machine responses; Lombok @Data generates the accessors.
 */
package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;
import com.prinono.dentalstation.entity.response.EquipmentMaterialResp;
import com.prinono.dentalstation.entity.response.StrategyMachineResp;

import java.util.List;

import lombok.Data;

@Data
public class EmbEquipmentDto {

    /**
     * Boxed Integer, so it stays null until set.
     */
    private Integer embType;

    private List<EquipmentMaterialResp> equipments;

    private List<SysEmbryopiece> blankList;

    private List<String> materials;

    private List<StrategyMachineResp> strategyMachines;
}
