package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.util.List;

import lombok.Data;

/**
 * 扫描表
 */
@Data
public class OrderScanner {

    /**
     * 主键id
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    /**
     * 订单号
     */
    private String orderId;

    /**
     * 扫描类型 1左 2右 3全
     */
    private Integer scanType;

    /**
     * 口扫设备的序列号
     */
    private Integer source;

    /**
     * 口扫设备的端口号
     * 1:"10001"
     * 2:"10002"
     * 3:"10003"
     * 4:"10006"
     * 5:"1410600"
     * 6:"14106"
     * 7:"10006",
     * 8:"1410600",
     * 9:"14106"
     */
    private Integer portscan;

    /**
     * 上颌扫描 1是 0 否
     */
    private Integer denture;

    /**
     * 下颌扫描 1是 0 否
     */
    private Integer dentalArch;

    /**
     * 对颌咬合扫描 1是 0 否
     */
    private Integer jaw;

    /**
     * 邻牙扫描 1是 0 否
     */
    private Integer adjacentTeeth;

    /**
     * 牙板扫描 1是 0 否
     */
    private Integer plate;

    /**
     * 扫描桩台 1是 0 否
     */
    private Integer scanDowelBody;

    /**
     * 蜡底扫描 包括：基牙扫描和蜡底扫描。1是 0 否
     */
    private Integer scanWaxBottom;

    /**
     * 珠宝侧面扫描 1是 0 否
     */
    private Integer jewelrySideScan;

    /**
     * 预备体桩（前道扫描）
     */
    private Integer scanDowel;

    /**
     * 印模上/下颌
     */
    private String archPart;

    /**
     * 印模/模型上下颌（上、下、双颌）
     */
    private String impressionModelArch;

    /**
     * 正畸对位关系（无、后牙、前牙）
     */
    private String orthoOpposite;

    /**
     * 预备体类型（种植-base桩、种植-美学桩、渗透桩、贵金属桩、铸造桩、氧化锆个性桩、
     * 单独氧化锆桩、树脂桩）
     */
    private String preoperativeType;

    /**
     * 预备体底部（凹形、蜡型）
     */
    private String preoperativeBottom;

    /**
     * 基础-修复印模-就位扫描 -预备体所在（上、下）
     */
    private String situObject;

    /**
     * 扫描开始（开始、继续）
     */
    private String scannerStart;

    /**
     * 口扫型号
     */
    private String scannerModel;

    /**
     * 外部扫描上传状态 -1 0 成功 1 失败
     */
    private Integer uploadStatus;

    /**
     * 上传是否来自PC端 0-否 1-是
     */
    private Integer uploadSource;

    /**
     * 扫描缓存目录
     */
    private String scanCachePath;

    /**
     * 上传毫秒时间
     */
    private Long gmtUpload;

    /**
     * 外部扫描文件路径
     */
    private String exoScanFile;

    /**
     * 文件大小
     */
    private Long exoScanFileSize;

    /**
     * 版本号
     */
    private Integer version;

    /**
     * 对应预扫瞄记录（scannerId）
     */
    private String preScanHostId;

    /**
     * 扫描项目（整体、单颌、修复印模、预扫、珠宝、
     * 药膜扫描、咬合扫描、邻牙、左右邻牙、左右咬合）
     */
    private Integer scanItem;

    /**
     * 是否对颌  1整体 0单颌
     */
    private Boolean isContraJaw;

    /**
     * 是否已预扫
     */
    private Boolean hasPreScanned;

    /**
     * 预扫描项目
     */
    private List<String> preScanItem;

}
