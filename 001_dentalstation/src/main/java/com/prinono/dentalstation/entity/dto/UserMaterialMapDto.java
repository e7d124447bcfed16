/*
 * Groups user material entries under one material type, as a flat list plus a string-keyed map of
 * lists.
 */
package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class UserMaterialMapDto {

    // 材料类型名称
    private String materialName;

    // 材料类型下标
    private Integer shapeType;

    //材料下的用户库列表
    private List<UserMaterial> userMaterials;

    //材料下的钛合金
    private Map<String, List<UserMaterial>> brandMap;
}
