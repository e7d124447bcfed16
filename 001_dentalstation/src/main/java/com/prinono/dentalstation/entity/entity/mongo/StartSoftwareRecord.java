/*
 * Mongo-mapped log entry recording that a staff member launched a piece of software for an order,
 * with its type and value.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 启动软件记录
 */
@Data
public class StartSoftwareRecord {
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    private String orderId;

    private String staffId;

    /**
     * 软件类型
     */
    private String softwareType;

    /**
     * 软件值
     */
    private String softwareValue;

    /**
     * Creation time kept as a numeric Long timestamp.
     */
    private Long gmtCreate;
}
