package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.CamModelDto;
import com.prinono.dentalstation.entity.dto.CamUploadFileDto;
import com.prinono.dentalstation.entity.dto.upload.CamAutoErrorDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Cam上传请求
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class CamUploadTaskReq extends BaseUploadTaskReq {
    // 操作方式
    private Integer action;
    // 订单
    private String camOrderId;
    // 工作区
    private String area;
    // 坯块数量
    private Integer usableBlanks;
    // 自动工单ID
    private String orderAutoCamId;
    // 删除的模型ID集合
    private List<String> deleteModelList;
    // 异常信息
    private CamAutoErrorDto errorInfo;
    // 模型列表
    private List<CamModelDto> modelList;
    // 上传文件
    private List<CamUploadFileDto> uploadFiles;

}
