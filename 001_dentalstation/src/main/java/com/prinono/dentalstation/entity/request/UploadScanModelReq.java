/*
 * Registers one scan model file for an order, giving its name, path, size, cache path, type and
 * decryption flag.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 上传扫描模型
 */
@Data
public class UploadScanModelReq {
    // 订单ID
    private String orderId;

    private String name;

    private String path;

    private Long size;

    private String cachePath;

    // 模型类型
    private Integer modelType;

    // 是否解密后的模型
    private Boolean isDecrypt;
}
