/*
 * Holds one model's file location, size, checksum, CAD dimensions and area data as a Lombok @Data
 * bean.
 */
package com.prinono.dentalstation.entity.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * The generated equals uses BigDecimal.equals, which also compares scale, so 1.0 and 1.00 make two
 * beans unequal.
 */
@Data
public class OrderModelCamCloudDto {
    /**
     * 主键ID
     */
    private Integer modelId;

    /**
     * 模型路径
     */
    private String path;
    /**
     * Kept apart from path; nothing here links the two.
     */
    private String cachePath;
    /**
     * 模型名称
     */
    private String name;

    /**
     * 文件大小
     */
    private Long size;

    /**
     * 模型高度
     */
    private BigDecimal cadModelHeight;

    /**
     * 模型长度
     */
    private BigDecimal cadModelLength;
    /**
     * 模型宽度
     */
    private BigDecimal cadModelWidth;

    /**
     * md5
     */
    private String md5;

    /*CAM面积*/
    private BigDecimal camArea;
    /*原始面积*/
    private BigDecimal originalArea;
    /*原始周长*/
    private BigDecimal originalPerimeter;
    /*截图地址*/
    private String cadModelScreenshots;
    /*建模方式*/
    private String camStyleType;
    private String labOrderNum;

    private String cacheUuid;
    /**
     * Boxed, so it may be null; unboxing null throws NullPointerException.
     */
    private Boolean hasHole;
}
