package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * @Description: 加工信息json对象
 **/
@Data
public class ProcessInfoCacheDto {

    /**
     * 进度百分比详情
     */
    private String progress;
    /**
     * 进度行数
     */
    private Integer rowNum;
    /**
     * 预计剩余多少
     */
    private Integer surplusTime;
    /**
     * 预计用时时间
     */
    private Integer surplueTimeTotal;
    /**
     * 机台当前主轴速度
     */
    private String mainAxisSpeed;
}
