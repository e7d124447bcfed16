/*
 * Stores a customer's name, whether it is the default customer, and when it was created.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 客户
 */
@Data
public class Customer {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String customerName;
    /**
     * 是否默认客户
     */
    private Boolean isDefault;
    private Long gmtCreate;
}
