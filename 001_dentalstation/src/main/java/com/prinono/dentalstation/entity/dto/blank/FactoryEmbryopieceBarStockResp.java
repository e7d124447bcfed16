/*
 * Bar-stock view of SysEmbryopiece, mapped by Jackson, that adds length, outer and hole diameters,
 * thickness and scale, plus color, multicolor summary and summary file name.
 */
package com.prinono.dentalstation.entity.dto.blank;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.prinono.dentalstation.entity.dto.ColorDto;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Jackson skips the listed audit and raw JSON properties when reading and writing, and equals and
 * hashCode ignore inherited fields. The dimension fields are typed Object, so any JSON value type
 * fits them.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@JsonIgnoreProperties({"createUserId","modifiedUserId","gmtCreate","gmtModified","isDelete", "configJson","colorschemeJson"})
public class FactoryEmbryopieceBarStockResp extends SysEmbryopiece {

    /**
     * 长度
     */
    private Object lngth;
    /**
     * 外径
     */
    private Object diameter;
    /**
     * 孔径
     */
    private Object holeDiameter;
    /**
     * 厚度
     */
    private Object thickness;

    /**
     * 等比缩放
     */
    private Object enlargeScale;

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
