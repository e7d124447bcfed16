/*
 * Carries a list of BigDecimal model heights and an enlargeScale kept as a String rather than a
 * number.
 */
package com.prinono.dentalstation.entity.request;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class RecommendEmbReq {

    private List<BigDecimal> cadModelHeights;
    private String enlargeScale;
}
