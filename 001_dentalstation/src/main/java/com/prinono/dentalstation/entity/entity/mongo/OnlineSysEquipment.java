/*
 * Holds one machine-model record for MongoDB: tool and silo counts, drill settings, supported file
 * types, images stored as Base64 text, vendor and model data, and a delete flag. Unlike
 * MaterialClass, its AUTO id is an Integer.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Lombok's equals and hashCode cover every field, including both Base64 image strings, so
 * comparing or hashing instances processes those strings too.
 */
@Data
public class OnlineSysEquipment {
    /**
     * 主键
     */
    @ID(type = IdTypeEnum.AUTO)
    private Integer id;

    /**
     * 机型
     */
    private String equipmentModel;

    /**
     * 描述
     */
    private String equipmentName;

    /**
     * 铣刀数
     */
    private Integer milling;

    /**
     * 钻刀类型
     */
    private Integer drillType;

    /**
     * 钻刀半径
     */
    private BigDecimal drillRadius;

    /**
     * 支架数
     */
    private Integer jig;

    /**
     * 是否有支架
     */
    private Boolean isJigs;

    /**
     * 支持文件
     */
    private String embTypes;

    /**
     * 是否删除
     */
    private Boolean isDelete;

    /**
     * 该机型对应的默认钻刀策略名称
     */
    private String strategyName;

    /**
     * 机型对应图片Base64字符串
     */
    private String img;

    /**
     * 机型对应图片Base64字符串（本地图片）
     */
    private String localImg;

    /**
     * 控制程序
     */
    private String subModel;

    /**
     * 机床型号
     */
    private String bmModel;

    /**
     * 机器型号
     */
    private String machineType;

    /**
     * 机床厂商
     */
    private String manufacturer;

    /**
     * 加工方式:0 五轴联动,1 四轴联动,2 临时特殊处理
     */
    private Integer cncType;

    /**
     * 刀库数量
     */
    private Integer siloCount;

    /**
     * Has no annotation here, so in a new instance it stays null until it is set.
     */
    private Integer version;
}
