/*
 * Carries one user material's id, names and scale as plain strings; Lombok generates accessors,
 * equals and toString.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class MaterialDto {

    private String userMaterialId;// 用户材料id

    private String userMaterialName;// 用户材料名字

    private String userMaterialNameTrans;// 英文名

    private String materialName;// 材料名字

    private String enlargeScale;// 放大率

}
