/*
 * Body of a point-deduction call for one product and quantity.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 扣点
 */
@Data
public class DeductionReq {
    // 产品ID，AI冠为 12
    private String productId;
    // 扣除数量
    private Integer quantity;

    /**
     * Returns a new request on each call, with quantity stored as given.
     */
    public static DeductionReq buildAiCrownDeductionReq(int quantity) {
        DeductionReq req = new DeductionReq();
        req.setProductId("12");
        req.setQuantity(quantity);
        return req;
    }
}
