/*
 * Repair download response that keeps the order's original scan file next to the results of the
 * last bisection.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.LocalFileDto;

import java.util.List;

import lombok.Data;

@Data
public class AppboxStartMERepairDownloadRes {
    // 该订单原始的 scanFileId
    private String originScanFileId;
    /**
     * File DTO matching originScanFileId above.
     */
    private LocalFileDto originScanFile;

    // 最后一次二分返回的 scanFileId
    private String lastScanFileId;
    // 最后一次二分返回的 scanFiles
    private List<LocalFileDto> lastScanFiles;
    // 最后一次二分返回的 tempFile
    private LocalFileDto lastTempFile;
}
