/*
 * Stores a server id string under an auto-assigned record id.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 服务端动态配置（旧版本保存服务ID的地方）
 */
@Data
public class ServerDynamicConfig {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String serverId;
}
