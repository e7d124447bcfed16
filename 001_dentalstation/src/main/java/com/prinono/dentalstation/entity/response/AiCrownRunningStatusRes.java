/*
 * Status reply for an AI crown order, plus a failure code.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * AI冠订单运行状态
 */
@Data
public class AiCrownRunningStatusRes {
    /**
     * 0-3：处理中，4：完成，其他：失败
     */
    private Integer status;

    private Integer failureCode;
}
