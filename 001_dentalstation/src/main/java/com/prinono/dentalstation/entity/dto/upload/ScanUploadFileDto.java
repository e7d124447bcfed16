package com.prinono.dentalstation.entity.dto.upload;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Data;

/**
 * 扫描上传文件参数
 *
 */
@Data
public class ScanUploadFileDto implements Serializable {
    /** 子文件夹*/
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private BaseFolderDto folder;
}
