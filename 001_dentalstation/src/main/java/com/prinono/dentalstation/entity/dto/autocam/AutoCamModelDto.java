/*
 * Lombok data holder for one model: its heights, scale, style codes, tooth, status, name,
 * material, brand, category, color, order and box labels, center point and shape type.
 */
package com.prinono.dentalstation.entity.dto.autocam;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class AutoCamModelDto {

    private String id;

    private BigDecimal cadModelHeight;

    private BigDecimal recommendHeight;

    /**
     * Held as text, unlike the BigDecimal heights above.
     */
    private String enlargeScale;

    private Integer styleType;

    private String camStyleType;

    private String tooth;

    /**
     * Boxed Boolean, so status may be null.
     */
    private Boolean status;

    private String name;

    private String materialName;

    private String userMaterialId;

    private String userMaterialName;

    private String brand;

    private String category;

    private String colorName;

    private String labOrderNum;

    private String boxNum;

    private String centerPoint;

    private Integer shapeType;


}
