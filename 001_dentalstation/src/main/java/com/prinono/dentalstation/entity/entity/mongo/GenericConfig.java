/*
 * Holds the one general settings record, which has a single flag for whether order numbers are
 * generated automatically.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 通用配置，只有一条
 */
@Data
public class GenericConfig {

    @ID(type = IdTypeEnum.AUTO)
    private String id;

    /**
     * 是否自动生成订单号
     */
    private Boolean isAutoOrderNumber;
}
