package com.prinono.dentalstation.entity.entity.sys;

import lombok.Data;

/**
 * 种植体品牌
 */
@Data
public class ProductPlantBrand {
    /**
     * id，ProductPlantModel 的 brandId
     */
    private Integer id;

    /**
     * 品牌名称
     */
    private String brandName;

    /**
     * 品牌签名（种植体库的 infoSignature）
     */
    private String brandAutograph;
}
