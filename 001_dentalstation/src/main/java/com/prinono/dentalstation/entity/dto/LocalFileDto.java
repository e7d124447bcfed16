/*
 * Plain data holder for one file's object-storage path and bucket, local path, zip and retry
 * settings, callback details and encryption data, with no logic of its own.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString from all fields.
 */
@Data
public class LocalFileDto {

    private String ossPath;
    private String bucket;
    private String localPath;
    private String zipTarget;
    private String transType;
    private Integer maxTry;

    private Integer needZip;
    /**
     * Primitive, so it defaults to false and its getter is isDisplay(), while wrapper fields
     * default to null.
     */
    private boolean display;
    /**
     * 任务类型
     */
    private Integer taskType;
    /**
     * 订单表单id
     */
    private String orderId;
    /**
     * 订单号
     */
    private String orderNum;
    /**
     * 回调地址
     */
    private String callBackUrl;
    /**
     * 回调附加参数
     */
    private String callbackData;
    /**
     * 上传cache路径
     */
    private String cacheUploadPath;

    /**
     * 缓存uuid
     */
    private String cacheUuid;

    /**
     * 模型id
     */
    private String modelId;
    /**
     * 文件是否加密
     */
    private Boolean isEncrypt;
    /**
     * 加密秘钥
     */
    private String encryptionKey;
    /**
     * md5 校验码
     */
    private String md5;
    /**
     * 策略馆id
     */
    private Integer strategyPavilionFileId;
    /**
     * 策略馆类型
     */
    private Integer strategyPavilionFileType;

}
