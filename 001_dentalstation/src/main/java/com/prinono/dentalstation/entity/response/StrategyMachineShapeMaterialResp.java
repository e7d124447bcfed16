/*
 * Response model for a machine's strategy configuration. It inherits the stored
 * StrategyMachineConfig fields and adds the jigs fitted to the machine, material-to-jig entries
 * and a device image. Each nested Jigs entry groups its chuck heads, shapes, base-material lists
 * and chuck-change directions.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.strategy.JigHeadDto;
import com.prinono.dentalstation.entity.dto.strategy.MaterialAnRepairDto;
import com.prinono.dentalstation.entity.dto.strategy.MaterialAnRepairRelationDto;
import com.prinono.dentalstation.entity.dto.strategy.ShapeMaterialDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyMaterialJigDto;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;

import java.util.List;

import lombok.Data;

/**
 * Lombok generates accessors, toString, equals and hashCode; without callSuper, equals and
 * hashCode compare only the three fields declared here and ignore the inherited configuration
 * fields.
 */
@Data
public class StrategyMachineShapeMaterialResp extends StrategyMachineConfig {

    /**
     * 治具相关信息
     */
    private List<Jigs> jigs;

    /**
     * 材料信息
     */
    private List<StrategyMaterialJigDto> materialJigs;

    /**
     * 设备的图片
     */
    private String image;

    /**
     * One jig on the machine. The jigX, jigY and jigZ values give the chuck-change direction on
     * each axis, and type is 1 for a self-made jig or 2 for a library jig.
     */
    @Data
    public static class Jigs {

        private Integer id;

        private String Name;

        /**
         * 夹头数量
         */
        private Integer jigHeadCount;

        /**
         * 夹头列表
         */
        private List<JigHeadDto> jigHeadList;

        /**
         * 形状列表
         */
        private List<ShapeMaterialDto> shapeMaterialDtos;

        /**
         * 基体list
         */
        private List<MaterialAnRepairRelationDto> materialAnRepairRelationDtos;

        /**
         * 基体list
         */
        private List<MaterialAnRepairDto> materialAnRepairs;

        /**
         * 治具相关图片
         */
        private String image;

        /**
         * 云端id
         */
        private Integer cloudId;

        /**
         * 描述
         */
        private String description;

        /**
         * 治具类型 1：自制治具 2：库治具
         */
        private Integer type;

        /**
         * 更换卡盘方向x
         */
        private Integer jigX;

        /**
         * 更换卡盘方向y
         */
        private Integer jigY;

        /**
         * 更换卡盘方向z
         */
        private Integer jigZ;
    }


}
