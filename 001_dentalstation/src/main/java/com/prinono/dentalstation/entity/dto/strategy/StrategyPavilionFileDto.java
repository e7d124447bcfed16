/*
 * Exposes a strategy pavilion file's id, type, name and storage path.
 */
package com.prinono.dentalstation.entity.dto.strategy;

import lombok.Data;

/**
 * 策略馆文件
 */
@Data
public class StrategyPavilionFileDto {
    private Integer id;
    /** StrategyPavilionFileTypeEnum.code */
    private Integer type;
    private String fileName;
    private String minioPath;
}
