/*
 * Lombok data object holding one boxed orthoJaw value, which is null when unset.
 */
package com.prinono.dentalstation.entity.dto;

import lombok.Data;

@Data
public class OrthoOrderDto {
    /**
     *正颌方式
     */
    private Integer orthoJaw;
}
