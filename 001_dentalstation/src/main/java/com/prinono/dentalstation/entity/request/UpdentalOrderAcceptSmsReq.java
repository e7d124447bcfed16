/*
 * Holds order-accept SMS values, with area code and phone as separate Strings.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class UpdentalOrderAcceptSmsReq {

    private String receivePersonName;

    private String dateTime;

    private String areaCode;

    private String phone;

    private String orderType;

}
