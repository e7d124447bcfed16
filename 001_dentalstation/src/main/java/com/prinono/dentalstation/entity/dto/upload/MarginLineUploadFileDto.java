package com.prinono.dentalstation.entity.dto.upload;

import java.util.List;

import lombok.Data;

/**
 * 边缘线上传文件
 *
 */
@Data
public class MarginLineUploadFileDto {
    /** 上传文件列表*/
    private List<MarginLineBaseFileDto> files;
}
