/*
 * Device authorization application giving device type, CPU ID, the applicant's contacts and user
 * ID.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 申请设备授权
 */
@Data
public class DeviceApplyReq {
    // 申请类型
    private Integer applyType;

    // 设备类型
    private Integer type;

    // 设备CPU ID
    private String cpuId;

    private String email;

    private String phone;

    // up3d用户ID
    private Long userId;
}
