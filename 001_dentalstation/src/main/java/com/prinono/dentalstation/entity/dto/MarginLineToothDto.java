/*
 * Typed as Object, tooth lets Jackson accept any JSON value kind.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class MarginLineToothDto {

    private Object tooth;
    private Integer repairType;
    private Boolean needIdentify;

}
