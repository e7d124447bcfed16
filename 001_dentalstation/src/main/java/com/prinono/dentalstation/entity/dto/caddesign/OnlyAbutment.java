/*
 * Base CAD record extended with an abutment style and implant info; equality includes inherited
 * fields.
 */
package com.prinono.dentalstation.entity.dto.caddesign;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class OnlyAbutment extends CADBaseEntity implements Serializable {
    private OnlyAbutmentStyleEntity onlyAbutmentStyleEntity;

    private ImplantInfo implantInfo;

}
