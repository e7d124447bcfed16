/*
 * Links an order to the url of one of its files, tagged with a FileType code.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 订单文件路径
 */
@Data
public class OrderFile {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String orderId;
    /**
     * 文件类型，见 FileType
     */
    private Integer fileType;
    private String url;
}
