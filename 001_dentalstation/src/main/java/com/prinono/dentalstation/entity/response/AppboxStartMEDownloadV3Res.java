/*
 * Same fields as AppboxStartMEDownloadRes, except that scanFile is a list of file DTOs instead of
 * one.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.LocalFileDto;

import java.util.List;

import lombok.Data;

@Data
public class AppboxStartMEDownloadV3Res {
    private List<LocalFileDto> scanFile;
    private LocalFileDto tempFile;
    private Boolean isTempFileValid;
    private String scanSourceId;
}
