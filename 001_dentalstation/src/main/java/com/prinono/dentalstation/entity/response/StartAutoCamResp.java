package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.LocalFileDto;

import java.util.List;

import lombok.Data;

/**
 * 自动铣齿响应结果
 */

@Data
public class StartAutoCamResp {

    /**
     * 自动铣齿开启结果
     */
    private StartCamRes startCamRes;

    /**
     * 临时文件下载
     */
    private List<LocalFileDto> localFiles;

    /**
     * 铣齿临时文件下载
     */
    private LocalFileDto camTempDown;

    /**
     * 订单id
     */
    private String orderId;

    /**
     * 模型id
     */
    private List<String> fileModelIds;

    /**
     * camId
     */
    private String camId;


    /**
     * 是否一般的两排加工场景
     */
    private Boolean typesetting = false;
}
