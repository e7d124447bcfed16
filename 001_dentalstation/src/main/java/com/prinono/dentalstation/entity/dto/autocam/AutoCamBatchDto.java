/*
 * Carries per-status item counts for one batch identified by a string id, plus NC-file generated
 * and not-generated counts.
 */
package com.prinono.dentalstation.entity.dto.autocam;

import lombok.Data;

/**
 * The counts are boxed Integers, so unset counts stay null, not zero.
 */
@Data
public class AutoCamBatchDto {

    //批次id
    private String autoCamBatchId;
    //生成数量
    private Integer successNum;
    //失败数量
    private Integer failNum;
    //确认中数量
    private Integer confirmedNum;
    //取消数量
    private Integer completed;
    //进行中数量
    private Integer inProgressNum;
    //生成nc文件数量
    private Integer generateNcNum;
    //未生成nc文件数量
    private Integer notGenerateNcNum;
}
