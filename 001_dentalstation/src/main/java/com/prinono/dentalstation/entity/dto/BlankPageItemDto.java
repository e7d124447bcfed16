package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.Blank;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 毛坯分页项dto
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BlankPageItemDto extends Blank {
    /**
     * 材料名称
     */
    private String userMaterialName;
    /**
     * 颜色名称
     */
    private String colorName;
    /**
     * 颜色图片
     */
    private String image;
    /**
     * 领用所占百分比
     */
    private String areaPercent;
}
