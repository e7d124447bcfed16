package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * updental订单分页条件
 */
@Data
public class UpdentalOrderPageReq {
    // 订单状态
    private Integer status;
}
