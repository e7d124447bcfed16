/*
 * Bundles the result of starting an automatic milling run with its temporary and model file
 * downloads and its cam and batch identifiers; Lombok generates the accessors.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.LocalFileDto;

import java.util.List;

import lombok.Data;

@Data
public class StartAutoCamNewResp {

    /**
     * 自动铣齿开启结果
     */
    private StartCamRes startCamRes;

    /**
     * 铣齿临时文件下载
     */
    private LocalFileDto camTempDown;

    /**
     * camId
     */
    private String camId;

    /**
     * 自动铣齿模型下载
     */
    private List<LocalFileDto> modelDown;

    /**
     * 批次id
     */
    private String autoCamBatchId;
}
