/*
 * Carries the details of one model for CAM processing: order, customer and box, tooth data, style
 * and cutting attributes, colour, height, progress, status, case path and thumbnail, with no
 * behaviour of its own.
 */
package com.prinono.dentalstation.entity.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString over all fields; every field is a
 * wrapper or reference type, so any of them may be null.
 */
@Data
public class CamDetailModelDto {

    /**
     * 模型主键id
     */
    private String id;

    /**
     * 模型名称
     */
    private String name;

    /**
     * 加工订单号
     */
    private String labOrderNum;

    /**
     * 客户名称
     */
    private String customerName;

    /**
     * 盒号
     */
    private String boxNum;

    /**
     * 牙位
     */
    private String tooth;

    /**
     * 牙齿数量
     */
    private Integer toothNum;

    /**
     * 造型方式
     */
    private Integer styleType;

    /**
     * 切削属性
     */
    private String camStyleType;

    /**
     * 牙齿颜色名称
     */
    private String colorName;

    /**
     * 添加时间
     */
    private Long gmtCreate;

    /**
     * 最大高度
     */
    private BigDecimal cadModelHeight;

    /**
     * 处理进度
     */
    private Integer sort;

    /**
     * 修改时间(时间戳)
     */
    private Long ncGmtModified;

    /**
     * 案例地址
     */
    private String path;

    /**
     * 模型缩略图地址
     */
    private String cadModelScreenshots;

    /**
     * CAM状态
     */
    private Integer camStatus;
}
