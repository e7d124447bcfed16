package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 自动排版生成NC进度
 */
@Data
public class AutoCamNcProgressReq {
    // cam工单ID
    private String orderId;

    // 进度
    private Integer progress;
}
