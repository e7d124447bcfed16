package com.prinono.dentalstation.entity.dto.autocam;

import lombok.Data;

/**
 * @description: autoCam推送批次数量
 */
@Data
public class AutoCamBatchCountPushDto {

    /**
     * 批次Id
     */
    private String autoCamBatchId;

    /**
     * 牙齿数量
     */
    private Integer count;

    /**
     * 智能导销数量
     */
    private Integer findCount;

    /**
     * 新文件数量
     */
    private Integer newCamCount;

    /**
     * 老文件数量
     */
    private Integer oldCamCount;


}
