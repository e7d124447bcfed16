/*
 * Holds one record's status code together with its per-status counts, keyed by a string id.
 */
package com.prinono.dentalstation.entity.dto.autocam;

import lombok.Data;

/**
 * The counts are boxed Integers, so null means unset rather than zero.
 */
@Data
public class AutoCamBatchPushStatusDto {

    /**
     * autoCam内部主键
     */
    private String id;

    /**
     * 状态：1确认中，2进行中，3成功，4失败，5取消
     */
    private Integer status;
    //成功数量
    private Integer successNum;
    //失败数量
    private Integer failNum;
    //确认中数量
    private Integer confirmedNum;
    //取消数量
    private Integer completedNum;
    //进行中数量
    private Integer inProgressNum;

}
