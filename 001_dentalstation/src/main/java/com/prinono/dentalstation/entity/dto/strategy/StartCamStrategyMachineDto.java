/*
 * Holds one processing machine's details, file paths and jigs. Lombok @Data generates getters,
 * setters, equals, hashCode and toString for this class and both nested classes.
 */
package com.prinono.dentalstation.entity.dto.strategy;

import java.util.List;

import lombok.Data;

/**
 * Equals and hashCode cover every field, so two machines are equal only if their jig lists are
 * equal element by element.
 */
@Data
public class StartCamStrategyMachineDto {

    private Integer localServerMachineId;

    /**
     * 加工机ID
     */
    private Integer machineId;

    /**
     * 加工机名称
     */
    private String machineName;

    private String strategyPath;

    /**
     * 加工机模型文件路径
     */
    private String machinePath;

    /**
     * 加工机模型照片路径
     */
    private String machinePicPath;
    /**
     * 治具相关信息
     */
    private List<Jig> jigs;


    /**
     * No field has an initializer, so all the lists stay null until they are set.
     */
    @Data
    public static class Jig {
        private Integer localServerJigId;
        private Integer jigId;
        private String jigName;
        private String jigStlPath;
        private String jigPicPath;
        private List<RetentionRing> retentionRingList;
        private List<ShapeMaterialForStartCamDto> shapeMaterialDtos;
        private List<MaterialAnRepairRelationDto> materialAnRepairRelationDtos;

        @Data
        public static class RetentionRing {

            /**
             * @Fields id : 保留圆ID
             */
            private Integer id;

            /**
             * @Fields modelFilePath : 保留圆模型文件路径
             */
            private String modelFilePath;
        }
    }

}
