/*
 * Request body for saving a wavy sheet: material id, BigDecimal height and diameter, model name,
 * MinIO path, upper and lower picture paths and a type code, with Lombok @Data accessors.
 */
package com.prinono.dentalstation.entity.request;

import java.math.BigDecimal;

import lombok.Data;

/**
 * <p>
 * 保存波形表
 * </p>
 *
 */
@Data
public class SaveWavySheetReq {
    /**
     * Boxed Integer, so it may be null when absent.
     */
    private Integer id;

    /**
     * 用户材料id
     */
    private String userMaterialId;

    /**
     * 高度
     */
    private BigDecimal height;

    /**
     * 直径
     */
    private BigDecimal diameter;

    /**
     * 型号
     */
    private String modelName;

    /**
     * minio存储路径
     */
    private String minioPath;
    /**
     * 上图片路径
     */
    private String upperWavePicturePath;

    /**
     * 下图片路径
     */
    private String lowerWavePicturePath;

    /**
     * 类型
     */
    private Integer wavyType;
}
