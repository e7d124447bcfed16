/*
 * Maps one wavy sheet file type code to where that file is stored.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 波纹片文件路径
 */
@Data
public class WavySheetPathDto {
    /** WavySheetFIleNameEnum.code */
    private Integer type;
    private String path;
}
