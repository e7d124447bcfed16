/*
 * Names an equipment, a silo number and a CAM id, plus a list of NC file ids.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

@Data
public class ForkCamDto {

    private String equipmentId;

    private Integer silo;

    private String camId;

    private List<String> ncFileIds;
}
