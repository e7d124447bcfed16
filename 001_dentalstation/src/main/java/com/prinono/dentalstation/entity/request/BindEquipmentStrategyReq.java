/*
 * Lombok request bean linking an equipment id to a strategy machine config id.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 设备绑定策略请求类
 */
@Data
public class BindEquipmentStrategyReq {
    private String  equipmentId;
    private Integer strategyMachineConfigId;
}
