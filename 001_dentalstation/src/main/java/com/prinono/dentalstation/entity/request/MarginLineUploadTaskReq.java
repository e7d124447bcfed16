package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.upload.MarginLineUploadFileDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 边缘线上传任务请求实体类，继承自BaseUploadTaskReq，封装创建边缘线上传任务时所需的信息，
 * 包括上传文件列表等。
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MarginLineUploadTaskReq extends BaseUploadTaskReq {

    /**
     * 上传文件列表，包含了边缘线上传任务中所有文件的详细信息，具体类型为MarginLineUploadFileDto。
     */
    private List<MarginLineUploadFileDto> uploadFiles;

}
