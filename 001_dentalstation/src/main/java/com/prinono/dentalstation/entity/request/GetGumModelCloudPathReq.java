package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 获取牙龈模型上传路径
 */
@Data
public class GetGumModelCloudPathReq {
    // 订单ID
    private String orderId;

    // 文件名
    private String filename;
}
