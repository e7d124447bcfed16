package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

/**
 * CAM下载CAD模型
 */
@Data
public class CadModelDownloadReq {
    // 模型ID
    private List<String> fileModelIds;

    // 本地路径前缀
    private String path;
}
