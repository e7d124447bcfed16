/*
 * Holds one auto-CAM order record as a plain data carrier. It groups identifiers, machining
 * parameters such as height and scale, dummy and auto-milling flags, a status code and related
 * model ids. It also carries three lists of error records typed by the Mongo entity classes.
 */
package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.CamAutoErrorCollet;
import com.prinono.dentalstation.entity.entity.mongo.CamAutoErrorModel;
import com.prinono.dentalstation.entity.entity.mongo.CamAutoErrorNc;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field. The Boolean
 * flags are boxed, so they may be null, and their accessors are getDummy and
 * getAutoMillingConfirm, not is-prefixed.
 */
@Data
public class OrderAutoCamDto {

    private String id;
    private String orderId;
    private String camId;
    /** cam 类型 */
    private Integer type;
    /** 高度 */
    private BigDecimal height;
    /** 放大倍数 */
    private String enlargeScale;
    /** 材料名称 */
    private String materialName;
    /** 个人系列 */
    private String userMaterialName;
    /** 颜色 */
    private String colorName;
    /** 批次 */
    private String batch;
    /** nc文件的id */
    private String ncFileId;
    /** nc文件的名称 */
    private String ncFileName;
    /** 铣床名称 */
    private String equipmentName;
    /** 是否创建dummy*/
    private Boolean dummy;
    /** dummy后是否自动铣削*/
    private Boolean autoMillingConfirm;
    /** 0 cam生成完成 1 dummy已完成生成 2 自动铣石已完成铣削 */
    private Integer status;
    /** cam级联modelId id*/
    private List<String> modelIds;
    /** cam级联删除失败modelId id */
    private List<String> deleteFailModelList;
    /** 牙位/收集钛是双端收集钛才有 */
    private String tooth;
    /** 图片 */
    private String image;
    /** 打印源文件 */
    private String printImage;
    /** 下单文件 */
    private String camOrderFile;
    /** 创建时间 */
    private Long gmtCreate;
    /** 生成完成时间 */
    private Long completeTime;
    /** 下单人 */
    private String staffId;
    /** 0不显示按钮 1显示按钮 */
    private Integer button;

    /**
     * These error lists start as null, since nothing here initialises them.
     */
    private List<CamAutoErrorCollet> camAutoErrorColletList;

    private List<CamAutoErrorModel> camAutoErrorModelList;

    private List<CamAutoErrorNc> camAutoErrorNcList;
}
