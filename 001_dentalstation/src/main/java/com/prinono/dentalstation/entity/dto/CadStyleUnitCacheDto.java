/*
 * Holds one order's style type for a given tooth, plus details of a linked material, as plain
 * fields with no logic.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class CadStyleUnitCacheDto {

    /**
     * ID
     */
    private String id;

    /**
     * 订单id
     */
    private String orderId;

    /**
     * 牙位
     */
    private String tooth;

    /**
     * 风格样式
     */
    private Integer styleType;

    /**
     * <p>方案关联的个人材料Id</p>
     * <p>方案关联的个人材料名称</p>
     * <p>品牌</p>
     * <p>分类</p>
     * <p>材料名称</p>
     * <p>放大比例</p>
     * <p>材料颜色</p>
     */
    private String userMaterialId;
    /**
     * Each field from here down to colorName matches, in order, one line of the Javadoc list
     * above.
     */
    private String userMaterialName;
    private String brand;
    private String category;
    private String materialName;
    private String enlargeScale;
    private String colorName;
}
