package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 机床
 */
@Data
public class DeviceDto {
    /** 序列号 */
    private String sn;
}
