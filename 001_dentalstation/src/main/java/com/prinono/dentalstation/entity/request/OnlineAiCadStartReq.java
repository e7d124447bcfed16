package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.AiCrownParameterDto;

import lombok.Data;

/**
 * 启动在线AI CAD
 */
@Data
public class OnlineAiCadStartReq {
    // 订单ID
    private String orderId;

    // 加冠参数
    private AiCrownParameterDto parameter;
}
