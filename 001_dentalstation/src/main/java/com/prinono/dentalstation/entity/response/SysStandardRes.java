/*
 * Shade standard in the cloud CAM format, carrying its colours as SysColorDto entries.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.SysColorDto;

import java.util.List;

import lombok.Data;

/**
 * 比色标准（cam云端格式）
 */
@Data
public class SysStandardRes {

    private List<SysColorDto> sysColorRes;
}
