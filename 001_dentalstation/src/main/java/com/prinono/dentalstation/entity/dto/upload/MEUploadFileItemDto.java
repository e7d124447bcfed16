package com.prinono.dentalstation.entity.dto.upload;

import lombok.Data;

@Data
public class MEUploadFileItemDto {
    private String fileName;
    private String filePath;
    /** 2 为分割模型 */
    private Integer modelType;
    /** 扫描类型，-1 表示无 */
    private Integer scanType;
}
