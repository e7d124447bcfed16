/*
 * Tells a downloader which strategy file to fetch: the record it belongs to, its type, its name
 * and its storage path.
 */
package com.prinono.dentalstation.entity.dto.strategy;

import lombok.Data;

/**
 * 策略文件下载信息
 */
@Data
public class StrategyDownloadDto {
    private Integer id;
    private Integer tablePkValue;
    /** StrategyPavilionFileTypeEnum.code */
    private Integer type;
    private String fileName;
    private String ossPath;
}
