/*
 * Describes one model: its collet, material color, design unit uuid, blank id, model id, size and
 * final material ids, and its volume as a BigDecimal.
 */
package com.prinono.dentalstation.entity.dto.upload;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class CamModelDto {
    /** 牙齿所在卡盘 */
    private Integer colletId;

    /** 材料颜色 */
    private String colorName;

    /** 设计单元uuid */
    private String desginUnitUuid;

    /** 胚料id */
    private String embryopieceId;

    /** 模型id */
    private String modelId;

    /** 材料尺寸id */
    private Integer specificationId;

    /** 系统最终加工材料id */
    private Integer sysFinishMaterialId;

    /** 体积 */
    private BigDecimal volume;
}
