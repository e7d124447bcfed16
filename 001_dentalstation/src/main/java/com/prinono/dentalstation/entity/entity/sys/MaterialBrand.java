/*
 * Holds one brand entry with category, material, hardness, common-use flag and specification
 * lists; Lombok @Data generates accessors, equals and hashCode.
 */
package com.prinono.dentalstation.entity.entity.sys;

import java.util.List;

import lombok.Data;

/**
 * 材料品牌实体类
 */
@Data
public class MaterialBrand {
    /**
     * id
     */
    private Integer id;
    /**标签类型*/
    private Integer shapeType;
    /**
     * 品牌
     */
    private String brand;
    /**
     * 分类
     */
    private String category;
    /**
     * 材料
     */
    private String material;
    /**
     * 硬度
     */
    private Integer hardness;
    /**
     * 是否常用
     */
    private Boolean isCommonUse;
    /**
     * 规格列表
     */
    private List<String> specification;

    /**
     * Kept apart from specification; this class does not keep the two lists the same length or
     * order.
     */
    private List<String> specName;
}
