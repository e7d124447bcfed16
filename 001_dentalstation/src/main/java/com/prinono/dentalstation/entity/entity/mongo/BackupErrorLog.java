/*
 * Stores one failed order backup: which order, the error text and when it happened.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 订单备份失败记录
 */
@Data
public class BackupErrorLog {

    @ID(type = IdTypeEnum.AUTO)
    private String id;

    /**
     * 订单Id
     */
    private String orderId;

    /**
     * 异常信息
     */
    private String errorMsg;

    /**
     * 创建时间
     */
    private Long gmtCreate;

}
