/*
 * Pairs a piece of equipment's id and model with its name and online status code.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class EquipmentModelDto {
    private String equipmentId;
    private String equipmentModel;
    private String name;
    private Integer onlineStatus;
}
