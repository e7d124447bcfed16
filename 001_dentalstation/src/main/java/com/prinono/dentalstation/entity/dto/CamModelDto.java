/*
 * Holds a model's id, product height and center-point coordinates as decimals, with
 * Lombok-generated accessors.
 */
package com.prinono.dentalstation.entity.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * (CamModel)实体类
 */
@Data
public class CamModelDto {
    private String modelId;

    /**
     * 产品高度
     */
    private BigDecimal height;

    /**
     * 中心点坐标
     */
    private List<BigDecimal> centerPoint;

}
