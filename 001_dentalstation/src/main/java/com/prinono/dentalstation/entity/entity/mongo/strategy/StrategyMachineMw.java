/*
 * Holds one machine tool's strategy record for the mongo mapping layer: identity and description,
 * blank-automation and silo capacity, supported materials, jigs, three filter placement
 * directions, a machine JSON file reference, a strategy configuration and model strategy files,
 * the last three as nested DTOs.
 */
package com.prinono.dentalstation.entity.entity.mongo.strategy;

import com.anwen.mongo.annotation.ID;
import com.prinono.dentalstation.entity.dto.strategy.StrategyConfigMwDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyJigMwDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyPavilionFileDto;

import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field; wrapper types
 * let unset values remain null.
 */
@Data
public class StrategyMachineMw {

    /**
     * Marks id as the stored document's identifier.
     */
    @ID
    private Integer id;

    /**
     * 机床名称
     */
    private String name;

    /**
     * 机床类型
     */
    private String type;

    /**
     * 机床型号
     */
    private String modeCode;

    /**
     * 机床排数
     */
    private Integer argument;

    /**
     * 是否毛坯自动化
     */
    private Boolean  isBlankAuto;

    /**
     * 存放个数
     */
    private Integer siloCount;

    /**
     * 供应商名称
     */
    private String supplierName;

    /**
     * 机床版本号
     */
    private String version;

    /**
     * 图片路径
     */
    private String img;

    /**
     * 切割类型
     */
    private Integer cutType;

    /**
     * 支持材料
     */
    private Set<String> materials;

    /**
     * 机床工装夹具
     */
    private List<StrategyJigMwDto> jigs;

    /**
     * 正滤芯摆放方向
     */
    private Integer directionX;

    /**
     * 侧滤芯摆放方向
     */
    private Integer directionY;

    /**
     * 底部滤芯摆放方向
     */
    private Integer directionZ;

    /**
     * 机床json文件
     */
    private String machineJsonMinio;

    /**
     * 机床策略配置
     */
    private StrategyConfigMwDto  strategyConfigDto;

    /**
     * 模型策略文件
     */
    private List<StrategyPavilionFileDto> strategyPavilionFiles;

}
