/*
 * Names the NC download status codes, with a description for each.
 */
package com.prinono.dentalstation.entity.enums;

import lombok.Getter;

/**
 * NC文件下发到加工机的状态 (orderCamNcFile.ncDownloadStatus)
 */
@Getter
public enum NCDownLoadStatus {

    /**
     * The codes are 0 and 2 rather than 0 and 1, so map stored values by code and never by
     * ordinal.
     */
    NOT_DOWNLOADED(0, "未下载"),
    DOWNLOADED(2, "已下载");

    private final Integer code;
    private final String desc;

    NCDownLoadStatus(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

}
