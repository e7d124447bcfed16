/*
 * Holds one dental CNC machine's record as a MongoDB document, with the id field marked as the
 * document key under the AUTO id type. The record combines fixed identity (name, model, serial,
 * sysId, IP) with live state the machine reports: online and run status codes, door and cleaner
 * flags, pressure, silo positions for tools, and running-time totals in minutes.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class Equipment {

    /**
     * id
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    /**
     * 设备名称
     */
    private String name;

    /**
     * 是否铣刀头
     */
    private Integer milling;

    /**
     * 设备类型:1-钻，2-铣
     */
    private Integer drillType;

    /**
     * 刀直径 0.60mm 0.90mm
     */
    private BigDecimal drillRadius;

    /**
     * 查询的设备编号 每台设备编号不一样
     */
    private Integer sysId;

    /**
     * 型号代码
     */
    private String model;

    /**
     * 机器类型 Dental
     */
    private String machineType;

    /**
     * 型号
     */
    private String subModel;

    /**
     * 序列号
     */
    private String serial;

    /**
     * 主轴值 0:低速   1:高速
     */
    private Integer spindleValue;

    /**
     * 夹具类型
     */
    private Integer jigType;

    /**
     * 在线状态: 0 离线 1 在线
     */
    private Integer onlineStatus;

    /**
     * 运行状态:0:待机 1:运行  2:急停  3:告警  4:完成  5 等待 6 暂停  7 转动上料 8 转动下料 9 刀位更新 10 校准  11 离开上下料  12 校准进来后  13 维修
     */
    private Integer runStatus;

    /**
     * 存料门 1开0关
     */
    private Integer saveDoor;

    /**
     * 清洁器 1开0关
     */
    private Integer cleaner;

    /**
     * 压力   bar正常
     */
    private Integer pressure;

    /**
     * 垃圾仓 1开0关
     */
    private Integer binDoor;

    /**
     * 运行时间-总计  分钟
     */
    private Integer runTimeTotal;

    /**
     * 加工时间-总计 分钟
     */
    private Integer processTimeTotal;

    /**
     * 是否默认 0否 1是
     */
    private Boolean isDefault;

    /**
     * 识别标记
     */
    private String cncMark;

    /**
     * 是否校准 0 不需要 1 需要
     */
    private Integer isCalibration;

    /**
     * 是否加液 无加液工位时为空 true需要 false不需要 每次暂停运行不会立即查询也不会发消息
     */
    private Boolean isRefueling;

    /**
     * 是否自动换头  true 是 false 否
     */
    private Boolean autoChange;

    /**
     * 方便cnc查询校准完 校准刀在哪个仓
     */
    private Integer calibrationSilo;

    /**
     * 方便cnc查询 刀在哪个仓
     */
    private Integer millingSilo;

    /**
     * cnc程序版本号
     */
    private String cncVersion;

    /**
     * 设备状态 0 未连接  1 连接 2 正在备料 3准备完成
     */
    private Integer equipmentStatus;

    /**
     * 策略配置 id
     */
    private Integer strategyMachineConfigId;

    /**
     * cnc的 ip
     */
    private String cncIp;

    /**
     * 创建时间
     */
    private Long gmtCreate;

    /**
     * 是否删除
     */
    private Boolean isDelete;


}
