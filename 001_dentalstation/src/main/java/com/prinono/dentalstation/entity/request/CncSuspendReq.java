package com.prinono.dentalstation.entity.request;

import java.io.Serializable;

import lombok.Data;

/**
 * cnc中断/继续加工请求
 */
@Data
public class CncSuspendReq implements Serializable {
    /**
     * 加工订单
     */
    private String camOrderId;
    /**
     * 批次id
     */
    private Integer batchId;
    /**
     * 操作类型
     */
    private Integer operateType;
}
