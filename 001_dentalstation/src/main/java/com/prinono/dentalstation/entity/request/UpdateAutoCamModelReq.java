/*
 * Request body naming a model by id, with original area and perimeter as BigDecimal values.
 */
package com.prinono.dentalstation.entity.request;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class UpdateAutoCamModelReq {
    private String id;

    /**
     * 原始面积
     */
    private BigDecimal originalArea;

    /**
     * 原始周长
     */
    private BigDecimal originalPerimeter;
}
