package com.prinono.dentalstation.entity.dto;

import java.util.Set;

import lombok.Data;

/**
 * 生产柜对应设备分布列表dto
 */
@Data
public class BoxEquipmentDistributionDto {
    /**
     * 箱号
     */
    private String boxNum;

    /**
     * 设备名称
     */
    private String equipmentName;

    /**
     * 所有可使用设备名称
     */
    private Set<String> equipmentNames;
}
