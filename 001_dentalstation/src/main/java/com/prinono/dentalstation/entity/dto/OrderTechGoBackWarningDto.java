/*
 * Pairs equipment, CAM and NC ids with their names, plus a silo number, in a Lombok data object.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class OrderTechGoBackWarningDto {
    private String equipmentId;
    private String equipmentName;
    private String camId;
    private String camName;
    private Integer silo;
    private String ncId;
    private String ncName;
}
