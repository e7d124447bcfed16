/*
 * Holds the text values for an order-accept mail, with dateTime kept as a plain String.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class UpdentalOrderAcceptMailReq {

    private String receivePersonName;

    private String dateTime;

    private String patientName;

    private String doctorName;

    private String orderType;

    private String emailAddress;

}
