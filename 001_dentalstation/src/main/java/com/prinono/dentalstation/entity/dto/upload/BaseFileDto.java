package com.prinono.dentalstation.entity.dto.upload;

import java.io.Serializable;

import lombok.Data;

/**
 * 上传文件夹子项
 */
@Data
public class BaseFileDto implements Serializable {
    /** 文件名 */
    private String fileName;
    /** 文件路径 */
    private String filePath;
}
