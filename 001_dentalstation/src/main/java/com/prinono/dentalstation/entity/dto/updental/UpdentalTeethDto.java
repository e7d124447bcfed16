/*
 * Describes one tooth's material, color and style type.
 */
package com.prinono.dentalstation.entity.dto.updental;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

@Data
public class UpdentalTeethDto {
    private String tooth;
    /**
     * Fastjson reads this from the JSON key "material" but never writes it out.
     */
    @JSONField(name = "material",serialize = false)
    private String materialName;
    private String colorName;
    private Integer styleType;
}
