/*
 * Summarizes a main order for backup: its order numbers, customer, box, and delivery and creation
 * times as Long values.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 备份主订单信息
 */
@Data
public class BackupOrderDto {
    private String orderNum;
    private String labOrderNum;
    private String customerName;
    private String boxNum;
    private Long deliverTime;
    private Long createTime;
}
