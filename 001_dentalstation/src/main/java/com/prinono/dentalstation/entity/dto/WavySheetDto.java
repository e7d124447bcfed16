/*
 * Describes a wavy sheet by height, diameter, wave type and brand, under an Integer id.
 */
package com.prinono.dentalstation.entity.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 波浪盘
 */
@Data
public class WavySheetDto {
    private Integer id;
    /** id_修改时间 */
    private String name;
    private BigDecimal height;
    private BigDecimal diameter;
    private Integer waveType;
    private String brand;
}
