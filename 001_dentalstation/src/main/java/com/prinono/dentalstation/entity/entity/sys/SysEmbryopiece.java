package com.prinono.dentalstation.entity.entity.sys;

import java.math.BigDecimal;

import lombok.Data;

/**
 * <p>
 * 坯件
 * </p>
 */
@Data
public class SysEmbryopiece {

    /**
     * 规格
     */
    private String specification;

    /**
     * 类型
     */
    private Integer type;

    /**
     * 供应公司
     */
    private String provideCompanyName = "dentco";

    /**
     * 高度
     */
    private BigDecimal height;

    /**
     * 直径
     */
    private BigDecimal diam;

    /**
     * 材料名称
     */
    private String sysMaterialName;

    /**
     * 配置 JSON
     */
    private String configJson;

    /**
     * 颜色名称
     */
    private String colorName;

    /**
     * 色系
     */
    private String colorschemeJson;

    /**
     * 锁头ID
     */
    private Integer colletId;

    /**
     * 批次
     */
    private String batch;

    /**
     * 产品批号
     */
    private String lotNumber;

    /**
     * 规格id
     */
    private String userMaterialSpecificationId;

    /**
     * 别名
     */
    private String alias;

    /**
     * 品牌
     */
    private String brand;

    /**
     * 坯件分类
     */
    private String category;

    /**
     * 打印减余量
     */
    private BigDecimal printOffsetExpand;
}
