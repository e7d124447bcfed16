package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.BoxEquipmentDistributionDto;

import java.util.List;

import lombok.Data;

/**
 * 盒子拥有设备分布响应
 */
@Data
public class BoxDistributionResp {

    /**
     * 设备名称
     */
    private String equipmentName;

    /**
     * 设备集合
     */
    private List<BoxEquipmentDistributionDto> equipments;

}
