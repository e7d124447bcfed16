/*
 * Stores a menu entry's code, visibility and sort order, and the product type codes it applies to.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import java.util.List;

import lombok.Data;

/**
 * 菜单
 */
@Data
public class Menu {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String code;
    private Boolean isShow;
    private Integer sort;
    /**
     * 产品类型
     */
    private List<Integer> productTypeCode;
}
