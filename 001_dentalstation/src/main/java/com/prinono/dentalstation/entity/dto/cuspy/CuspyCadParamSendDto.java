package com.prinono.dentalstation.entity.dto.cuspy;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 设计参数实体
 **/
@Data
public class CuspyCadParamSendDto {

    /**
     * 设计方案名称
     */
    private String designParamName;

    /**
     * CAD类型
     */
    private Integer designSoftware;

    /**
     * 牙体形态
     */
    private String toothShape;

    /**
     * 前牙
     */
    private BigDecimal frontTooth;

    /**
     * 后牙
     */
    private BigDecimal backTooth;

    /**
     * 对颌切削间隙
     */
    private BigDecimal occluCutting;

    /**
     * 邻牙切削间隙
     */
    private BigDecimal adjacentToothCutting;

    /**
     * 桥体切削
     */
    private BigDecimal ponticCutting;

    /**
     * 设计样式
     */
    private String designLike;

    /**
     * 设计样式详情
     */
    private List<CuspyCadParamDetailSendDto> expatriateCadParamDetailReqs;

}
