/*
 * Plain Mongo document for one jig's settings: a name, counts, integer sizes and lists of nested
 * DTOs, with no behaviour of its own. Lombok's @Data generates the getters, setters, equals and
 * hashCode, and the mapping library's AUTO strategy fills the id.
 */
package com.prinono.dentalstation.entity.entity.mongo.strategy;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;
import com.prinono.dentalstation.entity.dto.strategy.JigHeadDto;
import com.prinono.dentalstation.entity.dto.strategy.MachineJigConfigDto;
import com.prinono.dentalstation.entity.dto.strategy.MaterialAnRepairRelationDto;
import com.prinono.dentalstation.entity.dto.strategy.ShapeMaterialDto;

import java.util.List;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class StrategyJig{
    @ID(type = IdTypeEnum.AUTO)
    private Integer id;

    private Integer machineConfigId;

    private String name;

    //夹头数量
    private Integer jigHeadCount;

    /**
     * Stored as given; nothing here ties the list's size to jigHeadCount.
     */
    private List<JigHeadDto> jigHeadList;

    private String description;
    //3轴 4轴
    private Integer type;
    //规格
    private Integer jigX;
    private Integer jigY;
    private Integer jigZ;

    private List<Integer> embTypes;
    //材料颜色
    private List<ShapeMaterialDto> shapeMaterialDtos;
    //可修复材料
    private List<MaterialAnRepairRelationDto> materialAnRepairRelationDtos;
    // 刀盘夹头交叉配置
    private List<MachineJigConfigDto> machineJigConfigDtos;

    private Integer cloudId;
}
