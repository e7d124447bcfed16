package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
    * CAM夹具信息
    */
@Data
public class CamJigDto {
    /**
     * 夹具id
     */
    private Integer colletId;
    /**
     * 规格
     */
    private String specification;
    /**
     * 类型
     */
    private Integer type;
    /**
     * 颜色
     */
    private String colorName;
    /**
     * 用户材料名称
     */
    private String userMaterialName;
    /**
     * 品牌
     */
    private String brand;
    /**
     * 类别
     */
    private String category;
    /**
     * 系统材料
     */
    private String sysMaterialName;
    /**
     * 放大倍率
     */
    private String enlargeScale;
    /**
     * 是否等比缩放
     */
    private Boolean isUniformScaling;
    /**
     * x轴 放大倍率
     */
    private String enlargeScaleX;
    /**
     * y轴 放大倍率
     */
    private String enlargeScaleY;
    /**
     * z轴 放大倍率
     */
    private String enlargeScaleZ;
}
