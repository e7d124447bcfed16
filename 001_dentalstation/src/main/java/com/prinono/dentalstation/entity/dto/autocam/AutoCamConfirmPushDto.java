/*
 * Lombok data holder that pairs an order id with a boxed, nullable confirmation flag.
 */
package com.prinono.dentalstation.entity.dto.autocam;

import lombok.Data;

@Data
public class AutoCamConfirmPushDto {
    private String orderId;

    private Boolean needConfirm;
}
