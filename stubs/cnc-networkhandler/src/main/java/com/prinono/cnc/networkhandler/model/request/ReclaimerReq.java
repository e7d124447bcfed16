// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.request;

import lombok.Data;

/**
 * Loading (other types) or unloading (type 1) of a CAM's material.
 */
@Data
public class ReclaimerReq {

    private Long camId;

    private Integer type;
}
