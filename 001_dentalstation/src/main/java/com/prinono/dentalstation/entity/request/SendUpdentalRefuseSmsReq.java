/*
 * Request with area code, phone, language code and order id for an updental refusal SMS.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * <p>
 * 发送updental拒绝短信
 * </p>
 *
 */
@Data
public class SendUpdentalRefuseSmsReq {
    /**
     * 区号
     */
    private String areaCode;
    /**
     * 电话
     */
    private String phone;

    /**
     * 语言
     */
    private String languageCode;

    private Integer updentalOrderId;
}
