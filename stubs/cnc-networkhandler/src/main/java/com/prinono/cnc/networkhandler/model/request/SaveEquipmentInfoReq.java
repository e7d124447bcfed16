// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.request;

import lombok.Data;

/**
 * One machine announced by a CNC host.
 */
@Data
public class SaveEquipmentInfoReq {

    private String hardwareCode;

    private String cncMark;

    private String cncVersion;

    private Integer axes;

    private Integer jig;

    private String subModel;
}
