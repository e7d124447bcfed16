/*
 * Holds ids and attributes for one model operation; wrapper types let any field stay null when
 * unset.
 */
package com.prinono.dentalstation.entity.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class ModelDto {

    private Long  modelId;// 指示当前操作的模型id



    private Integer  colletId;

    private Long embryopieceId; // 胚体id


    private Long desginUnitUuid; //  设计单元id


    private Long specificationId; //  规格id

    private Long sysFinishMaterialId; //  成品材料id

    private String colorName; //  颜色

    /**
     * BigDecimal keeps the volume as an exact decimal, unlike double.
     */
    private BigDecimal volume;// 体积
}
