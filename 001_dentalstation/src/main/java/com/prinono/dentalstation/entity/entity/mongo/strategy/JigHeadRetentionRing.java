/*
 * Stores a retention ring on a jig head, keyed by machine and jig, with the head's sort number and
 * its id in the cloud.
 */
package com.prinono.dentalstation.entity.entity.mongo.strategy;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 夹头固位环
 */
@Data
public class JigHeadRetentionRing {
    @ID(type = IdTypeEnum.AUTO)
    private Integer id;

    private Integer machineId;

    private Integer jigId;

    /**
     * 夹头序号
     */
    private Integer sort;

    /**
     * 云端id
     */
    private Integer cloudId;
}
