package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 未进磨机，待发料 料筒规格
 */
@Data
public class NoRoundSpecificationDto {
    /**
     * 工装夹头id
     */
    private Integer colletId;

    /**
     * 机器料筒规格
     */
    private String specification;

    /**
     * 官方材料名称
     */
    private String sysMaterialName;

    /**
     * 用户-材料id
     */
    private String userMaterialId;

    /**
     * 用户-材料名称
     */
    private String userMaterialName;

    /**
     * 品牌
     */
    private String brand;

    /**
     * 种类
     */
    private String category;

    /**
     * 颜色名称
     */
    private String colorName;
}
