package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.util.List;

import lombok.Data;

/**
 * 模型编辑器下载扫描模型
 */
@Data
public class AppboxStartDownloadReq {
    // 订单ID
    private String orderId;

    // 工作空间
    private String workspace;

    // 订单存储路径配置
    private List<OrderStoragePathConfig> list;
}
