/*
 * Reply to a CNC interrupt or resume request, given as a code and a message.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * cnc中断/继续加工结果
 */
@Data
public class CncSuspendResp {
    /**
     * 100：成功，其他：失败原因
     */
    private Integer resultCode;

    private String resultMessage;
}
