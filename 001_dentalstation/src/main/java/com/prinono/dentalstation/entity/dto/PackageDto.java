/*
 * Names one data-package folder on the cloud drive by id and name.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 云盘数据包目录
 */
@Data
public class PackageDto {
    private String id;
    private String name;
}
