package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

/**
 * 设备激活并获取标配功能
 */
@Data
public class DeviceActiveInstallerReq {
    // 设备序列号
    private List<String> sns;

    // up3d用户ID
    private Long userId;
}
