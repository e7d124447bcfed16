// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.request;

import lombok.Data;

/**
 * Common device report: which machine (hardwareCode) on which host (cncMark) and the reported value.
 */
@Data
public class CncReq {

    private String hardwareCode;

    private String cncMark;

    /** total running time */
    private Integer runningTime;

    /** device mode */
    private Integer isOnline;

    /** scene code, see SceneType */
    private Integer code;
}
