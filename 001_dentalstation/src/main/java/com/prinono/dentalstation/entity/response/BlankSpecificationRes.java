/*
 * Pairs one user material ID with stock levels keyed by specification.
 */
package com.prinono.dentalstation.entity.response;

import java.util.Map;

import lombok.Data;

@Data
public class BlankSpecificationRes {

    /**
     * 用户材料列表Id主键
     */
    private String userMaterialId;

    /**
     * key：规格，Value：库存
     */
    private Map<String, Integer> map;
}
