/*
 * One group of AI crown models for preview, tagged by groupType and holding its models.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.AiCrownModelsDto;

import java.util.List;

import lombok.Data;

/**
 * AI冠扫描/设计模型分组
 */
@Data
public class AiCrownPreviewRes {
    /**
     * 分组类型，2：设计模型
     */
    private Integer groupType;

    private List<AiCrownModelsDto> models;
}
