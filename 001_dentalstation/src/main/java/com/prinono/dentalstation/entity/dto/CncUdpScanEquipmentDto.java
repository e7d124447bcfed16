/*
 * Holds the status, sub-model and picture of a CNC machine found by a scan.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 扫描到的CNC设备
 */
@Data
public class CncUdpScanEquipmentDto {
    private String status;
    private String subModel;
    /** 设备图片 */
    private String img;
}
