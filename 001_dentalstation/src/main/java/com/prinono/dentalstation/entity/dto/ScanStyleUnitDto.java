/*
 * Holds one scan style selection: its type, the chosen tooth, the material and colour names, and
 * several scan options. Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ScanStyleUnitDto {
    /**
     * 类型
     */
    private Integer styleType;
    /**
     * 选中的牙
     */
    private String tooth;
    /**
     * 选中的材料名称
     */
    private String materialName;
    /**
     * 选中的颜色名称
     */
    private String colorName;
    /**
     * 也粘性 牙托即有
     */
    @JsonProperty("PreToothScan")
    private Integer preToothScan;
    /**
     * 牙龈或基牙 牙托即有
     */
    @JsonProperty("GingivalScan")
    private Integer gingivalScan;
    /**
     * 一起修复下颌 牙托即有
     */
    @JsonProperty("Number")
    private String number;

    /**
     * Jackson reads and writes this field under the capitalised key ImplantType, like the three
     * annotated fields above, rather than under its field name.
     */
    @JsonProperty("ImplantType")
    private Integer implantType;
    @JsonProperty("PreparationType")
    private Integer preparationType;
}
