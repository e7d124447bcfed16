/*
 * Plain Mongo document describing a machine configuration, with Lombok generating its accessors
 * and no logic of its own. Boxed types let every field stay null until set.
 */
package com.prinono.dentalstation.entity.entity.mongo.strategy;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.util.List;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class StrategyMachineConfig {

    @ID(type = IdTypeEnum.AUTO)
    private Integer id;

    private String name;

    private String type;

    private String modeCode;

    private Integer argument;

    private List<Integer> jigIds;

    private Boolean isBlankAuto;

    private Integer siloCount;

    private String supplierName;

    private String version;

    private Integer cutType;

    private Integer directionX;
    private Integer directionY;
    private Integer directionZ;

    /**
     * Timestamps are kept as raw Long values, and this class does not fix their unit.
     */
    private Long gmtCreate;

    private Long gmtModified;

    private Boolean isDelete;

    private Integer cloudId;
}
