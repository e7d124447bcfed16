/*
 * Lombok's @Data response pairing all lab order numbers, held in one string, with a list of local
 * file descriptors.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.LocalFileDto;

import java.util.List;

import lombok.Data;

/**
 * @ClassName ModelExportResp
 */
@Data
public class ModelExportResp {
    private String labOrderNums;
    private List<LocalFileDto> localFileDtos;
}
