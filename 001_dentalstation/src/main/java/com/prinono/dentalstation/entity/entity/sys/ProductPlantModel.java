package com.prinono.dentalstation.entity.entity.sys;

import lombok.Data;

/**
 * 种植体型号
 */
@Data
public class ProductPlantModel {
    /**
     * id
     */
    private Integer id;

    /**
     * 所属品牌id
     */
    private Integer brandId;

    /**
     * 型号名称
     */
    private String modeName;
}
