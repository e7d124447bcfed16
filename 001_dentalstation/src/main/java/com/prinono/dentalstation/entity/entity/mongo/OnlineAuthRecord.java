/*
 * Caches one product's online authorization as a raw JSON string.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 在线授权缓存，每个产品一条
 */
@Data
public class OnlineAuthRecord {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String product;
    private String json;
}
