/*
 * Split download response that pairs a new scan file id and its file DTOs with the last
 * bisection's id, file list and temp file.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.LocalFileDto;

import java.util.List;

import lombok.Data;

@Data
public class AppboxStartMESplitDownloadRes {
    private String newScanFileId;
    private List<LocalFileDto> newScanFiles;

    // 最后一次二分返回的 scanFileId
    private String lastScanFileId;
    // 最后一次二分返回的 scanFiles
    private List<LocalFileDto> lastScanFiles;
    // 最后一次二分返回的 tempFile
    private LocalFileDto lastTempFile;
}
