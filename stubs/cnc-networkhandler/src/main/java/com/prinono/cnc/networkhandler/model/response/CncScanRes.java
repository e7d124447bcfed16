// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.response;

import com.prinono.cnc.networkhandler.model.dto.CncScanEquipmentDto;

import java.util.List;

import lombok.Data;

/**
 * One reply to a LAN scan: the sender's address and the CNC host it describes.
 */
@Data
public class CncScanRes {

    /** sender address of the reply */
    private String ip;

    /** sender port of the reply */
    private int port;

    private Cnc cnc;

    /**
     * The CNC host: its name (id), the server it is connected to (rid), mark, type, version and machines.
     */
    @Data
    public static class Cnc {

        private String id;

        private String rid;

        private String cncMark;

        private String type;

        private String ver;

        private List<CncScanEquipmentDto> equipments;
    }
}
