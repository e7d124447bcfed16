// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.response;

import java.util.List;

import lombok.Data;

@Data
public class NewCncCamQueueResp {

    private Long camOrderId;

    private String camOrderName;

    private String otherName;

    /** NC files of the CAM */
    private List<NcListResp> list;

    /** button shown on the device */
    private Integer button;
}
