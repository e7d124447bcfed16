/*
 * Lombok @Data bean holding the patient name, phone area code, phone number and order type, all as
 * plain strings.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class UpdentalOrderRejectSmsReq {

    /**
     * 患者名字
     */
    private String patientName;
    /**
     * 手机区号
     */
    private String areaCode;
    /**
     * 手机号
     */
    private String phone;
    /**
     * 订单类型
     */
    private String orderType;

}
