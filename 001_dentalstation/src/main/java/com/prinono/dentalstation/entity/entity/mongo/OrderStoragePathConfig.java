/*
 * Mongo-mapped record describing where orders are saved, split by jewelry versus regular orders
 * and by whether a revision exists.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.util.List;

import lombok.Data;

@Data
public class OrderStoragePathConfig {
    /**
     * Integer key left to the library's AUTO id strategy.
     */
    @ID(type = IdTypeEnum.AUTO)
    private Integer id;

    /**
     * 是否是首饰单
     * true 首饰单
     * false 普通单
     */
    private Boolean isJewelry;

    /**
     * 保存路径
     */
    private String orderWorkspace;

    /**
     * 参与次序字段
     */
    private List<String> fields;

    /**
     * 是否有修单
     */
    private Boolean isUpdate;
}
