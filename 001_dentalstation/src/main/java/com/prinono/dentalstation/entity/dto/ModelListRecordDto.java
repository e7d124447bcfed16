/*
 * Holds the single modelMD5 column read from a CAM record.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * CAM 本地库 ModelListRecord 表记录
 */
@Data
public class ModelListRecordDto {
    private String modelMD5;
}
