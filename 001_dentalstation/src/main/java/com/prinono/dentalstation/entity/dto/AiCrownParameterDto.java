/*
 * Groups AI parameter sets for crowns, inlays and veneers, all of the same type.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class AiCrownParameterDto {
    /**
     * 冠AI参数
     */
    private AICrownGenerateParameterDto crown;

    /**
     * 嵌体AI参数
     */
    private AICrownGenerateParameterDto inlay;

    /**
     * 贴面参数
     */
    private AICrownGenerateParameterDto veneer;
}
