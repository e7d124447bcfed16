/*
 * Lists CNC queue operations, giving each a code from 1 to 8 in declaration order and a label.
 */
package com.prinono.dentalstation.entity.enums;

/**
 * cnc队列操作类型枚举
 */
public enum CncOperationTypeEnum {
    /**
     * 置顶
     */
    TOP(1, "置顶"),
    /**
     * 重新加工
     */
    RESTART(2, "重新加工"),
    /**
     * 移除
     */
    REMOVE(3, "移除"),
    /**
     * 加工完成
     */
    FINISH(4, "加工完成"),
    /**
     * 开始加工
     */
    START(5, "开始加工"),
    /**
     * 加工失败
     */
    FAILED(6, "加工失败"),
    /**
     * 立即排队
     */
    QUEUE(7, "立即排队"),
    /**
     * 加工暂停
     */
    PAUSE(8, "加工暂停");


    public final int code;
    public final String msg;

    CncOperationTypeEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * These getters return the same values as the public final fields, so either access works.
     */
    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
