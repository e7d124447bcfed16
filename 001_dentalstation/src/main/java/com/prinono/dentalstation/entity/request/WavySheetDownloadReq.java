package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.util.List;

import lombok.Data;

/**
 * 波形盘文件下载
 */
@Data
public class WavySheetDownloadReq {
    // 波形盘ID
    private Integer id;

    // 工作空间
    private String workspace;

    // 订单存储路径配置
    private List<OrderStoragePathConfig> list;
}
