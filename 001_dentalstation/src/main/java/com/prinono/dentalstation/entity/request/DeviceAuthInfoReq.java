package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 查询设备授权状态
 */
@Data
public class DeviceAuthInfoReq {
    // 设备类型
    private Integer type;

    // 版本
    private Integer version;

    // 设备CPU ID
    private String cpuId;
}
