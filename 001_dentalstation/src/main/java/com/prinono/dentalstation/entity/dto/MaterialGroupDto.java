/*
 * Groups user materials under one category, holding them both as a flat list and as a keyed map.
 */
package com.prinono.dentalstation.entity.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

// 材料分组类
@Data
public class MaterialGroupDto {

    private String id;

    // 材料大分类id
    private String material;

    private Integer shapeType;

    private String icon;


    // 材料小分类材料
    private List<SimpleUserMaterialDto> userMaterialList;

    /**
     * Keyed view beside the list; this class does not keep the two in step.
     */
    private Map<String, List<SimpleUserMaterialDto>> userMaterialMap;

}
