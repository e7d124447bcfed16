/*
 * Carries the detail of one automatic CAM layout for an order back to the caller: identifiers,
 * technician, status, material and scaling settings, equipment and suggested machine, the laid-out
 * models, the collet, model and NC error records, and the NC files. It is a plain data holder with
 * no logic of its own, so whoever builds it must fill every field, including any that are meant to
 * match each other. The nested file type describes each NC file in the result.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.NoRoundSpecificationDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamModelDto;
import com.prinono.dentalstation.entity.entity.mongo.CamAutoErrorCollet;
import com.prinono.dentalstation.entity.entity.mongo.CamAutoErrorModel;
import com.prinono.dentalstation.entity.entity.mongo.CamAutoErrorNc;

import java.util.List;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode, toString and a no-argument constructor from
 * the fields. Every Boolean field except isUseOldModel therefore starts as null, while
 * isUseOldModel starts as FALSE because of its initializer.
 */
@Data
public class OrderAutoCamDetailResp {

    /**
     * 自动排版明细ID
     */
    private String id;

    /**
     * 订单ID
     */
    private String orderId;

    /**
     * 自动CAM批次ID
     */
    private String autoCamBatchId;

    /**
     * 文件ID
     */
    private String camId;

    /**
     * Holds a single NC file ID, kept apart from the ncFileIds list and from the ids inside
     * ncFileDtoList. No code here ties these three together, so whoever fills them must keep them
     * consistent.
     */
    private String ncFileId;

    /**
     * NC文件ID列表
     */
    private List<String> ncFileIds;

    /**
     * 技师ID
     */
    private String staffId;

    /**
     * 按钮选择
     */
    private Integer button;


    /**
     * 排版状态
     */
    private Integer status;


    /**
     * 图片（自动分组看板）
     */
    private String image;

    /**
     * 打印图片（自动分组看板）
     */
    private String printImage;

    /**
     * etp创建时间
     */
    private Long gmtCreate;

    /**
     * etp完成时间
     */
    private Long completeTime;

    /**
     * 材料名称
     */
    private String materialName;

    /**
     * 用户材料名称
     */
    private String userMaterialName;


    /**
     * 品牌名称
     */
    private String brand;

    /**
     * 品类型号
     */
    private String category;

    /**
     * 放大系数
     */
    private String enlargeScale;

    /**
     * 是否统一放大
     */
    private Boolean isUniformScaling;

    /**
     * 放大系数X
     */
    private String enlargeScaleX;

    /**
     * 放大系数Y
     */
    private String enlargeScaleY;

    /**
     *放大系数Z
     */
    private String enlargeScaleZ;

    /**
     * 颜色
     */
    private String colorName;

    /**
     * 材料批号
     */
    private String batch;

    /**
     * 龙板编号
     */
    private String lotNumber;

    /**
     * 材料制品类型
     */
    private Integer type;

    /**
     * 规格
     */
    private String specification;

    /**
     * 全部规格
     */
    private List<String> specifications;

    /**
     *设备名称
     */
    private String equipmentName;

    /**
     *设备ID
     */
    private String equipmentId;

    /**
     * 筒仓号
     */
    private Integer silo;

    /**
     * 建议加工机ID
     */
    private Integer strategyMachineId;

    /**
     * 建议加工机名称
     */
    private String strategyMachineName;

    /**
     * 建议加工机系列类型
     */
    private String strategyMachineType;

    /**
     * Jig名称（工装名称）
     */
    private String jigName;

    /**
     * 是否製作哑巴
     */
    private Boolean dummy;

    /**
     * 自动铣削是否确认
     */
    private Boolean autoMillingConfirm;

    /**
     *  是否能使用老数据
     */
    private Boolean isUseOldModel = Boolean.FALSE;

    /**
     * 排版对象（打印+铣削模型）
     */
    private List<AutoCamModelDto> autoCamModels;

    /**
     * 夹头异常模型数据
     */
    private List<CamAutoErrorCollet> camAutoErrorColletList;

    /**
     * 模型异常模型数据
     */
    private List<CamAutoErrorModel> camAutoErrorModelList;

    /**
     * nc文件异常模型数据
     */
    private List<CamAutoErrorNc> camAutoErrorNcList;

    /**
     * nc文件
     */
    private List<NcFileDto> ncFileDtoList;

    /**
     *  不规范的规格
     */
    private List<NoRoundSpecificationDto> noRoundSpecifications;

    /**
     * Declared static, so it can be created without an outer response. Its own Lombok accessors
     * let callers fill each NC file entry with its id, name, print image and list of model ids.
     */
    @Data
    public static class NcFileDto{
        /**
         * nc文件ID
         */
        private String id;

        /**
         * nc名字
         */
        private String name;

        /**
         * NC打印图片
         */
        private String printImage;

        /**
         *   nc模型数据
         */
        private List<String> modelIdList;


    }



}
