/*
 * Holds equipmentId, batch and labNums strings for a CNC history request; Lombok generates their
 * accessors.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class CncHistoryReq {
    /**
     * 设备编码
     */
    private String equipmentId;
    /**
     * 批次名称
     */
    private String batch;
    /**
     * 实验室编号
     */
    private String labNums;
}
