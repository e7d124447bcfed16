/*
 * Pairs a file's storage location (bucket, endpoint, path) with its unique id and local path, all
 * as strings.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class MinIoLocalFileDto {

    /**
     * 存储在云上的地址。
     */
    private String ossPath;

    /**
     * 桶
     */
    private String bucket;

    /**
     * 上传地址
     */
    private String endPoint;

    /**
     * 文件唯一标识。
     */
    private String uuid;

    /**
     * 本地存储地址
     */
    private String localPath;

}
