package com.prinono.dentalstation.entity.entity.sys;

import lombok.Data;

/**
 * 设备材料映射实体类，用于实现映射表功能
 */

@Data
public class EquipmentMaterial {

    /**
     * 数据表属性 - 设备ID
     */
    private Integer equipmentId;

    /**
     * 数据表属性 - 材料ID
     */
    private Integer materialId;

    /**
     * 数据表属性 - 材料名称
     */
    private String materialName;

    /**
     * 数据表属性 - EMB 模板类型
     */
    private Integer embType;

}
