/*
 * One base color: id, name, RGB value and its color standard, kept as a string code.
 */
package com.prinono.dentalstation.entity.entity.sys;

import lombok.Data;

@Data
public class BaseColor {
    /**
     * 主键
     */
    private Integer id;

    /**
     * 颜色名称
     */
    private String colorName;

    /**
     * 所属颜色标准（0：通用、1：Vita、2：Bl）
     */
    private String standard;

    /**
     * 颜色值
     */
    private String rgb;
}
