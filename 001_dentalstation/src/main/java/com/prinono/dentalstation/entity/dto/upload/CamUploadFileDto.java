package com.prinono.dentalstation.entity.dto.upload;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * @Description: 上传文件参数类
 */
@Data
public class CamUploadFileDto implements Serializable {
    /** 文件夹信息 */
    private CamFolderDto folder;
    /** 文件列表 */
    private List<CamBaseFileDto> files;
}
