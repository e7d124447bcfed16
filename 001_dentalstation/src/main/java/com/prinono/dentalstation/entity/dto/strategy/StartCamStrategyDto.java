/*
 * Holds the paths, ids, names, material lists, tool configuration and retention rings as a plain
 * Lombok @Data bean, so its getters, setters, equals, hashCode and toString are generated.
 */
package com.prinono.dentalstation.entity.dto.strategy;

import java.util.List;

import lombok.Data;

/**
 * 开始生成路径到本地
 *
 */
@Data
public class StartCamStrategyDto {
    private String strategyPath;
    private String machinePath;
    private String jigStlPath;
    private Integer jigId;
    private Integer machineId;

    private Integer localServerJigId;
    private Integer localServerMachineId;

    private String machineName;
    private String jigName;

    private List<ShapeMaterialForStartCamDto> shapeMaterialDtos;

    private List<MaterialAnRepairRelationDto> materialAnRepairRelationDtos;

    private String toolConfig;

    private List<RetentionRing> retentionRingList;

    /**
     * Static nested entry that pairs a ring id with its model file path, so it can be built
     * without an outer instance.
     */
    @Data
    public static class RetentionRing{
        private Integer id;
        private String modelFilePath;
    }

}
