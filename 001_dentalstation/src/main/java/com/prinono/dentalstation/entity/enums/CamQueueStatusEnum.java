/*
 * Lists CAM queue states, giving each a code from 0 to 4 in declaration order and a label.
 */
package com.prinono.dentalstation.entity.enums;

/**
 * Cam队列状态
 */
public enum CamQueueStatusEnum {
    /**
     * 未开始
     */
    NOT_STARTED(0, "未开始"),
    /**
     * 进行中
     */
    IN_PROGRESS(1, "进行中"),
    /**
     * 完成
     */
    COMPLETED(2, "完成"),
    /**
     * 暂停
     */
    PAUSED(3, "暂停"),
    /**
     * 失败
     */
    FAILED(4, "失败");


    public final int code;
    public final String desc;

    CamQueueStatusEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
