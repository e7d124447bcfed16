package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 本地导入上传文件dto
 */
@Data
public class LocalImportUploadFileDto {

    /**
     * 文件名
     */
    private String filename;

    /**
     * 文件本地路径
     */
    private String localPath;

}
