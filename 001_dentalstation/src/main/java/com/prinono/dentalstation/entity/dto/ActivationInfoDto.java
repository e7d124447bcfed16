package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

/**
 * @Description 激活信息DTO
 */
@Data
public class ActivationInfoDto {

    /**
     * 软件是否可用
     */
    private Boolean isAvailable;

    /**
     * 在线授权状态
     */
    private Integer onlineAuthState;

    /**
     * 到期日期
     */
    private Long endTime;

    /**
     * 授权功能列表
     */
    private List<String> functionList;
}
