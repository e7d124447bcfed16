package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * cnc 开始加工请求
 */
@Data
public class CncStartReq {
    /**
     * 设备编码
     */
    private String equipmentId;
    /**
     * 队列名称
     */
    private String camQueueId;
    /**
     * 文件名
     */
    private String ncFileId;
}
