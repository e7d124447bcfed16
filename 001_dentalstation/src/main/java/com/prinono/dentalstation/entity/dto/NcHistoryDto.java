/*
 * Holds one NC history entry, an NC id and name plus an optional list of collet ids whose orders
 * must accompany it; Lombok generates the accessors and the no-argument constructor.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * NC 历史记录
 */
@Data
@NoArgsConstructor
public class NcHistoryDto {

    /**
     * ncId
     */
    private String ncId;

    /**
     * ncName
     */
    private String ncName;

    /**
     * 备用F夹对应的订单也需要带上
     */
    private List<Integer> jigColletIdList;

    /**
     * Leaves jigColletIdList null rather than empty.
     */
    public NcHistoryDto(String ncId, String ncName) {
        this.ncId = ncId;
        this.ncName = ncName;
    }

    public NcHistoryDto(String ncId, String ncName, List<Integer> jigColletIdList) {
        this.ncId = ncId;
        this.ncName = ncName;
        this.jigColletIdList = jigColletIdList;
    }
}
