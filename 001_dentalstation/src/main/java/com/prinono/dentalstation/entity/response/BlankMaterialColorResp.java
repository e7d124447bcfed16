package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.entity.mongo.Color;

import java.util.List;

import lombok.Data;

/**
 * 盘材料+颜色响应
 */
@Data
public class BlankMaterialColorResp {

    /**
     * 盘材料名称
     */
    private String materialName;
    /**
     * 颜色集合
     */
    private List<Color> colorList;

}
