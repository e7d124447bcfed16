/*
 * Summarizes a color scheme as a name plus a list of color items, each with an RGB value, a
 * gradient flag and a weight.
 */
package com.prinono.dentalstation.entity.dto.blank;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * 色系（colorschemeJson）
 */
@Data
public class ColorschemeSummary {
    private String name;
    private List<Item> items;

    @Data
    public static class Item {
        private String colorName;
        private String colorRgb;
        private Boolean isGradualChange;
        private BigDecimal weight;
    }
}
