/*
 * Lists AI crown failures as negative codes with readable messages.
 */
package com.prinono.dentalstation.entity.enums;

public enum AiCrownErrorCode {
    WAIT_TIMEOUT(-1, "等待超时"),
    FETCH_FILE_FAILED(-2, "保存结果失败"),
    ORDER_STYLE_UNIT_MODIFIED(-3, "订单设计单元发生变化");

    public final int code;
    public final String msg;

    AiCrownErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
