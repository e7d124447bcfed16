// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.request;

import com.prinono.cnc.networkhandler.model.dto.KnifeDto;

import java.util.List;

import lombok.Data;

/**
 * Tool set of one machine, reported by the device or sent to it.
 */
@Data
public class KnivesReq {

    private String cncMark;

    private String hardwareCode;

    private Boolean autoChange;

    private List<KnifeDto> knives;
}
