/*
 * Holds the parameters for starting a CAM job on a work order. These include the order and model
 * ids, workspace, local data path and data disk, registry entries, startup type, and the web
 * address to request. It also carries option flags such as auto-CAM, reuse of generated models,
 * fine-tuning, milling confirmation and forced lock start.
 */
package com.prinono.dentalstation.entity.request;

import com.prinono.dentalstation.entity.dto.RegistryDto;

import java.util.List;

import lombok.Data;

@Data
public class StartCamReq {

    /**
     * 工单id
     */
    private String id;

    /**
     * 模型id集合
     */
    private List<String> fileModelIds;

    /**
     * 工作区
     */
    private String workspace;

    /**
     * 注册表数据
     */
    private List<RegistryDto> registrList;

    /**
     * 启动类型
     */
    private Integer startupType;

    /**
     * 本地数据路径
     */
    private String localPath;

    /**
     * 保存ip
     */
    private String ip;

    /**
     * 请求web连接地址
     */
    private String requestWebAddress;

    /**
     * 数据盘盘符
     */
    private String localDisks;

    /**
     * 是否开启自动cam
     */
    private Boolean isStartAutoCam = Boolean.FALSE;

    /**
     * 是否按模型开启自动cam
     */
    private Boolean isStartAutoCamByModel = Boolean.FALSE;

    /**
     * 是否套用已生成的模型
     */
    private Boolean isUseOldModel = Boolean.FALSE;

    /**
     * 自动cam单id
     */
    private String orderAutoCamId;

    /**
     * 废单
     */
    private Boolean isObsolete = Boolean.FALSE;

    /**
     * 微调
     */
    private Boolean fineTuning = Boolean.FALSE;

    /**
     * 铣削工艺确认
     */
    private Boolean millingConfirm = Boolean.FALSE;

    /**
     * 自动cam重做
     */
    private UpdateCamReq updateCamReq;

    /**
     * 是否强制锁定开始
     */
    private Boolean isLockStart = Boolean.FALSE;

    /**
     * 语言
     */
    private String language;

    /**
     * 启动人员id
     */
    private String staffId;

    /**
     * 波形片路径
     */
    private String wavySheetPath;

}
