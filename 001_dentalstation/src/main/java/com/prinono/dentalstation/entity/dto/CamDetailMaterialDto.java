/*
 * Holds a material's name together with its brand and category.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class CamDetailMaterialDto {
    private String materialName;
    //品牌
    private String brand;
    //分类
    private String category;
}
