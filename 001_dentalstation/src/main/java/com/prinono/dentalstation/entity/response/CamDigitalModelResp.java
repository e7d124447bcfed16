/*
 * Flat row for one model waiting for CAM layout, carrying order, tooth, size, material and layout
 * history; OrderCamModelResp groups such rows under a material.
 */
package com.prinono.dentalstation.entity.response;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 待排版的数字模型，由 OrderModel 复制
 */
@Data
public class CamDigitalModelResp {

    private String id;

    private String name;

    /**
     * Factory order number, the same value CheckLabOrderNumReq checks for duplicates.
     */
    private String labOrderNum;

    /**
     * 模型原始路径
     */
    private String path;

    /**
     * 客户名称
     */
    private String customerName;

    /**
     * 盒号
     */
    private String boxNum;

    /**
     * 牙齿号
     */
    private Integer toothNum;

    /**
     * 加工高度
     */
    private BigDecimal cadModelHeight;

    /**
     * 推荐高度
     */
    private BigDecimal recommendHeight;

    private String enlargeScale;

    private String cadModelScreenshots;

    /**
     * 牙位
     */
    private String tooth;

    /**
     * 模式类型
     */
    private Integer styleType;

    private String camStyleType;

    /**
     * materialName, brand and category match the lookup fields of GetUserMaterialIdReq, and
     * shapeType below is the fourth.
     */
    private String materialName;
    private String userMaterialId;
    private String userMaterialName;
    private String brand;
    private String category;
    private String colorName;

    /**
     * 用户材料的形状类型
     */
    private Integer shapeType;

    /**
     * 是否重做建模 0：否 1：是
     */
    private Integer redoModel;

    private Integer camStatus;

    private Long gmtCreate;

    //模型表面积mm²
    private BigDecimal originalArea;

    //模型周长mm
    private BigDecimal originalPerimeter;

    private String md5;

    /**
     * 已排版的cam id
     */
    private List<String> camIds;

    /**
     * 已排版次数
     */
    private Integer count;
}
