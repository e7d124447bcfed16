/*
 * Request body carrying filter criteria for a list of models headed to CAM: model number, enter
 * and delivery time ranges held as Long values, value lists for height, material, user material
 * and color, and redo, type, customer and box fields.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

@Data
public class ToCamPageReq {
    /**
     * 模型号
     */
    private String labOrderNum;

    /**
     * 进站开始时间
     */
    private Long startEnterTime;

    /**
     * 进站结束时间
     */
    private Long endEnterTime;

    /**
     * 交付开始时间
     */
    private Long startDeliverTime;

    /**
     * 交付结束时间
     */
    private Long endDeliverTime;

    /**
     * 单冠高度
     */
    private List<String> cadModelHeights;

    /**
     * 材料
     */
    private List<String> materialNames;
    /**
     * User material names and ids, listed apart from materialNames.
     */
    private List<String> userMaterialNames;
    private List<String> userMaterialIds;

    /**
     * 对色
     */
    private List<String> colorNames;

    /**
     * 重做模型
     */
    private Integer redoModel;

    /**
     * 制作类型枚举
     */
    private Boolean camType;

    /**
     * 口腔名称
     */
    private String customerName;

    /**
     * 箱号
     */
    private String boxNum;
}
