/*
 * Refusal email to send, with recipient, language, reason and the numeric updental order ID.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 发送updental拒绝邮件
 */
@Data
public class SendUpdentalRefuseEmailReq {
    // 邮箱
    private String email;

    // 语言
    private String languageCode;

    // 拒绝原因
    private String reason;

    private Integer updentalOrderId;
}
