/*
 * Lists outsourced order states with codes 1 to 6 and labels.
 */
package com.prinono.dentalstation.entity.enums;

/**
 * cuspy外派订单状态
 */
public enum CuspyOrderStatusEnum {
    /**
     * 1.制作中
     */
    MAKING(1, "外派中"),
    /**
     * 2.制作完成
     */
    FINISH(2, "外派完成"),
    /**
     * 3.制作失败
     */
    FAILED(3, "外派失败"),
    /**
     * 4.制作撤销
     */
    CANCEL(4, "外派撤销"),
    /**
     * 5.制作被拒绝
     */
    REJECT(5, "外派被拒绝"),
    /**
     * 6.制作中已生成制作订单
     */
    MAKING2(6, "外派中已生成制作订单");


    /**
     * MAKING2 has code 6, after the finished and failed codes, so a larger code does not mean a
     * later stage.
     */
    public final int code;
    public final String msg;

    CuspyOrderStatusEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
