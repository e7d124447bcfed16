package com.prinono.dentalstation.entity.dto.strategy;

import java.util.List;

import lombok.Data;

/**
 * 机器下载策略配置
 */
@Data
public class StrategyMachineDownloadDto {
    /**
     * 下载列表
     */
    private List<StrategyDownloadDto> downloads;
    /**
     * 机器信息
     */
    private Object machineInfo;
}
