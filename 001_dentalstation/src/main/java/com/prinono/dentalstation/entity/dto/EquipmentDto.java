/*
 * Extends Equipment with display and runtime fields: silo count, logo, material list, processing
 * state, and lock state, type and cut type.
 */
package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.Equipment;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * callSuper = true makes equals and hashCode also compare the inherited Equipment fields, so two
 * DTOs with identical extra fields but different equipment data are unequal.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class EquipmentDto extends Equipment {

    /**
     * 类型
     */
    @Deprecated
    private Integer type;

    /**
     * 当前锥筒数量
     */
    private Integer siloCount;

    /**
     * 设备logo
     */
    private String logo;

    /**
     * 材料列表
     */
    private List<String> materialList;

    /**
     * 设备加工状态信息
     */
    private ProcessInfoCacheDto processInfo;

    /**是否锁定 设备锁定状态 true：锁定：false 未锁定**/
    private Boolean isLocked;

    /**锁定类型**/
    private Integer lockType;

    /**策略机器名称*/
    private String strategyMachineName;

    /**
     * 锁的加工类型.
     */
    private Integer cutType;
}
