package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.LocalFileDto;

import lombok.Data;

/**
 * 下载当前策略详情
 *
 */
@Data
public class StrategyEditorResp {


    /**
     * 启动客户端本地 管理系统的策略文件
     */
    private LocalFileDto strategyConfigLocalFile;

    /**
     * 设备下发的机器id
     */
    private Integer strategyMachineId;

    /**
     * 下发的策略Id
     */
    private Integer strategyConfigId;

    /**
     * 启动客户端本地文件名称
     */
    private String configName;

    /**
     * 服务器上传策略编辑器文件的minio路径
     */
    private String strategyEditorCloudPath;
}
