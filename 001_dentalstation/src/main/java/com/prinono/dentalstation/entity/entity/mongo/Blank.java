/*
 * Describes one blank record stored in MongoDB, with no logic of its own. Its fields cover where
 * the blank sits (device, silo, jig, collet, wavy sheet), which material and color it is, its
 * geometry, scaling settings, and usage and deletion state. Sizes and area are BigDecimal, so
 * decimal values are kept exactly. The per-axis and overall enlargement scales are held as text,
 * so any arithmetic on them must parse them first. The @ID annotation marks id as the document key
 * with the AUTO id type.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, id included.
 * Every field is a wrapper type, so a value that was never set reads as null rather than 0 or
 * false.
 */
@Data
public class Blank {

    /**
     * MongoDB ID字段
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;
    /**
     * 所属设备 ID(camId)
     */
    private String camId;
    /**
     * 策略机台ID
     */
    private Integer strategyMachineId;
    /**
     * 料仓ID
     */
    private Integer silo;
    /**
     * 夹具ID
     */
    private Integer jigId;
    /**
     * 筒夹ID
     */
    private Integer colletId;
    /**
     * 图片
     */
    private String image;
    /**
     * 设备ID
     */
    private String equipmentId;
    /**
     * 原材料型号ID
     */
    private String userMaterialId;
    /**
     * 原材料规格ID
     */
    private String userMaterialSpecificationId;
    /**
     * 颜色ID
     */
    private Long colorId;
    /**
     * 批次号
     */
    private String batch;
    /**
     * 胚料lot号
     */
    private String lotNumber;
    /**
     * 形状类型
     */
    private Integer shapeType;
    /**
     * 原料型号
     */
    private String material;
    /**
     * 原料规格
     */
    private String specification;
    /**
     * 体积
     */
    private BigDecimal volume;
    /**
     * 长
     */
    private BigDecimal length;
    /**
     * 宽
     */
    private BigDecimal width;
    /**
     * 高
     */
    private BigDecimal height;
    /**
     * 直径
     */
    private BigDecimal diameter;
    /**
     * 孔径
     */
    private BigDecimal holeDiameter;
    /**
     * 硬度
     */
    private Integer hardness;
    /**
     * 是否有台阶
     */
    private Boolean hasSteps;
    /**
     * 阶梯形状
     */
    private Integer stepType;
    /**
     * 放大倍数
     */
    private String enlargeScale;
    /**
     * 是否等比缩放
     */
    private Boolean isUniformScaling;
    /**
     * 放大倍数(X轴)
     */
    private String enlargeScaleX;
    /**
     * 放大倍数(Y轴)
     */
    private String enlargeScaleY;
    /**
     * 放大倍数(Z轴)
     */
    private String enlargeScaleZ;
    /**
     * 面积
     */
    private BigDecimal area;
    /**
     * 是否已经耗尽
     */
    private Boolean isExhausted;
    /**
     * 箱柜皱板ID
     */
    private Integer wavySheetId;
    /**
     * 上一次使用的时间
     */
    private Long lastUseTime;
    /**
     * 创建时间
     */
    private Long gmtCreate;
    /**
     * 修改时间
     */
    private Long gmtModified;
    /**
     * 是否删除
     */
    private Boolean isDelete;

}
