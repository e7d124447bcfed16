/*
 * Describes one backed-up model or NC file with its size, tooth and storage path.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 备份模型/NC文件信息
 */
@Data
public class BackupModelDto {
    private String name;
    /** 模型类型，99 为 NC 文件 */
    private Integer type;
    private Long size;
    private String tooth;
    /** 路径的 md5 */
    private String uuid;
    /**
     * uuid is derived from this path, so changing the path means recomputing uuid.
     */
    private String path;
}
