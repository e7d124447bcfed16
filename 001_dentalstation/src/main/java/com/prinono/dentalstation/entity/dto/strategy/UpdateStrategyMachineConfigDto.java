package com.prinono.dentalstation.entity.dto.strategy;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 修改机器配置信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UpdateStrategyMachineConfigDto extends StrategyMachineConfigDto {
}
