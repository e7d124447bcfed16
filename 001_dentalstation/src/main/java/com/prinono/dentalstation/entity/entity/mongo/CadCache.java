/*
 * Cache document tying a design order and a CAD staff account to a list of StyleUnit designs.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import java.util.List;

import lombok.Data;

@Data
public class CadCache {
    // 缓存文档id
    private String id;

    // 设计订单id
    private String orderId;

    // cad工程师账号id
    private String staffId;

    // 当前时间戳, 单位ns
    @Deprecated
    private Long nanoSeconds;

    // 各个设计
    private List<StyleUnit> styleUnitCacheList;
}
