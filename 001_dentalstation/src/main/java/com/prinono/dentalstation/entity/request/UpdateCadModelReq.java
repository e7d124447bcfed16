/*
 * Request body that names a CAD model by id and carries its style type, material, CAM style, user
 * material, color, brand, category and machining process fields.
 */
package com.prinono.dentalstation.entity.request;

import lombok.Data;

@Data
public class UpdateCadModelReq {

    /**
     * cad模型id
     */
    private String id;

    /**
     * 修复模型样式
     */
    private Integer styleType;

    /**
     * 材料名
     */
    private String materialName;

    /**
     * 制作类型
     */
    private String camStyleType;

    /**
     * 用户材料id
     */
    private String userMaterialId;

    /**
     * 用户材料名称
     */
    private String userMaterialName;

    /**
     * 对色色号
     */
    private String colorName;

    /**
     * 品牌
     */
    private String brand;

    /**
     * 模型开模类型
     */
    private String category;

    /**
     * 机加工工艺
     */
    private String machiningProcess;



}
