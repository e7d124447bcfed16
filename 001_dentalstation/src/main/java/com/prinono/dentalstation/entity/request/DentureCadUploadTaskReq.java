/*
 * Upload task for denture CAD files that adds order, machine, mill method, workspace, file groups
 * and storage path configs to BaseUploadTaskReq. Because of callSuper = true, equals and hashCode
 * also compare the inherited fields.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 义齿cad文件上传任务
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DentureCadUploadTaskReq extends BaseUploadTaskReq{

    private String orderId;
    private Integer machineId;
    private Integer millMethod;
    private String workspace;
    private List<DentureCadUploadFileDto> uploadFiles;
    private List<OrderStoragePathConfig> list;
}
