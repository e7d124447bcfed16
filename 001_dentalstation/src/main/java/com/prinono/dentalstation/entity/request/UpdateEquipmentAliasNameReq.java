package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 修改设备别名
 */
@Data
public class UpdateEquipmentAliasNameReq {
    // 设备ID
    private String equipmentId;

    // 别名
    private String name;
}
