/*
 * Holds what is written into the file that starts the scanner: the command, the client and server,
 * the order, patient and staff, and a long list of scan options. Almost every option is a plain
 * String, including ones that read as flags such as hasOpposite or isPlanting. So this type puts
 * no limit on their values, and the writer and the reader of the file must agree on the text.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;

/**
 * 扫描仪启动文件内容
 */
@Data
public class StartScanInfoDto {
    private String command;
    private String requestType;
    private String client;
    private String server;
    private String orderId;
    private String orderNum;
    private String patientName;
    private String staffId;
    private String businessType;
    private String appPath;
    private String startVersion;
    private String projectDir;
    private String encryptionKey;
    private String sourceType;
    private String dentureType;
    private String hasOpposite;
    private String notationType;
    private String scanAdjacent;
    private String multiDieTray;
    private String dentalArch;
    private String scanWaxBottom;
    private String jewelrySideScan;
    private String scanDowel;
    private String scanDowelBody;
    private String archPart;
    private String impressionModelArch;
    private String orthoOpposite;
    private String preoperativeType;
    private String preoperativeBottom;
    private String situObject;
    private String mainArch;
    private String modelType;
    private String orderType;
    private String isPlanting;
    /**
     * preScanItem, toothList and bridgelist stay null unless they are set, so check them before
     * iterating.
     */
    private List<String> preScanItem;
    private String hasPreScaned;
    private List<StartScanToothDto> toothList;
    private List<String> bridgelist;
}
