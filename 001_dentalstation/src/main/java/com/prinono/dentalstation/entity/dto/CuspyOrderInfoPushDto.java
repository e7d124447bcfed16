/*
 * Lombok-generated holder linking a local order id to an external order's status.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class CuspyOrderInfoPushDto {

    private String orderId;

    private String cuspyOrderId;

    private Integer cuspyOrderStatus;

    private Long gmtCreate;
}
