package com.prinono.dentalstation.entity.entity.sys;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * For milling, drillType and jig, 0 switches the tool or tray off, while null is a separate unset
 * state. The embTypes getter returns the stored list itself, so changes made by callers alter this
 * object.
 */
@Data
public class AutoCamDefaultEquipment {
    /**
     * 主键
     */
    private Integer id;

    /**
     * 设备code
     */
    private String equipmentModel;

    /**
     * 设备名称
     */
    private String equipmentName;

    /**
     * 铣刀 字段值:1/2/3   0:不开启铣刀  1:3mm(大圆头)  2:2mm(小圆头)  3:0.8mm(尖头圆柱)
     */
    private Integer milling;

    /**
     * 钻头   字段值:1/2/3  0:不开启钻头  1:4mm(钨钢)  2:3mm(钨钢)  3:2.5mm(石墨)
     */
    private Integer drillType;

    /**
     * 钻头半径
     */
    private BigDecimal drillRadius;

    /**
     * 底座   字段值:1/2        1:大号  2:小号  0:不选择托盘
     */
    private Integer jig;

    /**
     * 是否开启夹具
     */
    private Boolean isJigs;

    /**
     * 自定义雕刻拓展类型
     */
    private List<Integer> embTypes;

    /**
     * 是否删除
     */
    private Boolean isDelete;

    /**
     * 铣刀-雕刻策略名字
     */
    private String strategyName;

    private Integer machineConfigId;

    /**
     * 型号图片
     */
    private String img;

    /**
     * 子型号
     */
    private String subModel;

    /**
     * 曝光机型号
     */
    private String bmModel;

    /**
     * 类型 1:烧制机
     */
    private String machineType;

    private String jigName;
}
