/*
 * Settings for local file transfers: display flags, a zip mode code (0 none, 1 zip, 2 unzip), a
 * retry limit of 20, a callback path and transfer direction names.
 */
package com.prinono.dentalstation.entity.constants;

public class LocalFile {
    public static final boolean disPlayYes = true;
    public static final boolean disPlayNo = false;
    public static final Integer needZipNo = 0;
    public static final Integer needZip = 1;
    public static final Integer needUnZip = 2;

    public static final Integer maxTry = 20;
    public static final String callBackUrl = "/lab/task/callBack";

    public static class TransType{
        public static final String DOWNLOAD = "download";
        public static final String UPLOAD = "upload";
    }
}
