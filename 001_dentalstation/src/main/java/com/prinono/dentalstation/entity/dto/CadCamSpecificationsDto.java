/*
 * Describes one supported blank specification with its size, hardness and linked material ids.
 */
package com.prinono.dentalstation.entity.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 支持的规格
 */
@Data
public class CadCamSpecificationsDto {
    private Integer id;
    private String specification;
    private Integer type;
    private String colorName;
    private BigDecimal height;
    private BigDecimal length;
    private BigDecimal width;
    private Integer hardness;
    private Integer sysMaterialId;
    private Integer finishMaterialId;
    private String alias;
}
