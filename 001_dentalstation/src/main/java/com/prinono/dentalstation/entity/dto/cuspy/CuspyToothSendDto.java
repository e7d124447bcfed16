/*
 * Holds one tooth entry for sending, a subset of the received tooth fields that keeps the tooth
 * number, style type ID and repair type but carries color, material, finish and brand by name
 * only, with no IDs.
 */
package com.prinono.dentalstation.entity.dto.cuspy;

import lombok.Data;

@Data
public class CuspyToothSendDto {

    /**
     *  "tooth": "45",
     */
    private String tooth;

    /**
     * "styleTypeId": 1,
     */
    private Integer styleTypeId;


    /**
     *     "repairType": 0,
     */
    private Integer repairType;

    /**
     *     "colorName": "VITA A3",
     */
    private String colorName;

    /**
     *     "materialTypeName": "氧化锆",
     */
    private String materialTypeName;

    /**
     *     "finishMaterialName": "E.max",
     */
    private String finishMaterialName;

    /**
     *     "brandName": "string",
     */
    private String brandName;

    /**
     *     "brandModelName": "string",
     */
    private String brandModelName;
}
