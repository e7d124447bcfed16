/*
 * Response pairing copied-model entries with local-file entries; Lombok @Data supplies getters,
 * setters, equals, hashCode and toString for both lists.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.SaveModelForNewCamDto;

import java.util.List;

import lombok.Data;

@Data
public class SaveModelForNewCamRes {

    /**
     * 直接复制的模型，md5值计算完成后直接返回路径和文件名
     */
    private List<SaveModelForNewCamDto> copyPaths;

    /**
     * 本地文件转换后，需要在复制后删除的文件夹
     */
    private List<LocalFileDto> localFileDtoList;
}
