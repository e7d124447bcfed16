package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 获取基底模型上传路径
 */
@Data
public class GetGenBaseModelCloudPathReq {
    // 订单ID
    private String orderId;

    // 文件名
    private String filename;
}
