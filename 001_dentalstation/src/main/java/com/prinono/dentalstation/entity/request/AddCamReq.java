/*
 * Request body for adding a CAM job, gathering material, device, silo, file ids, order and batch
 * ids, layout name and flow flags; Lombok @Data generates getters, setters, equals, hashCode and
 * toString. A single specification and a specification list sit side by side, the list holding the
 * files of one blank batch. Initializers make dummy default to true and isSync to false, while
 * isCadCam, isAutoCam, isAutoCamVirtually and autoFindDisk stay null until set, so callers must
 * handle null.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

/**
 * @Description: 添加CAM入参类
 */
@Data
public class AddCamReq {


    /**
     * 放大比例
     */
    private String enlargeScale;

    /**
     * 规格参数,单独的文件执行 单独的key，value
     */
    private AddCamSysEmbryopieceReq specification;

    /**
     * 规格参数列表, 同批料块的文件集合
     */
    private List<AddCamSysEmbryopieceReq> specifications;

    /**
     * 材料名称
     */
    private String materialName;


    /**
     * 用户所选材料ID
     */
    private String userMaterialId;

    /**
     * 用户所选材料名称
     */
    private String userMaterialName;


    /**
     * 设备名称
     */
    private String equipmentName;

    /**
     * 料仓
     */
    private Integer silo;

    /**
     * 文件Id
     */
    private List<String> fileModelIds;

    /**
     * 不合格文件
     */
    private List<String> improperModelIds;

    /**
     * 是否为空跑
     */
    private Boolean dummy = true;

    /**
     * 指定设备ID进行分配
     */
    private String equipmentId;

    /**
     * 是否是cadcam流程
     */
    private Boolean isCadCam;

    /**
     * 是否是虚拟策略流程
     */
    private Boolean isAutoCamVirtually;

    /**
     * 是否是策略流程
     */
    private Boolean isAutoCam;

    /**
     * 订单Id
     */
    private String orderId;

    /**
     * 自动CAM批次ID
     */
    private String autoCamBatchId;

    /**
     * 料块ID
     */
    private String blankId;

    private String staffName;

    /**
     * 是否同步法
     */
    private Boolean isSync=false;

    /**
     * 排版的名字（用户设置）
     */
    private String camName;

    /**
     * 波纹片ID
     */
    private Integer wavySheetId;

    /**
     * 是否自动分配料仓
     */
    private Boolean autoFindDisk;
}
