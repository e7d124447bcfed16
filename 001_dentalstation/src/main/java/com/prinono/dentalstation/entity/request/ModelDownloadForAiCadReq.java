package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.util.List;

import lombok.Data;

/**
 * AI CAD模型下载
 */
@Data
public class ModelDownloadForAiCadReq {
    // 订单ID
    private String orderId;

    // 工作空间
    private String workspace;

    // 订单存储路径配置
    private List<OrderStoragePathConfig> list;
}
