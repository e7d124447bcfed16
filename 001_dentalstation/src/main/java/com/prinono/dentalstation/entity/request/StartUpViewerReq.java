package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.util.List;

import lombok.Data;

/**
 * 启动查看器
 */
@Data
public class StartUpViewerReq {
    // 订单ID
    private String orderId;

    // 模型ID
    private List<String> modelIds;

    // 工作空间
    private String workspace;

    // 注册表信息
    private List<RegistryDto> registryList;

    // 订单存储路径配置
    private List<OrderStoragePathConfig> list;
}
