/*
 * Holds one AI crown job record stored through a MongoDB library, linking a local and a cloud case
 * id to the jaw scans and margin line paths in OSS, a collision result path in MinIO, the AI
 * parameters, and status, failure, timestamp and delete flag fields.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;
import com.prinono.dentalstation.entity.dto.AiCrownParameterDto;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field.
 */
@Data
public class AiCrownOrder {

    /**
     * This is the document key with the AUTO id type, so the mongo library generates its value.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;
    /**
     * 本地症例id
     */
    private String localOrderId;
    /**
     * 云端症例id
     */
    private Long cloudOrderId;
    /**
     * 上颌scan的oss文件路径
     */
    private String upperJawOssPath;
    /**
     * 下颌scan的oss文件路径
     */
    private String lowerJawOssPath;
    /**
     * 边缘线的oss文件路径
     */
    private String marginLineOssPath;
    /**
     * 碰撞结果的minio文件路径
     */
    private String collisionMinioPath;
    /**
     * ai参数
     */
    private AiCrownParameterDto parameter;
    /**
     * 状态码
     */
    private Integer statusCode;
    /**
     * 失败码
     */
    private Integer failureCode;
    /**
     * 创建时间
     */
    private Long gmtCreate;
    /**
     * 更新时间
     */
    private Long gmtModified;
    /**
     * 是否删除
     */
    private Boolean isDelete;
}
