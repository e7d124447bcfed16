/*
 * Locates a model file in object storage by endpoint, bucket and path, tagged with its model id.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 本地 MinIO 上的模型文件
 */
@Data
public class LocalFileCamCloudDto {
    private String endpoint;
    private String bucket;
    private String ossPath;
    private Integer modelId;
}
