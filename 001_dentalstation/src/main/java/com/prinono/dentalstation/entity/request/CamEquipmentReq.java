/*
 * Pairs an Integer embType, which may be null, with a material name string, using Lombok @Data.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class CamEquipmentReq {
    private Integer embType;
    private String materialName;
}
