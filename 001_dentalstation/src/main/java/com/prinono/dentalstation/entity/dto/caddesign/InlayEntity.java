/*
 * Inlay design record: the base CAD fields from CADBaseEntity plus an inlay style, with an empty
 * constructor and one that fills every field.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * callSuper = false, so equals and hashCode compare only the style, not inherited fields.
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class InlayEntity extends CADBaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Read and written by fastjson under the key "style".
     */
    @JSONField(name = "style")
    private InlayStyleEntity inlayStyleEntity;

    public InlayEntity() {
    }

    public InlayEntity(CadMaterialEntity materialEntity, CadEquipmentEntity equipment, InlayStyleEntity inlay, String unitId, String toothNum, ShoulderEntity shoulderEntity, String filename) {
        // The super call takes unit id, then filename, then tooth number, unlike this
        // constructor's order.
        super(materialEntity, equipment, unitId, filename, toothNum, shoulderEntity);
        this.inlayStyleEntity = inlay;
    }
}
