/*
 * Maps one material-category document in MongoDB (name, screening type, usable flag); Lombok's
 * @Data supplies its accessors, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * @description 材料分类
 */
@Data
public class MaterialClass {

    /**
     * String key marked as the document id with the AUTO strategy.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    private Integer sysId;

    /**
     * 材料名称
     */
    private String material;

    /**
     * 材料筛选类型（馆模型用）
     */
    private Integer shapeType;

    /**
     * 是否可用
     */
    private Boolean usable;
}
