/*
 * Plain data record of per-tooth style, repair, color, material and implant fields stored in
 * MongoDB; Lombok @Data generates its getters, setters, equals, hashCode and toString.
 */
package com.prinono.dentalstation.entity.entity.mongo.cuspy;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

@Data
public class CuspyStyleUnit {
    /**
     * The AUTO id type lets the mapping library generate this id instead of the caller.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String cuspyOrderId;
    private String tooth;
    private Integer styleType;
    private Integer repairType;
    private String colorName;
    private String materialName;
    private String userMaterialId;
    private String userMaterialName;
    private String userMaterialNameTrans;
    private String enlargeScale;
    private String plantBrandName;
    private String plantModelName;
    private Integer belongType;
    private String modelId;
}
