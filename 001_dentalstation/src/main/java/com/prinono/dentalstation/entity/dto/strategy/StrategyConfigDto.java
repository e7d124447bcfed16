/*
 * Carries one strategy configuration: name, agent flags, per-language notes, version and download
 * details, owning machine id and nested jig entries, with Lombok @Data generating accessors,
 * equals, hashCode and toString from all fields.
 */
package com.prinono.dentalstation.entity.dto.strategy;

import java.util.List;

import lombok.Data;

@Data
public class StrategyConfigDto {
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
     * No initializer, so jigs stays null until set; callers should check before iterating.
     */
    private List<StrategyConfigJigDto> jigs;
    private  Integer machineId;


}
