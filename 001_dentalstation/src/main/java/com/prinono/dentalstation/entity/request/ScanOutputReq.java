package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.util.List;

import lombok.Data;

/**
 * 扫描输出路径
 */
@Data
public class ScanOutputReq {
    // 订单ID
    private String orderId;

    // 工作空间
    private String workspace;

    // 扫描类型，0 口扫
    private Integer scanType;

    // 订单存储路径配置
    private List<OrderStoragePathConfig> list;
}
