/*
 * Tracks one order's CAD design state as a Mongo document: flags whose change requires a redesign,
 * the design method, the AI process status, progress and error, the reset marker and the last
 * designer. Lombok @Data supplies accessors, equals and toString.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 保存AUTO设计并保存后，会将配置的AI流程信息创建到表中，AI消息回调后产生更新操作
 */
@Data
public class OrderCad {
    /**
     * Uses the same AUTO id rule as OrderAutoCam, so the mongo library generates the id on insert.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String orderId;

    /**
     * 是否已经下载内扫信息变更，变更后需要重新设计
     */
    private Integer scanSourceFlag;

    /**
     * 是否images下载发生变更，变更后需要重新设计
     */
    private Integer orderInfoFlag;

    /**
     * 导入咬合架型号ID，变更(AUTO->EXO）后需要重新设计
     */
    private String exoArticulator;


    /**
     * 上一次设计人员ID，供AICAD保存后判断是否外部人员重新设计使用。
     */
    private String lastDesignStaffId;


    /**
     * cad设计方式，1=>手动,2=>AICAD,3=>导入,8=>删除,9=>重新设计
     */
    private Integer cadType;


    /**
     * AI流程操作状态,空|0=未执行过AI设计,1=启动,2=设计中,3=确认下单,4=流程锁定
     */
    private Integer aiCadStatus;


    /**
     * AI流程当前状态
     */
    private Integer aiCadProgressStatus;

    /**
     * AI技工切割错误类型
     */
    private Integer aiCadErrStatus;

    /**
     * 生产不是最新cad文件
     */
    private Integer orderResetStatus;

    /**
     * A Long creation time, stored in the same form as gmtCreate on OrderAutoCam.
     */
    private Long gmtCreate;

}
