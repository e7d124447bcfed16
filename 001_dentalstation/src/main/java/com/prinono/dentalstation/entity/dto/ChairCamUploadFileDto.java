/*
 * Pairs a folder entry with a list of ChairCamBaseFileDto entries for upload, and Lombok @Data
 * supplies getters, setters, equals and hashCode.
 */
package com.prinono.dentalstation.entity.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.prinono.dentalstation.entity.dto.upload.CamFolderDto;
import com.prinono.dentalstation.entity.dto.upload.ChairCamBaseFileDto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Chair CAM 上传文件DTO
 */
@Data
public class ChairCamUploadFileDto implements Serializable {

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private CamFolderDto folder;

    /**
     * Serialized by Jackson only when not null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<ChairCamBaseFileDto> files;


}
