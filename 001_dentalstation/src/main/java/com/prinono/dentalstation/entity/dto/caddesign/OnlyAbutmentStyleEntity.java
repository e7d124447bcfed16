/*
 * Abutment interface options; both flags default to false rather than null.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import java.io.Serializable;

import lombok.Data;

@Data
public class OnlyAbutmentStyleEntity implements Serializable {
    private Boolean interfaceDrill = false;

    private Boolean interfaceUndercut = false;

}
