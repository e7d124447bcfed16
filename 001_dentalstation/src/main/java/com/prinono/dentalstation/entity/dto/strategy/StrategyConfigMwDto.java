/*
 * Carries one strategy configuration between layers as a Lombok @Data bean with generated
 * accessors, equals, hashCode and toString, holding per-language notes, version and download
 * details, and nested jig entries.
 */
package com.prinono.dentalstation.entity.dto.strategy;

import java.util.List;

import lombok.Data;

@Data
public class StrategyConfigMwDto {

    private Integer id;

    private String name;

    private Boolean isAgentStrategy;

    private String agentName;

    private String note;

    private String noteHk;

    private String noteUk;

    private String noteJp;

    private String noteEs;

    private String noteIt;

    private String noteKr;

    private String notePt;

    private String noteRu;

    private String noteTr;

    private String noteFr;

    private String noteDe;

    private Long gmtOnOff;

    private String version;

    private String downloadCode;

    private Boolean isDefault;

    private Boolean isUpToDate;

    /**
     * Like every field here, this list has no initializer and stays null until its setter is
     * called.
     */
    private List<StrategyConfigJigDto> jigs;

    private Integer machineId;

    private String minioPath;

}
