/*
 * Carries one order's parameters as JSON through Jackson: order and staff identifiers, the teeth
 * and bridges involved, and numeric design settings, with Lombok @Data supplying accessors,
 * equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class MEInfoDataDto {

    private Long orderId;
    private String orderNum;
    private Long scanFrom;
    private Long staffId;
    private String notationType;

    private List<METoothDto> toothList;
    private List<String> bridgeList;

    private Integer processFile;

    private Double marginWidth;
    private Double retentiveGroovesWidth;
    private Double fasteningNailWidth;
    private Double fasteningNailHeight;
    /**
     * The JSON key starts with a capital letter, so it is mapped explicitly onto the lowercase
     * field.
     */
    @JsonProperty("NailGrooves")
    private Double nailGrooves;
    private Double dilateWidth;
    private Double dilateHeight;
    private Boolean generateFixedDie;
    private Boolean hollow;             // true 空
    private Double hollowWidth;
    private Boolean eliminatedOccInterference;

    /** @description: 3D文字 */
    @JsonProperty("3DType")
    private Boolean threeDType;
    @JsonProperty("3DTextThickness")
    private Double threeDTextThickness;
    @JsonProperty("3DTextSize")
    private Double threeDTextSize;

    private Double drainHoleRadio;
    @JsonProperty("SoftGumsGap")
    private Double softGumsGap;

}
