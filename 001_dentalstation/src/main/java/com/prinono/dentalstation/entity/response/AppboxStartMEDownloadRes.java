/*
 * Download response with scan and temp file DTOs, a temp file validity flag and a source id.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.LocalFileDto;

import lombok.Data;

@Data
public class AppboxStartMEDownloadRes {
    private LocalFileDto scanFile;
    private LocalFileDto tempFile;
    /**
     * Boxed Boolean, so it stays null until set.
     */
    private Boolean isTempFileValid;
    private String scanSourceId;
}
