/*
 * Ties one equipment id to an automatic tool-change flag and that equipment's list of
 * EquipmentKnife entries.
 */
package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.EquipmentKnife;

import java.util.List;

import lombok.Data;

@Data
public class EquipmentKnivesDto {

    private String equipmentId;

    /**
     * 自动换刀
     */
    private Boolean autoChange;

    /**
     * 刀具信息
     */
    private List<EquipmentKnife> knives;
}
