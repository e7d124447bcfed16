package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 上传任务请求基类，taskType 决定由哪个 TaskHandleService 处理
 */
@Data
public class BaseUploadTaskReq {
    // 任务类型，TaskTypeEnum 的 code
    private String taskType;
    // 订单ID
    private String orderId;
    // 本地输出目录
    private String outputPath;
    // 回调批次
    private String batchUuid;
}
