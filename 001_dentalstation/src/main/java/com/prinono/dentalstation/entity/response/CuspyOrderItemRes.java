/*
 * Summary row for an order: its id, an integer status code and its creation time.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

@Data
public class CuspyOrderItemRes {
    private String cuspyOrderId;
    private Integer cuspyOrderStatus;
    private Long gmtCreate;
}
