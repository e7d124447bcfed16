/*
 * Holds a material specification as returned by the cloud, tied to a user material by
 * userMaterialId.
 */
package com.prinono.dentalstation.entity.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 云端 材料规格 返回值
 */
@Data
public class UserMaterialSpecificationCloudDto {
    private Integer id;
    private Integer userMaterialId;
    private BigDecimal length;
    private BigDecimal width;
    private BigDecimal height;
    private BigDecimal diameter;
    private BigDecimal holeDiameter;
    /**
     * The Boolean fields are null when absent, so test them with Boolean.TRUE.equals rather than
     * unboxing them.
     */
    private Boolean isCenterHole;
    private BigDecimal holePosition;
    private String alias;
    private Boolean isDefault;
    private String specification;
}
