/*
 * Lombok-generated data holder pairing order and staff ids with a designer's name and logo.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class OrderCadDto {
    private String orderId;

    private String staffId;

    private String designerName;

    private String designerLogo;
}
