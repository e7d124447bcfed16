/*
 * Holds one CAM order as a MongoDB document. The class has no logic of its own, and Lombok's @Data
 * supplies its getters, setters, equals, hashCode and toString. A standard order is described by
 * its size and material fields. A set userMaterialId turns it into a custom order, described by
 * the user material fields instead. Callers fill in the status flags, timestamps and linked ids.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;
import com.prinono.dentalstation.entity.dto.ColorDto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * <p>
 * cam订单表实体类
 * </p>
 */
@Data
public class OrderCam {

    @ID(type = IdTypeEnum.AUTO)
    private String id;

    /**
     * cam订单名称
     */
    private String camName;

    /**
     * cam订单规格：外键规格id
     */
    private String specification;


    /**
     * cam订单来源，0本地，1线上
     */
    private Integer type;

    /**
     * 供应商
     */
    private String provideCompanyName = "up3d";

    /**
     * 标准Cam详情
     */
    private BigDecimal height;
    /**
     * Unlike height and printOffsetExpand, diam and enlargeScale are stored as text, so callers
     * must parse them before doing arithmetic.
     */
    private String diam;
    private String enlargeScale;
    private BigDecimal printOffsetExpand;

    /**
     * 标准cam材料（仅作为cam订单业务使用，和自定义材料无关）
     */
    private String materialName; // 材料

    /**
     * 自定义材料id，有则是定制cam
     */
    private String userMaterialId;
    private String userMaterialName; // 自定义材料名称
    private String brand; // 品牌
    private String category; // 类型
    private String configJson; // 配置内容

    private String colorName; // 名称
    private ColorDto color; // 色阶字段
    @Deprecated
    private String colorschemeJson; // 多余的字段

    private String batch; // 批次
    private String area; // 区域

    private Integer camStatus; // 页面缓存字段，只用于数据回显

    private String image; // 标准cam订单图片
    private String printImage; // 定制化打印图片
    private String camOrderFile; // 标准cam文件
    private String localPath; // 定制化cam图片地址
    private String cacheUuid; // 页面缓存字段

    private String equipmentId; // 链接到设备表
    private String equipmentName; // 设备名称

    private Integer strategyMachineId; // 外键嵌套查询
    private Integer jigId;    // 外键嵌套查询
    private Integer silo;

    /**
     * 排序用创建时间
     */
    private Long gmtCreateSort;
    private Long gmtCreate;
    private Long gmtModified;

    /**
     * 操作用户（创建人）
     */
    private String staffName; // 姓名
    private String staffId;  // 创建人id

    /**
     * Boxed Boolean flags here and below start as null rather than false, so a record that never
     * set a flag reads as null.
     */
    private Boolean isDelete; // 逻辑删除
    private Boolean isExhausted;
    private Boolean dummy;
    private Boolean ncShow;
    private Boolean isCadCam;
    /**
     * 加工次数
     */
    private String labNums;
    private Boolean isAutoCamVirtually;
    private Boolean isAutoCam; // 是否自动内加工
    private String orderId; // 订单id

    private Boolean fineTuning; // 手动调整
    private Boolean millingConfirm; // 内加工对比确认
    private Boolean isObsolete; // 是否过期
    private String autoCamBatchId; // 内加工作业单ID
    private Boolean isSync; // 是否同步成功
    private Integer oldOrderId;
    private String oldOrderLocalPath; // 重排cam历史订单地址
    private Integer usableBlanks; // 套用次数

    private Boolean completelyDelete; // 物理删除

    /**
     * 自定义材料规格id
     */
    private String userMaterialSpecificationId;

    /**
     * Like the other Integer ids, wavySheetId stays null until it is set, rather than defaulting
     * to zero as a primitive would.
     */
    private Integer wavySheetId;
    // 自动一键匹配盘信息
    private Boolean autoFindDisk;

}
