/*
 * Holds one jig head's sort position, its X/Y/Z offsets and jigHead values as BigDecimal, plus
 * retention ring ids.
 */
package com.prinono.dentalstation.entity.dto.strategy;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class JigHeadDto {
    private Integer sort;
    private BigDecimal offsetX;
    private BigDecimal offsetY;
    private BigDecimal offsetZ;
    private BigDecimal jigHeadX;
    private BigDecimal jigHeadZ;
    private BigDecimal jigHeadY;
    /**
     * Retention rings are referenced by Integer id rather than embedded.
     */
    private List<Integer> jigHeadRetentionRingIds;
}
