// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.request;

import java.util.List;

import lombok.Data;

@Data
public class UpdateCncQueueReq {

    private String hardwareCode;

    /** operation type */
    private Integer type;

    /** NC file ids */
    private List<Long> ncQueueIds;
}
