/*
 * Bundles one machine-config update, one strategy config and three lists into a single request
 * object, with Lombok @Data supplying accessors, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.strategy.StrategyConfigDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyConfigJigDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyJigDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyPavilionFileDto;
import com.prinono.dentalstation.entity.dto.strategy.UpdateStrategyMachineConfigDto;

import java.util.List;

import lombok.Data;

@Data
public class UpdateStrategyReq {

    private UpdateStrategyMachineConfigDto updateStrategyMachineConfig;

    /**
     * Two jig lists sit side by side: this one holds StrategyJigDto entries, while jigs holds
     * StrategyConfigJigDto entries.
     */
    private List<StrategyJigDto> strategyJigs;

    private List<StrategyConfigJigDto> jigs;

    private StrategyConfigDto strategyConfig;

    private List<StrategyPavilionFileDto> strategyPavilionFiles;

}
