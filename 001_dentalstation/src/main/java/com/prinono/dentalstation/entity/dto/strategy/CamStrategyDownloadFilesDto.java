/*
 * Lombok's @Data generates the accessors for this holder, which groups a path, a list of local
 * files, a separate strategy config file, and the machine, mode and jig identifiers.
 */
package com.prinono.dentalstation.entity.dto.strategy;

import com.prinono.dentalstation.entity.dto.LocalFileDto;

import java.util.List;

import lombok.Data;

@Data
public class CamStrategyDownloadFilesDto {

    private String path;

    private List<LocalFileDto> localFiles;

    private LocalFileDto strategyConfigLocalFile;

    private Integer strategyMachineId;

    private Integer machineTemplateId;

    private String machineType;

    private String modeCode;

    private String jigName;

    private String strategyJigName;

    private Integer jigCloudId;
}
