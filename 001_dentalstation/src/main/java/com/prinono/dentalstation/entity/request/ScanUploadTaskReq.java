/*
 * Scan upload task request that adds scanner, scan item and jaw codes, host and key strings, four
 * BigDecimal lists and the file list to BaseUploadTaskReq.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.upload.ScanUploadFileDto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * callSuper = true makes equals and hashCode also compare inherited base fields.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class ScanUploadTaskReq extends BaseUploadTaskReq {

    /**
     * 扫描仪类型
     */
    private Integer scannerType;

    /**
     * 扫描项
     */
    private Integer scanItem;
    /**
     * 上下牙
     */
    private Integer jawType;

    private String hostId;

    private String hw;

    private String encryptionKey;

    /**
     * No list length is checked here.
     */
    private List<BigDecimal> occDir;
    private List<BigDecimal> occCenter;
    private List<BigDecimal> buccalDir;
    private List<BigDecimal> labialDir;

    private List<ScanUploadFileDto> uploadFiles;

}
