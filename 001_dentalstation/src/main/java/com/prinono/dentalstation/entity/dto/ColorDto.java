/*
 * Lombok @Data generates accessors, equals, hashCode and toString for a color record made of
 * per-zone color entries.
 */
package com.prinono.dentalstation.entity.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class ColorDto {

    private Long id;

    /**
     * The capitalised field name still yields getName and setName.
     */
    private String Name;

    private List<ColorsDto> colors;
    @Data
    public static class ColorsDto{
        private Integer zone;

        private String startColorRgb;

        private String endColorRgb;

        private Boolean isGradualChange;

        private BigDecimal percentage;

    }
}
