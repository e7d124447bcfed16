package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * cam临时文件下载
 */
@Data
public class OrderCamDownloadReq {
    // cam工单ID
    private String orderId;

    // 工作空间
    private String workspace;
}
