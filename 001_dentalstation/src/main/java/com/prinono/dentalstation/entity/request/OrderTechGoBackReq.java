/*
 * Groups an order id, a tech value and a go-back reason; Lombok generates accessors.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class OrderTechGoBackReq {
    private String orderId;

    private String tech;

    private String goBackReason;
}
