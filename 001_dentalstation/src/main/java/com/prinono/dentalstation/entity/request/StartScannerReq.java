/*
 * Holds the parameters sent to start the scanner: the work order id, integer flags for each scan
 * kind, string descriptors of the case, the scan style for each tooth position, the workspace,
 * registry entries, start type and version, and storage path configs. Lombok @Data generates the
 * getters, setters, equals, hashCode and toString; the class has no defaults or validation, so any
 * field may be null.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.prinono.dentalstation.entity.dto.ScanStyleUnitDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;

import java.util.List;

import lombok.Data;

/**
 *
 * 扫描器启动传的参数
 *
 */
@Data
public class StartScannerReq {
    /**
     * 工单id
     */
    private String orderId;
    /**
     * 扫描处方来源
     */
    private Integer source;
    /**
     * 端口扫描
     */
    private Integer portscan;
    /**
     * 义齿扫描
     */
    private Integer denture;
    /**
     * 牙弓扫描
     */
    private Integer dentalArch;
    /**
     * 颁片扫描
     */
    private Integer jaw;
    /**
     * 端口扫描
     */
    private Integer portOrtho;
    /**
     * 颁片扫描
     */
    private Integer jawOrtho;

    /**
     * 邻牙扫描
     */
    private Integer adjacentTeeth;

    /**
     * 颌板扫描
     */
    private Integer plate;

    /**
     * 扫描基牙蜡型
     */
    private Integer scanDowelBody;

    /**
     * 扫描蜡底
     */
    private Integer scanWaxBottom;

    /**
     * 镶孔首饰正面扫描
     */
    private Integer jewelrySideScan;

    /**
     * 扫描基牙
     */
    private Integer scanDowel;

    /**
     * 修复部位
     */
    private String archPart;
    /**
     * 印模/ 模型牙弓
     */
    private String impressionModelArch;
    /**
     * 正畸/对颌
     */
    private String orthoOpposite;
    /**
     * 术前/个数
     */
    private String preoperativeType;
    /**
     * 术前/桥底
     */
    private String preoperativeBottom;
    /**
     * 情景类型
     */
    private String situObject;

    /**
     * 对应扫描牙位的样式
     */
    private List<ScanStyleUnitDto> mapList;
    /**
     * 工作空间
     */
    private String workspace;

    /**
     * Registry entries passed with the start request; nothing here sets a default, so the list may
     * be null or empty.
     */
    private List<RegistryDto> registryList;

    /**
     * 启动方式
     */
    private Integer startType;

    /**
     * 扫描器启动版本
     */
    private String startVersion;

    /**
     * Notation type as a free string; no set of allowed values is enforced here.
     */
    private String notationType;

    /**
     * Storage path configs for the order; Lombok names the accessors getList and setList after
     * this generic field name.
     */
    private List<OrderStoragePathConfig> list;

}
