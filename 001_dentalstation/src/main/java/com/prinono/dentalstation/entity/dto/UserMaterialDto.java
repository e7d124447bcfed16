/*
 * Extends the stored material entity with a specification list and icon; Lombok equality also
 * compares the inherited entity fields.
 */
package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 材料 返回值
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UserMaterialDto extends UserMaterial {

    private List<UserMaterialSpecificationDto> specificationList;
    private String icon;
}
