/*
 * Finished material in the cloud CAM format, linked to a system material and a parent and ordered
 * by sort.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

/**
 * 成品材料（cam云端格式）
 */
@Data
public class SysFinishMaterial {

    private Integer id;

    private String name;

    private Boolean isColor;

    private Boolean isDelete;

    private Integer sysMaterialId;

    private String materialName;

    private Integer sort;

    private Integer parentId;
}
