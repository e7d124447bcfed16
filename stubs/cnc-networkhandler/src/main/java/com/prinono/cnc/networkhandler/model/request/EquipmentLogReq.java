// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.request;

import lombok.Data;

@Data
public class EquipmentLogReq {

    private String hardwareCode;

    private Integer maintainTime;

    /** see MaintainType */
    private Integer maintainType;
}
