package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.util.List;

import lombok.Data;

/**
 * 模型下载/导出
 */
@Data
public class ModelDownloadReq {
    // 订单ID
    private List<String> orderIds;

    // 模型类型，为空时取默认类型
    private List<Integer> modelTypes;

    // 本地路径
    private String path;

    // 订单存储路径配置
    private List<OrderStoragePathConfig> list;
}
