/*
 * Stores a strategy pavilion file with its storage path, md5, import flag, delete flag and
 * creation time. It is tied to its owner only by table name, key name and key value, so one
 * collection can hold files for many tables.
 */
package com.prinono.dentalstation.entity.entity.mongo.strategy;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 策略馆文件，通过 tableName/tablePk/tablePkValue 关联所属记录
 */
@Data
public class StrategyPavilionFile {
    @ID(type = IdTypeEnum.AUTO)
    private Integer id;

    /**
     * StrategyPavilionFileTypeEnum 的 code
     */
    private Integer type;

    private String tableName;

    private String tablePk;

    /**
     * Only Integer key values fit here, so an owning table must use an integer key.
     */
    private Integer tablePkValue;

    private String fileName;

    private String minioPath;

    private String md5;

    /**
     * 是否本地导入
     */
    private Boolean isImport;

    private Boolean isDelete;

    private Long gmtCreate;
}
