/*
 * Defines two order operation kinds, send and receive, each with a snake_case string code and a
 * Chinese label.
 */
package com.prinono.dentalstation.entity.enums;

public enum UpdentalOrderOptType {
    ORDER_SEND("order_send", "发单"),
    ORDER_RECEIVE("order_receive", "接单");

    public final String code;

    public final String desc;

    UpdentalOrderOptType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
