// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.dto;

import lombok.Data;

/**
 * One machine listed in a scan reply.
 */
@Data
public class CncScanEquipmentDto {

    private String subModel;

    private String status;
}
