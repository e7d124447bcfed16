/*
 * Holds one material's settings: id, name, minimum thickness and connector limits as BigDecimal,
 * linked template types and sort order; Lombok @Data generates accessors, equals and hashCode.
 */
package com.prinono.dentalstation.entity.entity.sys;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 材料属性实体类
 */
@Data
public class Material {


    /**
     * 材料ID
     */
    private Integer id;

    /**
     * 材料名称
     */
    private String materialName;


    /**
     * Wrapper Integer, so it stays null until set.
     */
    private Integer drop;

    /**
     * 最小壁厚
     */
    private BigDecimal minThickness;

    /**
     * 最小连接体面积
     */
    private BigDecimal minConnectorarea;

    /**
     * 最小连接体厚度
     */
    private BigDecimal minConnectorstrength;

    /**
     * 关联模板类型
     */
    private List<Integer> embTypes;

    /**
     * 排序
     */
    private Integer sort;
}
