// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.request;

import java.util.List;

import lombok.Data;

@Data
public class CncSiloStatusReq {

    private String hardwareCode;

    private Integer calibrationSilo;

    private Integer millingSilo;

    private List<CncSilo> cncSilo;

    /**
     * State of one silo tray.
     */
    @Data
    public static class CncSilo {

        private Integer siloCode;

        private Boolean cncSiloStatus;
    }
}
