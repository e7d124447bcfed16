package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 检查工厂单号是否重复
 */
@Data
public class CheckLabOrderNumReq {
    // 工厂单号
    private String labOrderNum;

    // 当前订单ID
    private String orderId;
}
