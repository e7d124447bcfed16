/*
 * Extends an order model with a display flag and a recommended height.
 */
package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.OrderModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * callSuper = true makes equals and hashCode also compare the inherited OrderModel fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OrderModelDto extends OrderModel {
    /** 是否显示 */
    private Boolean display;
    /** 推荐高度 */
    private Integer height;
}
