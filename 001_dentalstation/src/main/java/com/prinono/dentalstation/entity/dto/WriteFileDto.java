package com.prinono.dentalstation.entity.dto;

import lombok.Data;

/**
 * 客户端需写入的文件
 */
@Data
public class WriteFileDto {
    /** 文件路径 */
    private String filePath;
    /** 写入内容 */
    private Object data;
    /** 写入方式 FileMethodEnum.code */
    private String method;
}
