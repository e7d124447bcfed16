/*
 * Lombok @Data supplies accessors, equals and toString for a CAD design request whose per-tooth
 * color and material entries sit in toothList.
 */
package com.prinono.dentalstation.entity.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 * @Descrition CAD设计策略实体类
 */
@Data
public class CadCamDesignInfoDto {

    /**
     * Jackson reads and writes this under the JSON key "Strategy", and it starts as a fixed
     * directory path.
     */
    @JsonProperty("Strategy")
    private String strategy = "D:/cam策略/平台策略包/";
    private Long companyInfoId = 0L;
    private Long staffId;
    private String origin;
    private String path;
    private String outputCamPath;
    private String ncCallBackType;
    private String sysMaterialName;
    private List<CadCamToothDto> toothList;
}
