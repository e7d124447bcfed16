/*
 * Stores the single CAM tool priority setting as one Boolean flag.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * CAM工具刀具优先级配置，只有一条
 */
@Data
public class CamToolConfig {

    @ID(type = IdTypeEnum.AUTO)
    private String id;

    /**
     * This is null when it has never been set, so read it with Boolean.TRUE.equals.
     */
    private Boolean camTool4;
}
