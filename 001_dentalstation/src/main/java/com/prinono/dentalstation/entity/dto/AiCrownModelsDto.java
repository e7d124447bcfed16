/*
 * Holds one AI crown design model: its file name, download url and related ini, png and extend
 * values.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * AI冠设计模型
 */
@Data
public class AiCrownModelsDto {
    private String fileName;
    /** 模型下载地址 */
    private String url;
    private String ini;
    private String png;
    private String extend;
}
