/*
 * Rejection mail fields: recipient address, patient name, reason and order type.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * updental拒绝订单邮件
 */
@Data
public class UpdentalOrderRejectMailReq {
    private String emailAddress;

    private String patientName;

    private String reason;

    private String orderType;
}
