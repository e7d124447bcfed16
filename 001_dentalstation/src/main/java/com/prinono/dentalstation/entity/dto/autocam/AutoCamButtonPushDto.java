/*
 * Carries order, batch and staff string ids together in one payload.
 */
package com.prinono.dentalstation.entity.dto.autocam;

import lombok.Data;

@Data
public class AutoCamButtonPushDto {
    private String orderId;
    private String autoCamOrderId;
    private String autoCamBatchId;
    private String staffId;
}
