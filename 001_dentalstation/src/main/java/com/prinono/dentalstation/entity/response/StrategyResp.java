/*
 * Strategy response that adds to the inherited machine config the jig names, jig cloud ids, an
 * image, the process config, and per-jig entries holding a name, a picture and its machine jig
 * configs.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.strategy.MachineJigConfigDto;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyConfig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;

import java.util.List;

import lombok.Data;

@Data
public class StrategyResp extends StrategyMachineConfig {
    private List<String> jigNames;
    private List<JigPicAndName> jigs;
    private List<Integer> jigCloudIds;
    private String image;
    /**
     * 工序信息
     */
    private StrategyConfig strategyConfig;
    /**
     * 是否需要更新工序
     */
    private Boolean isUpdateStrategyConfig = Boolean.FALSE;

    @Data
    public static class JigPicAndName {
        private String jigName;
        private String jigPic;
        private List<MachineJigConfigDto> machineJigConfigDtos;
    }
}
