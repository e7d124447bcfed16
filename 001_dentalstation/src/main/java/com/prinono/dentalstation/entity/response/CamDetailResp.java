/*
 * Carries the details of one CAM record as a response object: identity, equipment and material,
 * machining parameters, color and lot data, images, timestamps, machine slot data, and lists of NC
 * files, models and jigs. Lombok's @Data generates the accessors, equals, hashCode and toString,
 * so the class holds no logic of its own.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.dto.CamDetailModelDto;
import com.prinono.dentalstation.entity.dto.CamJigDto;
import com.prinono.dentalstation.entity.dto.NcFileDto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * Because the Boolean fields are wrappers, Lombok keeps the is prefix in accessor names, for
 * example getIsCadCam and setIsReSelect, and equality compares every field, including the three
 * lists.
 */
@Data
public class CamDetailResp {

    // 基础信息
    private String id;
    private String specification;
    private String camName;
    private Integer type;

    // 设备材料信息
    private String equipmentName;
    private String materialName;
    private String userMaterialName;
    private String brand;
    private String category;

    // 加工参数
    private BigDecimal height;
    /**
     * Held as a String, unlike the BigDecimal per-axis scales below, so this class never compares
     * or combines it with them.
     */
    private String enlargeScale;
    private BigDecimal printOffsetExpand;

    // 颜色 lot 面积信息
    private String colorName;
    private String batch;
    private String lotNumber;
    private String area;
    private Integer usableBlanks;

    // 图片信息
    private String image;
    private String printImage;

    // 时间信息
    private Long gmtCreate;
    private Long gmtModified;

    // 机台信息
    private Integer silo;
    private Integer toothNum;

    // 文件和模型信息
    private List<NcFileDto> ncFileDtos;
    private List<CamDetailModelDto> modelDtos;
    private List<CamJigDto> camJigDtos;

    // 标记信息
    private Boolean isCadCam;
    private Boolean dummy;
    /**
     * The only field with an initializer: a new instance reports false here, while every other
     * field starts as null.
     */
    private Boolean isReSelect = false;
    private Integer camStatus;
    private Boolean isExhausted;

    private String strategyMachineName;
    private String strategyMachineType;
    private String jigName;


    /**
     * 夹头id
     */
    private Integer colletId;

    /**
     * 是否等比缩放
     */
    private Boolean isUniformScaling;
    /**
     * X轴放大比例
     */
    private BigDecimal enlargeScaleX;
    /**
     * Y轴放大比例
     */
    private BigDecimal enlargeScaleY;
    /**
     * Z轴放大比例
     */
    private BigDecimal enlargeScaleZ;

}
