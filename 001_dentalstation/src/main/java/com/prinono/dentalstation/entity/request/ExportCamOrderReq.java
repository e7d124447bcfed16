package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 导出cam工单
 */
@Data
public class ExportCamOrderReq {
    // cam工单ID
    private String orderId;

    // 工作空间
    private String workspace;
}
