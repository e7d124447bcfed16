package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.request.OnlineAiCadStartReq;
import com.prinono.dentalstation.entity.response.AiCrownBalanceRes;
import com.prinono.dentalstation.entity.response.OnlineAiCadParameterRes;
import com.prinono.dentalstation.entity.response.OnlineAiCadStatusRes;

import java.util.List;

/**
 * AI 在线皇冠门面 Service。
 */
public interface AiCrownService {

    /**
     * 触发远端余额查询并刷新缓存。
     */
    void fetchAiCrownBalance();

    /**
     * 取缓存的 AI 皇冠余额。
     *
     * @return 余额快照
     */
    AiCrownBalanceRes getCacheBalance();

    /**
     * 取某订单的 AI 皇冠生成参数。
     *
     * @param orderNumber 订单号
     * @return 参数
     */
    OnlineAiCadParameterRes getParameter(String orderNumber);

    /**
     * 启动远端 AI 皇冠生成任务。
     *
     * @param req 请求体
     */
    void startAiCrown(OnlineAiCadStartReq req);

    /**
     * 保存 AI 生成的 STL 到订单模型表。
     *
     * @param orderNumber   订单号
     * @param orderModelList 订单模型列表
     */
    void saveAiCrownStl(String orderNumber, List<OrderModel> orderModelList);

    /**
     * 查询 AI 生成任务状态。
     *
     * @param orderNumber 订单号
     * @return 任务状态与描述
     */
    OnlineAiCadStatusRes getStatus(String orderNumber);

    /**
     * 删除订单的 AI 生成边缘线数据。
     *
     * @param orderNumber 订单号
     */
    void deleteMarginLine(String orderNumber);
}
