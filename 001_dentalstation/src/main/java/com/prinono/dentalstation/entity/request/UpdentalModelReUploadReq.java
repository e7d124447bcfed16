package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * updental订单重新获取模型
 */
@Data
public class UpdentalModelReUploadReq {
    // 订单ID
    private String orderId;
}
