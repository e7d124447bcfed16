/*
 * Exists only to hand out a new Long id each time a record is saved.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * NC批次号，每次保存一条，取自增id
 */
@Data
public class NcBatchId {

    @ID(type = IdTypeEnum.AUTO)
    private Long id;
}
