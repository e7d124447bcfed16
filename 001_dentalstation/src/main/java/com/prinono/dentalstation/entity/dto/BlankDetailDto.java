package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.Blank;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 毛坯详情dto
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BlankDetailDto extends Blank {
    /**
     * 材料名称
     */
    private String userMaterialName;
    /**
     * 材料颜色
     */
    private String colorName;
    /**
     * 策略名称
     */
    private String strategyMachineName;
    /**
     * 工装名称
     */
    private String jigName;
    /**
     * 材料品牌
     */
    private String brand;
    /**
     * 用户材料分类
     */
    private String category;
}
