/*
 * Extends StyleUnit with a material class id; the generated equals and hashCode also call
 * StyleUnit's own.
 */
package com.prinono.dentalstation.entity.dto;

import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class MaterialStyleUnitDto extends StyleUnit {

   private String materialClassId;//当前设计修复方式对应的材料分类的id

}
