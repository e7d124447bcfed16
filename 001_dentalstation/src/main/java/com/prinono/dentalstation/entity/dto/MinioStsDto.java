/*
 * Gives the endpoint and bucket a client uploads to, plus the top-level folder.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 本地 MinIO 上传信息
 */
@Data
public class MinioStsDto {
    private String endpoint;
    private String bucket;
    /** 一级目录 */
    private String firstLevel;
}
