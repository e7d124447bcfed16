/*
 * Upload task request that adds an output type and a list of CAD files to the fields inherited
 * from BaseUploadTaskReq.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.upload.CadUploadFileDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CadUploadTaskReq extends BaseUploadTaskReq{

    /**
     * 文件输出类型
     */
    private Integer outputType;

    /**
     * 上传的文件列表
     */
    private List<CadUploadFileDto> uploadFiles;
}
