/*
 * Parameters for a CAM sync: software path, registry entries, start time, staff name and IP.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.RegistryDto;

import java.util.List;

import lombok.Data;

/**
 * 同步cam
 */
@Data
public class SyncCamReq {
    // 工作空间
    private String workspace;

    // 软件路径
    private String softPath;

    // 注册表信息
    private List<RegistryDto> registrList;

    // 同步起始时间
    private Long startTime;

    private String staffName;

    private String ip;
}
