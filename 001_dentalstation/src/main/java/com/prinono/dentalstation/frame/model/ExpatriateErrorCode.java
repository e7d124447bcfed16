/*
 * Error codes 2000 to 2006 with messages, turned into exceptions by ExpatriateException.except,
 * which reads the public code and message fields directly.
 */
package com.prinono.dentalstation.frame.model;

public enum ExpatriateErrorCode {

    UNKNOWN(2000, "未知错误"),
    PICTURE_TRANSFER_FAILED(2001, "订单文件传输失败"),
    SCAN_FILE_TRANSFER_FAILED(2002, "扫描文件传输失败"),
    SEND_ORDER_FAILED(2003, "订单发送失败"),
    /**
     * {@link com.prinono.dentalstation.frame.model.ExpatriateErrorCode#UP3D_ACCOUNT_NOT_LOGIN}
     */
    @Deprecated
    CUSPY_ACCOUNT_NOT_LOGIN(2004, "Cuspy账户没有登陆"),
    /**
     * Shares 2004 with the deprecated constant above, just as the next pair shares 2005, so the
     * numeric code alone cannot tell the old constant from the new one.
     */
    UP3D_ACCOUNT_NOT_LOGIN(2004, "Up3d账户没有登陆"),
    /**
     * {@link com.prinono.dentalstation.frame.model.ExpatriateErrorCode#UP3D_ACCOUNT_NO_COMPANY_INFO}
     */
    @Deprecated
    CUSPY_ACCOUNT_NO_COMPANY_INFO(2005, "Cuspy账户没有企业信息"),
    UP3D_ACCOUNT_NO_COMPANY_INFO(2005, "Up3d账户没有企业信息"),
    UP3D_ACCOUNT_NO_COMPANY_EMAIL(2006, "Up3d账户没有企业邮箱");

    public final int code;
    public final String message;

    ExpatriateErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

}
