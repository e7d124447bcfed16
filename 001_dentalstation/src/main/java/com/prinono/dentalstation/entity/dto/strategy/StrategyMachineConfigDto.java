package com.prinono.dentalstation.entity.dto.strategy;

import java.util.List;

import lombok.Data;

/**
 * 机器配置信息
 */
@Data
public class StrategyMachineConfigDto {

    /** 模式Id */
    private Integer id;

    /**
     * 配置信息模式的名称
     */
    private String name;

    /**
     * 配置信息的类型
     */
    private String type;

    /**
     * 配置信息模式代码
     */
    private String modeCode;

    /**
     * 配置信息参数
     */
    private Integer argument;

    /**
     * 夹具id列表
     */
    private List<Integer> jigIds;

    /**
     * 配置信息是否空白自动
     */
    private Boolean isBlankAuto;

    /** 仓号数量 */
    private Integer siloCount;

    /** 供应商名称 */
    private String supplierName;

    /** 版本号 */
    private String version;

    /** Cut类型 */
    private Integer cutType;

    /** 方向X */
    private Integer directionX;

    /** 方向Y */
    private Integer directionY;

    /** 方向Z */
    private Integer directionZ;
}
