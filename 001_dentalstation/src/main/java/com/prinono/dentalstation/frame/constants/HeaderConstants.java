package com.prinono.dentalstation.frame.constants;

/**
 * @description: 客户端和服务器交互时，HTTP请求的Header
 */
public class HeaderConstants {
    /**
     * token
     */
    public static final String TOKEN = "token";

    /**
     * 客户端当前语言
     */
    public static final String LANGUAGE = "Accept-Language";
}
