/*
 * Holds the order fields used in an export: ids, order numbers, customer, box and creation time.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class OrderExportDto {
    private String id;
    private String customerName;
    private String orderNum;
    private String labOrderNum;
    private String boxNum;
    private Long gmtCreate;
}
