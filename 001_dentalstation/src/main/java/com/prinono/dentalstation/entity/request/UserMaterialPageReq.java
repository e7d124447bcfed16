/*
 * Lombok @Data bean of material list filters: shape type, name, brand, category and a common-use
 * flag.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class UserMaterialPageReq {
    private Integer shapeType;

    // 材料名称
    private String materialName;

    // 品牌
    private String brand;

    // 类别
    private String category;

    // 是否常用
    private Boolean isCommonUse;
}
