/*
 * Holds equipmentId and labNums strings, with no batch field; Lombok generates accessors.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class CncP42HistoryReq {
    /**
     * 设备编码
     */
    private String equipmentId;
    /**
     * 实验室编号
     */
    private String labNums;
}
