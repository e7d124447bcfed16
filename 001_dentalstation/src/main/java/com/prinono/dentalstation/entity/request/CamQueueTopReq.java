package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 检查队列置顶
 */
@Data
public class CamQueueTopReq {
    // 设备ID
    private String equipment;

    // 队列ID
    private String camQueueId;
}
