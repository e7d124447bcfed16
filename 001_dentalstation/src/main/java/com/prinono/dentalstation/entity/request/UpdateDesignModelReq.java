/*
 * Holds a cache key plus a model's height, length, width, edge area, perimeter and hole flag for a
 * design-model update.
 */
package com.prinono.dentalstation.entity.request;

import java.math.BigDecimal;

import lombok.Data;

/**
 * BigDecimal and Boolean wrapper fields stay null when a value is not sent.
 */
@Data
public class UpdateDesignModelReq {
    /**
     * room:缓存key
     */
    private String cacheUuid;
    /**
     * room:模型高度
     */
    private BigDecimal cadModelHeight;
    /**
     * room:模型长度
     */
    private BigDecimal cadModelLength;
    /**
     * room:模型宽度
     */
    private BigDecimal cadModelWidth;
    /**
     * room:模型边沿面积
     */
    private BigDecimal originalArea;
    /**
     * room:模型周长
     */
    private BigDecimal originalPerimeter;
    /**
     * room:模型是否含洞
     */
    private Boolean hasHole;
}
