/*
 * Holds one colour's id, name, value and RGB data as JSON text.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class SysColorDto {
    private Integer id;

    private String colorName;

    private String value;

    /**
     * Starts at 1 unless a caller sets it.
     */
    private Integer sysStandardId=1;


    private String rgbsJson;
}
