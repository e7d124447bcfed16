/*
 * Tracks one upload: its type and status codes, the cloud path, order and uuid, and the JSON
 * content needed when the callback carrying this record's id arrives.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 上传任务，id 即回调id
 */
@Data
public class UploadTask {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    /**
     * TaskTypeEnum 的 code
     */
    private String taskType;
    private String cloudPath;
    /**
     * 回调时使用的内容（JSON）
     */
    private String taskContent;
    private String orderId;
    private String uuid;
    /**
     * TaskStatusEnum 的 code
     */
    private Integer taskStatus;
    private Long createTime;
}
