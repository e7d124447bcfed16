// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.request;

import lombok.Data;

/**
 * Progress of the NC file (queueId) a machine is milling.
 */
@Data
public class ProcessingInformationReq {

    private String hardwareCode;

    /** 1 while calibrating */
    private Integer isCalibration;

    /** NC file id */
    private Long queueId;

    private String progress;

    private Integer rowNum;

    private Integer surplusTime;

    private Integer surplueTimeTotal;

    private String mainAxisSpeed;

    /** 1 while paused */
    private Integer isSuspend;
}
