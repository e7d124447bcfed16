/*
 * Tracks NC job progress through six numbered states and converts stored integer codes back into
 * constants.
 */
package com.prinono.dentalstation.entity.enums;

public enum NCStatusEnum {
    NOT_STARTED(0, "未开始"),
    IN_PROGRESS(1, "进行中"),
    COMPLETED(2, "完成"),
    PAUSED(3, "暂停"),
    FAILED(4, "失败"),
    SUSPENDED(5, "挂起");

    public final int code;
    public final String msg;

    NCStatusEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
    /**
     * Unknown codes fall back to NOT_STARTED instead of null, so 7 yields NOT_STARTED and callers
     * cannot tell it apart from a real code 0.
     */
    public static NCStatusEnum getByCode(int code) {
        for (NCStatusEnum value : NCStatusEnum.values()) {
            if (value.code == code) {
                return value;
            }
        }
        return NOT_STARTED;
    }

}
