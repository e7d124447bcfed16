/*
 * Holds only an auto-assigned id and no other data.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

@Data
public class MongoTestEntity {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
}
