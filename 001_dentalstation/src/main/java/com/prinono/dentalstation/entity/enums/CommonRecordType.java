/*
 * Codes the kinds of common records stored.
 */
package com.prinono.dentalstation.entity.enums;

public enum CommonRecordType {
    /**
     * 记录语言选择
     */
    LANGUAGE_CHOOSE(1),

    UPDENTAL_ORDER_REJECT_INFO(2);

    public final int code;

    CommonRecordType(int code) {
        this.code = code;
    }
}
