/*
 * Carries a material record as delivered from the cloud, including scaling factors, density, flags
 * and a nested list of specification entries; Lombok @Data generates accessors, equals, hashCode
 * and toString.
 */
package com.prinono.dentalstation.entity.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 云端 材料 返回值
 */
@Data
public class UserMaterialCloudDto {
    private Integer id;
    private Integer materialClassId;
    private String brand;
    private String category;
    private Integer shapeType;
    private String materialName;
    private String userMaterialName;
    private Integer hardness;
    private BigDecimal enlargeScale;
    /**
     * Stored alongside the single and per-axis scales; nothing here enforces consistency between
     * them.
     */
    private Boolean isUniformScaling;
    private BigDecimal enlargeScaleX;
    private BigDecimal enlargeScaleY;
    private BigDecimal enlargeScaleZ;
    private Boolean hasSteps;
    private BigDecimal density;
    private Integer sysId;
    private Boolean isSysDefault;
    private Boolean isCommonUse;

    private Boolean isDefault;
    private List<Integer> heightList;
    private Long gmtCreate;
    private Long gmtModified;
    private Boolean isDelete;
    private List<UserMaterialSpecificationCloudDto> specificationList;
    private String icon;
}
