/*
 * Records whether one staff member subscribes to one message topic.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 员工消息订阅
 */
@Data
public class StaffMessageTopic {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String staffId;
    private String topic;
    private Boolean subscribe;
}
