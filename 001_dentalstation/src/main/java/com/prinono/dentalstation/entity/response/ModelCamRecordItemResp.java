/*
 * Lombok's @Data response for one CAM record entry, with text fields, a BigDecimal height that
 * keeps exact decimals, and a Long creation time.
 */
package com.prinono.dentalstation.entity.response;

import java.math.BigDecimal;

import lombok.Data;

/**
 * @ClassName ModelCamRecordItemResp
 */
@Data
public class ModelCamRecordItemResp {
    private String camId;
    private String batch;
    private String equipmentName;
    private BigDecimal height;
    private String colorName;
    private String printImage;
    private Long gmtCreate;

}
