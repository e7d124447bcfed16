package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.util.List;

import lombok.Data;

/**
 * 模型编辑器下载(修复/分割)
 */
@Data
public class AppboxStartMEDownloadReq {
    // 订单ID
    private String orderId;

    // 工作空间
    private String workspace;

    // -1 修复，其他为分割
    private Integer meType;

    // 订单存储路径配置
    private List<OrderStoragePathConfig> list;
}
