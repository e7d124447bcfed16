/*
 * Queue entry that places a CAM job on an equipment silo, with a status and a sort value for
 * ordering.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * cam排产的排产队列
 */
@Data
public class CamQueue {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String camId;
    private String equipmentId;
    // 仓位号
    private Integer siloCode;
    // 排产队列状态
    private Integer camQueueStatus;
    // 排序
    private Integer sort;
}
