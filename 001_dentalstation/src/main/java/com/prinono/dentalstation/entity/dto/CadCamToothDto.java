/*
 * Lombok data holder for one tooth's color and material; CadCamDesignInfoDto keeps a list of
 * these.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * CAD设计完成后色号牙位材料实体
 */
@Data
public class CadCamToothDto {

    private String color;
    private String material;
    private Integer materialId;
    private String tooth;
}
