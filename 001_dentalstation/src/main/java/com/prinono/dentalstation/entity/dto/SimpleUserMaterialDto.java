/*
 * Gives a slim view of a user material: both material names, shape type, brand and category.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class SimpleUserMaterialDto {
    private String id;
    private String materialName;
    private String userMaterialName;
    private Integer shapeType;
    private String brand;
    private String category;
}
