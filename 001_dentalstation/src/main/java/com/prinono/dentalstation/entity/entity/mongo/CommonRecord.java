/*
 * Stores a generic key and value string. The type code separates different kinds of records that
 * may share the same key.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 通用键值记录，按 key 和 type 区分
 */
@Data
public class CommonRecord {

    /**
     * Long, since records are removed by a Long id (UpdentalService.deleteRejectPhrase).
     */
    @ID(type = IdTypeEnum.AUTO)
    private Long id;
    private String key;
    private String value;
    /**
     * CommonRecordType 的 code
     */
    private Integer type;
}
