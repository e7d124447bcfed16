/*
 * Holds a CAM upload payload made of one folder entry and a list of file entries, with Lombok
 * generating the accessors.
 */
package com.prinono.dentalstation.entity.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.prinono.dentalstation.entity.dto.upload.CamBaseFileDto;
import com.prinono.dentalstation.entity.dto.upload.CamFolderDto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * CAM 上传文件DTO
 */
@Data
public class CamUploadFileDto implements Serializable {

    /**
     * Left out of JSON output when null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private CamFolderDto folder;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<CamBaseFileDto> files;


}
