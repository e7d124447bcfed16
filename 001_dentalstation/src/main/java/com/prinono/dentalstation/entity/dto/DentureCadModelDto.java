/*
 * Holds one denture CAD model's name, file locations, dimensions and type codes; Lombok @Data
 * generates its accessors, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 修复牙齿cad模型DTO
 *
 */
@Data
public class DentureCadModelDto {

    private String name;

    private String path;

    private String picOssPath;

    /**
     * Measurements use BigDecimal, keeping decimal values exact.
     */
    private BigDecimal length;

    private BigDecimal width;

    private BigDecimal height;

    private BigDecimal toothHeight;

    private BigDecimal gingivalHeight;

    private BigDecimal area;

    private BigDecimal perimeter;

    private Integer dentureCadModelType;

    private Integer dentureCadModelSeg;

    private Integer ncFileType;

    /** 模型毛坯高度 */
    private Integer blankHeight;

    /**
     * 复模原牙品牌
     */
    private String brandName;

    /**
     * 波形图Id
     */
    private Integer wavySheetId;

    /**
     * A boxed Boolean, so it may be null as well as true or false.
     */
    private Boolean needNest;

    /**
     * 相应模型 - 加工工艺列表
     */
    private List<String> machiningProcessList;
}
