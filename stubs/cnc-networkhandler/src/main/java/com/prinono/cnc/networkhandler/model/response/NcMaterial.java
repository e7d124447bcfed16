// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.response;

import lombok.Data;

/**
 * Blank material of an NC file.
 */
@Data
public class NcMaterial {

    private String color;

    private String materialName;

    private String jigNumber;

    private String specification;
}
