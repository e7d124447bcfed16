/*
 * Reduced-coping CAD record adding a style and implant info to the base fields.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class ReduceCopingEntity extends CADBaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Mapped to the JSON key "style", like InlayEntity's style field.
     */
    @JSONField(name = "style")
    private ReduceCopingStyleEntity reduceCopingStyle;

    private ImplantInfo implantInfo;

}
