/*
 * Sets whether the material class with this id is usable.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

/**
 * 更新材料分类是否可用
 */
@Data
public class UpdateMaterialClassUsableReq {
    private String id;

    private Boolean usable;
}
