/*
 * Lombok-generated holder linking a material name and shape type to an icon string.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class IconMaterialDto {

    private String materialName;

    private Integer shapeType;

    private String icon;

}
