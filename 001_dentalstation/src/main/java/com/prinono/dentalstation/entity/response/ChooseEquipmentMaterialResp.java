/*
 * Response pairing an equipment id with a material name.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

@Data
public class ChooseEquipmentMaterialResp {
    
    private Integer equipmentId;
    
    private String materialName;
}
