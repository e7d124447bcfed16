package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.strategy.StrategyJigDto;

import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 设备配置信息
 *
 */
@Data
public class StrategyMachineResp {
    /**
     * 机床id
     */
    private Integer id;

    /**
     * 机床名称
     */
    private String name;

    /**
     * 机床型号
     */
    private String type;

    /**
     * 机床代码
     */
    private String modeCode;

    /**
     * 轴数
     */
    private Integer argument;

    /**
     * 是否有换刀刀库
     */
    private Boolean isBlankAuto;

    /**
     * 刀库数量
     */
    private Integer siloCount;

    /**
     * 机床供应商
     */
    private String supplierName;

    /**
     * 机床版本
     */
    private String version;

    /**
     * 机床图片
     */
    private String img;

    /**
     * 车铣复合设备类型
     */
    private Integer cutType;

    /**
     * 可处理材料
     */
    private Set<String> materials;

    /**
     * 治具配置
     */
    private List<StrategyJigDto> jigs;

    /**
     * 移动轴x方向
     */
    private Integer directionX;

    /**
     * 移动轴y方向
     */
    private Integer directionY;

    /**
     * 移动轴z方向
     */
    private Integer directionZ;
}
