/*
 * Holds tooth scan details as strings whose JSON keys start with a capital letter. Each field
 * carries both a Jackson and a fastjson annotation naming the same key, so either library reads
 * and writes the same payload.
 */
package com.prinono.dentalstation.entity.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class StartScanToothInfoDto {
    /**
     * 备牙
     */
    @JsonProperty("PreparationType")
    @JSONField(name = "PreparationType")
    private String preparationType;
    /**
     * 牙位
  */
    @JsonProperty("Number")
    @JSONField(name = "Number")
    private String number;
    /**
     * 种植体名称
     */
    @JsonProperty("ImplantType")
    @JSONField(name = "ImplantType")
    private String implantType;
    /**
     * 对颌牙套 图片
     */
    @JsonProperty("GingivalScan")
    @JSONField(name = "GingivalScan")
    private String gingivalScan;

    /**
     * 对颌牙 图片
     */
    @JsonProperty("PreToothScan")
    @JSONField(name = "PreToothScan")
    private String preToothScan;
}
