package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 订单材料请求实体类，包含了订单材料的基本信息，
 * 如订单ID、外形类型、材料名称以及品牌等，
 * 用于在订单处理过程中传递订单材料相关的数据。
 */
@Data
public class OrderMaterialReq {

    /**
     * 订单ID，用于唯一标识一个订单。
     */
    private String orderId;

    /**
     * 外形类型，用于描述订单对应产品的外形类型的整数标识。
     */
    private Integer shapeType;

    /**
     * 材料名称，用于指定订单所需材料的名称。
     */
    private String materialName;

    /**
     * 品牌，表示订单所使用材料的品牌相关信息。
     */
    private String brand;

}
