/*
 * Bundles the parts of one new strategy: a machine config, a strategy config, and lists of jigs
 * and pavilion files. Lombok @Data supplies the accessors.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.strategy.StrategyConfigDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyJigDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyMachineConfigDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyPavilionFileDto;

import java.util.List;

import lombok.Data;

/**
 * 新增策略
 */
@Data
public class AddStrategyReq {

    private StrategyMachineConfigDto strategyMachineConfig;

    /**
     * Neither list field has an initializer, so each stays null rather than empty until it is set.
     */
    private List<StrategyJigDto> strategyJigs;

    private StrategyConfigDto strategyConfig;

    private List<StrategyPavilionFileDto> strategyPavilionFiles;
}
