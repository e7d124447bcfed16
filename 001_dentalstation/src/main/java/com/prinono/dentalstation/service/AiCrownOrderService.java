package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.entity.mongo.AiCrownOrder;

/**
 * AI 在线皇冠订单初始化 Service。
 */
public interface AiCrownOrderService {

    /**
     * 确保订单存在 {@code ai_crown_order} 中间表记录。
     *
     * @param orderNumber 订单号
     * @return 已存在或刚创建的记录
     */
    AiCrownOrder initAiCrownOrderIfAbsent(String orderNumber);

    /**
     * 删除订单对应的 {@code ai_crown_order} 记录。
     */
    void deleteAiCrownOrder(String orderNumber);
}
