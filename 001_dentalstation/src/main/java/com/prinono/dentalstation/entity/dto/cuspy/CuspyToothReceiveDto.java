/*
 * Holds one tooth entry as received, pairing each ID with its readable name (style type, color,
 * material type, finish material, brand, brand model), plus the repair type, specification and
 * missing-tooth flag.
 */
package com.prinono.dentalstation.entity.dto.cuspy;

import lombok.Data;

@Data
public class CuspyToothReceiveDto {

    /**
     * Unlike the other fields, styleUnitId has no sample value beside it; being an Integer, it can
     * hold null.
     */
    private Integer styleUnitId;

    /**
     * "sourceId": 1,
     */

    private Integer sourceId;

    /**
     *  "tooth": "45",
     */
    private String tooth;

    /**
     * "styleTypeId": 1,
     */
    private Integer styleTypeId;
    /**
     * "styleTypeName": "单冠全瓷",
     */
    private String styleTypeName;

    /**
     *     "repairType": 0,
     */
    private Integer repairType;

    /**
     *     "colorId": 7,
     */
    private Integer colorId;
    /**
     *     "colorName": "VITA A3",
     */
    private String colorName;

    /**
     *     "materialTypeId": 11,
     *     */
    private Integer materialTypeId;
    /**
     *     "materialTypeName": "氧化锆",
     */
    private String materialTypeName;

    /**
     *     "finishMaterialId": 27,
     */
    private Integer finishMaterialId;
    /**
     *     "finishMaterialName": "E.max",
     */
    private String finishMaterialName;

    /**
     *     "specification": "1.5mm",
     */
    private String specification;

    /**
     *     "brandId": 0,
     */
    private Integer brandId;
    /**
     *     "brandName": "string",
     */
    private String brandName;

    /**
     *     "brandModelId": 0,
     */
    private Integer brandModelId;
    /**
     *     "brandModelName": "string",
     */
    private String brandModelName;
    /**
     *     "missingTeeth": false
     */
    private Boolean missingTeeth;

}
