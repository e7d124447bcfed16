/*
 * Describes a material class by its material, shape type and icon.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class MaterialClassDto {
    private String id;
    private String material;
    private Integer shapeType;
    private String icon;
}
