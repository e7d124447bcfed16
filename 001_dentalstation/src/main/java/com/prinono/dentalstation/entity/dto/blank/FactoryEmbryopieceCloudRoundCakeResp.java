/*
 * Round-cake view of SysEmbryopiece, mapped by Jackson, that adds diameter, thickness, step
 * settings, uniform or per-axis X, Y and Z scale and hardness, plus color, multicolor summary and
 * summary file name.
 */
package com.prinono.dentalstation.entity.dto.blank;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.prinono.dentalstation.entity.dto.ColorDto;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Jackson leaves the listed audit and raw JSON properties out of reading and writing, and equals
 * and hashCode compare only the fields declared here. The Object-typed fields accept numbers,
 * strings or booleans as they are given.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@JsonIgnoreProperties({"createUserId","modifiedUserId","gmtCreate","gmtModified","isDelete", "configJson","colorschemeJson"})
public class FactoryEmbryopieceCloudRoundCakeResp extends SysEmbryopiece {
    /**
     * 直径
     */
    private Object diameter;
    /**
     * 厚度
     */
    private Object thickness;
    /**
     * 台阶启用状态
     */
    private Object hasSteps;
    /**
     * 台阶分类
     */
    private Object stepType;

    /**
     * 等比例放大
     */
    private Object enlargeScale;
    /**
     * 是否等比缩放
     */
    private Object isUniformScaling;
    /**
     * X轴放大
     */
    private Object enlargeScaleX;
    /**
     * Y轴放大
     */
    private Object enlargeScaleY;
    /**
     * Z轴放大
     */
    private Object enlargeScaleZ;
    /**
     * 硬度
     */
    private Object hardness;

    /**
     * 多色
     */
    private ColorschemeSummary colorschemeSummary;

    /**
     * 颜色
     */
    private ColorDto color;
    /**
     * 摘要文件名称
     */
    private String summaryName;

}
