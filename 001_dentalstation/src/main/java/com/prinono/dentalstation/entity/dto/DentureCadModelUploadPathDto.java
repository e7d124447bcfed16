package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 修复牙齿cad模型上传路径Dto
 *
 */
@Data
public class DentureCadModelUploadPathDto {
    /**
     * oss路径
     */
    private String ossPath;

    /**
     * 模型名称
     */
    private String modelName;

    /**
     * 模型路径
     */
    private String modelPath;

    /**
     * 扩展名
     */
    private String extensionFile;


    /**
     * 模型压缩路径
     */
    private String zipPath;

    /**
     * 导出的模型原始图片路径
     */
    private String picFilePath;

    /**
     * 导出的模型原始图片OSS路径
     */
    private String picOssPath;

    /**
     * 修复模型类型
     */
    private Integer dentureCadModelType;

    /**
     * 修复模型分段
     */
    private Integer dentureCadModelSeg;

    /**
     * NC文件类型
     */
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
}
