/*
 * Carries a single name field for one jig configuration entry.
 */
package com.prinono.dentalstation.entity.dto.strategy;

import lombok.Data;

/**
 * 刀盘夹头交叉配置
 */
@Data
public class MachineJigConfigDto {
    private String name;
}
