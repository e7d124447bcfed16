/*
 * Shared constants for local file transfers: direction labels, display flags, zip modes (0 none, 1
 * zip, 2 unzip), a retry cap of 10, the callback route and a relative workspace folder.
 */
package com.prinono.dentalstation.util;

/**
 * @description: 本地文件常量
 **/
public class LocalFileUtil {

    public static final String UPLOAD = "upload";

    public static final String DOWNLOAD = "download";

    public static boolean DISPLAY_YES = true;

    public static boolean DISPLAY_NO = false;

    public static Integer NEED_ZIP_NO = 0;

    public static Integer NEED_ZIP = 1;

    public static Integer NEED_UNZIP = 2;

    public static Integer MAX_TRY = 10;

    public static String CALLBACK_URL = "/task/callBack";

    public static String WORKSPACE = "dentalHouseWorkPath/LAN";
}
