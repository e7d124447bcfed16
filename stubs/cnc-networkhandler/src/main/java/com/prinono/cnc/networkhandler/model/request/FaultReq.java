// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.request;

import lombok.Data;

@Data
public class FaultReq {

    private String hardwareCode;

    private String errCode;

    private String errMsg;

    private Integer errTime;

    private Boolean sendToUser;
}
