package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

/**
 * 下载打印文件
 */
@Data
public class CamPrintDownloadReq {
    // 打印文件ID
    private List<String> ids;

    // 工作空间
    private String workspace;

    // 本地路径前缀
    private String path;
}
