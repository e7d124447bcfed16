/*
 * Flat data holder for one model record, with Lombok @Data generating accessors, equals, hashCode
 * and toString over every field. Heights, area and perimeter use BigDecimal, so they keep exact
 * decimal values.
 */
package com.prinono.dentalstation.entity.response;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class CamDigitalModelCloudResp {

    private Integer id;

    private String name;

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

    /**
     * Kept as text rather than a number, so any parsing is left to the caller.
     */
    private String enlargeScale;


    private String cadModelScreenshots;

    /**
     * 排版结果中的用到的应用的牙位数
     */
    private String tooth;

    /**
     * 模式类型
     */
    private Integer styleType;

    /**
     * Text field that sits beside the Integer styleType; nothing in this class links the two.
     */
    private String camStyleType;

    private String materialName;
    private String userMaterialId;
    private String userMaterialName;
    private String colorName;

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
}
