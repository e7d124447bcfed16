package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.upload.MEUploadFileDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 创建上传任务请求实体类，继承自BaseUploadTaskReq，包含了创建上传任务时必要的信息，
 * 如设计标识、上传文件列表、员工ID以及扫描文件ID等。
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class MEUploadTaskReq extends BaseUploadTaskReq {

    /**
     * 设计标识
     */
    private Integer forDesign;

    /**
     * 上传文件列表，具体类型为MEUploadFileDto。
     */
    private List<MEUploadFileDto> uploadFiles;

    /**
     * 员工的ID，用于标识创建上传任务的人员。
     */
    private String staffId;

    /**
     * 扫描文件的ID，用于关联上传任务与特定的扫描数据文件。
     */
    private String scanFileId;

}
