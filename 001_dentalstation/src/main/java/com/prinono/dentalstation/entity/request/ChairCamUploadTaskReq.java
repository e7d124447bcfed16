package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.ChairCamUploadFileDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Cam上传请求
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class ChairCamUploadTaskReq extends BaseUploadTaskReq {
    // 操作方式
    private Integer action;
    // 订单
    private String camOrderId;
    // 工作区
    private String area;
    // 设备ID
    private Integer equipmentId;
    // 上传文件
    private List<ChairCamUploadFileDto> uploadFiles;

}
