/*
 * Lombok data holder for one CAD output model: its file names, tooth, height stored as text,
 * design and style type, cache path and material.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * CAD 设计后生成的模型
 */
@Data
public class CadModelDto {
    private String outPath;
    private String uniqueId;
    private String tooth;
    private String filename;
    private String simpleFilename;
    private String picName;
    private String height;
    private String designType;
    private Integer styleType;
    /**
     * CAD 模型路径
     */
    private String cachePath;

    /**
     * CAD 材料名称
     */
    private String materialName;
}
