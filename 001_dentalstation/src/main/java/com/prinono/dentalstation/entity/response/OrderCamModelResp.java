/*
 * Groups CamDigitalModelResp rows under one material, with its user and system names, shape, brand
 * and category.
 */
package com.prinono.dentalstation.entity.response;

import java.util.List;

import lombok.Data;

/**
 * 按材料分组的订单模型
 */
@Data
public class OrderCamModelResp {
    /**
     * 用户材料名称（无用户材料时为系统材料名称）
     */
    private String materialName;

    private String sysMaterialName;

    /**
     * 用户材料形状类型
     */
    private Integer type;

    private String brand;

    private String category;

    private List<CamDigitalModelResp> list;
}
