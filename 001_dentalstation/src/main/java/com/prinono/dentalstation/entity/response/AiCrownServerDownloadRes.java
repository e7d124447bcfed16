/*
 * Single flag telling whether the cloud AI crown download succeeded.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * AI冠云端模型下载结果
 */
@Data
public class AiCrownServerDownloadRes {

    private Boolean isSuccess;
}
