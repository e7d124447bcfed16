/*
 * Lombok's @Data response carrying a CAM id, an older id, three cloud path strings and a strategy
 * machine number.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * @ClassName ImportCamOrderRes
 */
@Data
public class ImportCamOrderRes {
    private String camId;
    private String oldId;
    private String importCamOrderCloudPath;
    private String importCamSnapCloudPath;
    private String importCamStrategyCloudPath;
    private Integer strategyMachineId;
}
