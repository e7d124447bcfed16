package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 生成边缘线路径
 */
@Data
public class GenMarginLineReq {
    // 订单ID
    private String orderId;

    // 工作空间
    private String workspace;
}
