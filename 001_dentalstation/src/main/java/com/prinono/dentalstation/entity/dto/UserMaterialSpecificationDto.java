package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.UserMaterialSpecification;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 材料规格 返回值
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UserMaterialSpecificationDto extends UserMaterialSpecification {
    /** 显示规格 */
    private String specification;
}
