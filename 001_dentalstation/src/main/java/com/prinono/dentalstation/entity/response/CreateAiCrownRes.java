package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * 云端创建AI冠订单结果
 */
@Data
public class CreateAiCrownRes {
    /**
     * 云端订单id
     */
    private Long orderId;
}
