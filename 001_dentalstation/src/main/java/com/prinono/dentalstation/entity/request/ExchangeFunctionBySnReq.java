package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 序列号兑换功能
 */
@Data
public class ExchangeFunctionBySnReq {
    // 序列号
    private String sn;

    // up3d用户ID
    private Long userId;

    // 代理商ID
    private String cmrCustomerId;
}
