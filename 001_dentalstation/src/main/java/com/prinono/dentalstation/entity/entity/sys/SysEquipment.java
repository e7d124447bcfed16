/*
 * Holds one machine's record as Lombok-generated getters and setters, with equality and string
 * output over all fields. Because isJigs and isDelete are wrapper Booleans, Lombok names their
 * accessors getIsJigs and getIsDelete rather than dropping the prefix. The integer fields jig,
 * milling and drillType hold codes whose values are set elsewhere.
 */
package com.prinono.dentalstation.entity.entity.sys;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 机器信息
 */
@Data
public class SysEquipment {
    /**
     * Wrapper types let every field stay null until it is set, so callers must check for null
     * before unboxing.
     */
    private Integer id;
    /**
     * 使用到的机器型号
     */
    private String equipmentModel;
    /**
     * 机器名称
     */
    private String equipmentName;
    /**
     * 铣削类型
     */
    private Integer milling;
    /**
     * 打孔类型  直孔 斜孔
     */
    private Integer drillType;
    /**
     * 打孔半径
     */
    private BigDecimal drillRadius;
    /**
     * 是否支持夹具
     */
    private Integer jig;
    /**
     * 是否支持使用固定夹具
     */
    private Boolean isJigs;
    /**
     * 雕刻支持工艺类型
     */
    private List<Integer> embTypes;
    /**
     * 是否作废
     */
    private Boolean isDelete;
    /**
     * 对应策略中台中的名称
     */
    private String strategyName;
    /**
     * 机器图片
     */
    private String img;

    /**
     * 副型号
     */
    private String subModel;
    /**
     * 设备型号指代
     */
    private String bmModel;

    /**
     * 机器类型
     */
    private String machineType;

}
