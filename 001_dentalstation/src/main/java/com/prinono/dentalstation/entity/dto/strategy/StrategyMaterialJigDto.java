/*
 * Pairs a material, its numeric shape and icon with a list of jigs, each holding an id, name,
 * image and repair-type strings; Lombok generates the accessors.
 */
package com.prinono.dentalstation.entity.dto.strategy;

import java.util.List;

import lombok.Data;

@Data
public class StrategyMaterialJigDto {
    /**
     * 材料
     */
    private String material;

    /**
     * 形状
     */
    private Integer shape;

    /**
     * 材料图标
     */
    private String icon;

    /**
     * 夹具列表
     */
    private List<JigDto> jigList;

    /**
     * Lombok derives getName and setName from the capitalized Name field.
     */
    @Data
    public static class JigDto {
        /** 夹具编号 */
        private Integer id;

        /** 夹具名称 */
        private String Name;

        /** 夹具图片 */
        private String image;

        /** 可修复类型 */
        private List<String> repairTypes;
    }
}
