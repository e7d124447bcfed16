/*
 * Response shape for a porcelain-cube blank. It adds size, center-hole, hardness, scaling and
 * per-axis expansion values, a color scheme summary and a color to the inherited SysEmbryopiece
 * data, and Jackson skips the seven listed properties when reading or writing it.
 */
package com.prinono.dentalstation.entity.dto.blank;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.prinono.dentalstation.entity.dto.ColorDto;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;

import lombok.Data;

/**
 * Lombok generates the accessors; the generated equals and hashCode compare only the fields
 * declared here, not inherited ones.
 */
@Data
@JsonIgnoreProperties({"createUserId","modifiedUserId","gmtCreate","gmtModified","isDelete","configJson","colorschemeJson"})
public class FactoryEmbryopiecePorcelainCubeResp extends SysEmbryopiece {
    //长
    private Object lngth;
    //宽
    private Object width;
    //厚
    private Object thickness;
    //是否有中心孔
    private Object isCenterHole;
    //中心孔位置
    private Object holePosition;
    //膨胀系数
    private Object enlargeScale;
    //孔直径
    private Object holeDiameter;
    //硬度
    private Object hardness;
    //是否等比例缩放
    private Object isUniformScaling;
    //X轴膨胀率
    private Object enlargeScaleX;
    //y轴膨胀率
    private Object enlargeScaleY;
    //z轴膨胀率
    private Object enlargeScaleZ;
    //关联配色方案
    private ColorschemeSummary colorschemeSummary;
    //配色
    private ColorDto color;

    private String summaryName;
}
