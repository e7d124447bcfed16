/*
 * Holds the single record for this machine's hotspot: its name and whether clients may connect.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 本机热点信息，只有一条
 */
@Data
public class HotSpot {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String name;
    /**
     * 是否允许客户端连接
     */
    private Boolean isConnectable;
}
