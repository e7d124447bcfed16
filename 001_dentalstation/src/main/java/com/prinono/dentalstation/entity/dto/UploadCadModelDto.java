/*
 * Describes an uploaded CAD model: its tooth, its file and picture paths, and its measured length,
 * width, height, area and perimeter as BigDecimal.
 */
package com.prinono.dentalstation.entity.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class UploadCadModelDto {
    private String name;
    private String tooth;
    private String path;
    private String picPath;
    private BigDecimal length;
    private BigDecimal width;
    private BigDecimal height;
    private BigDecimal area;
    private BigDecimal perimeter;
}
