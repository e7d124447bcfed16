/*
 * Lists outsourced order steps, with codes 0 to 4 in process order and labels.
 */
package com.prinono.dentalstation.entity.enums;

import lombok.Getter;

/**
 * cuspy外派订单流程
 */
@Getter
public enum CuspyOrderStepEnum {
    /**
     * 初始状态
     */
    DEFAULT(0, "初始状态"),
    /**
     * 传输图片
     */
    TRANSFER_PICTURE(1, "传输图片"),

    /**
     * 传输扫描文件
     */
    TRANSFER_SCAN_FILE(2, "传输扫描文件"),

    /**
     * 发送订单
     */
    SEND_ORDER(3, "发送订单"),
    /**
     * 接收订单
     */
    RECEIVE_ORDER(4, "接收订单"),
    /**
     * The semicolon closes the constant list after a trailing comma, so new steps can go just
     * above it.
     */
    ;


    public final int code;
    public final String msg;

    CuspyOrderStepEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
