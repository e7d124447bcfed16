package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * @ClassName BridgeToothDto
 * @Description 桥牙位dto
 */
@Data
public class BridgeToothDto {
    /**
     * 牙位
     */
    private String tooth;
    /**
     * 设计单元类型
     */
    private String desigenUnitType;
}
