/*
 * Carries one order identifier; Lombok @Data generates its accessors and equality.
 */
package com.prinono.dentalstation.entity.dto.synccam;

import lombok.Data;

@Data
public class OrderData {

    private Integer orderID;
}
