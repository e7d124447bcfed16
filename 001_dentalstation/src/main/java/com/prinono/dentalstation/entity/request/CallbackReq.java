package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 上传/下载任务回调
 */
@Data
public class CallbackReq {
    // 任务ID
    private String callbackId;

    // 文件大小
    private String fileSize;
}
