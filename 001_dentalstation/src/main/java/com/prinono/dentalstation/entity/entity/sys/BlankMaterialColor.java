/*
 * Pairs a colour name with a material name; Lombok generates accessors.
 */
package com.prinono.dentalstation.entity.entity.sys;

import lombok.Data;

/**
 * 烧结体颜色表实体类
 */
@Data
public class BlankMaterialColor {

    private String colorName;
    private String materialName;
}
