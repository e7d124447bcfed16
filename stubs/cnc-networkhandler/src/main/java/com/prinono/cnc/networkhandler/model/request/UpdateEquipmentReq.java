// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.request;

import lombok.Data;

@Data
public class UpdateEquipmentReq {

    private String hardwareCode;

    private Integer isCalibration;

    private Integer calibrationSilo;

    private Integer isRefueling;

    private Integer millingSilo;
}
