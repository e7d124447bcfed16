package com.prinono.dentalstation.entity.request;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 模型称重查询请求实体类，用于查询模型称重相关的数据，
 * 包含了重量、重量差异以及统计天数等查询参数。
 */
@Data
public class ModelWeighingFindReq {

    /**
     * 重量，用于指定要查询的模型的重量值。
     */
    private BigDecimal weight;

    /**
     * 重量差异，表示模型重量与目标重量之间的差异值。
     */
    private BigDecimal diff;

    /**
     * 统计天数，用于指定查询模型称重数据的时间范围，即最近的天数。
     */
    private Integer dayCount;

}
