/*
 * Carries the fields shared by crown and coping products in a CAD design payload, with Lombok
 * @Data generating accessors, equals, hashCode and toString. Under fastjson, cadMaterial is
 * written and read under the key material, while shoulder alone also has a Jackson name, so
 * Jackson keeps the Java property names for the other fields.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 基础牙产品

 */
@Data
public class CADBaseEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 牙号
     */
    private String tooth;
    /**
     * 设计单元uuid
     */
    @JSONField(name = "desginUnitUuid")
    private String desginUnitUuid;
    /**
     * 材料
     */
    @JSONField(name = "material")
    private CadMaterialEntity cadMaterial;
    /**
     * 调用设备
     */
    @JSONField(name = "equipment")
    private CadEquipmentEntity equipment;

    /**
     * 肩台
     */
    @JSONField(name = "shoulder")
    @JsonProperty("shoulder")
    private ShoulderEntity shoulder;

    /**
     * 文件名称
     */
    private String filename;

    /**
     * 插入方向
     */
    private List<BigDecimal> insertDirection;

    public CADBaseEntity(){

    }

    /**
     * Parameter order differs from field order: unitId goes to desginUnitUuid and toothNum to
     * tooth, while insertDirection is not set and stays null.
     */
    public CADBaseEntity(CadMaterialEntity materialEntity, CadEquipmentEntity equipment, String unitId, String filename, String toothNum, ShoulderEntity shoulderEntity) {
        this.cadMaterial = materialEntity;
        this.equipment = equipment;
        this.desginUnitUuid = unitId;
        this.filename = filename;
        this.tooth = toothNum;
        this.shoulder = shoulderEntity;
    }

}
