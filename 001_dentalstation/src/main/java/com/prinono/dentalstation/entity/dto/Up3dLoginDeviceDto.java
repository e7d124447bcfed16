/*
 * Identifies a device used to log in by id, name and MAC address.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 登录设备
 */
@Data
public class Up3dLoginDeviceDto {
    private Long id;
    private String deviceName;
    private String mac;
}
