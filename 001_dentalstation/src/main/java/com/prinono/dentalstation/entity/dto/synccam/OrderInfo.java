/*
 * Groups an order's text and number settings with a list of nested blank records, each of which
 * may hold a colour record; all three classes are Lombok @Data beans with no logic of their own.
 */
package com.prinono.dentalstation.entity.dto.synccam;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class OrderInfo {
    private String id;
    private String name;
    private String date;
    private String mDate;
    private String miller;
    private Integer machineTemplateId;
    private String template;
    private String blankM;
    private Integer blankT;
    private String bd;
    private String height;
    private String hardness;
    private String hasStep;
    private String blankStepType;
    private String bColor;
    private Integer autoReplace;
    private String s;
    private String scaleX;
    private String scaleY;
    private String scaleZ;
    private String uniformScaling;
    private String rp;
    private String rn;
    /**
     * Nullable; the generated equals and hashCode compare this list element by element, so blank
     * contents count toward order equality.
     */
    private List<LocalBlank> blankList;

    @Data
    public static class LocalBlank {
        private String template;
        private Integer type;
        private String material;
        private Integer collectId;
        private Integer hardness;
        private String scale;
        private String batchId;
        /**
         * BigDecimal.equals is scale-sensitive, so the generated equals treats 1.0 and 1.00 here
         * as different.
         */
        private BigDecimal length;
        private BigDecimal width;
        private BigDecimal height;
        private BigDecimal outerDiameter;
        private BigDecimal innerDiameter;
        private LocalBlankColor color;
    }

    @Data
    public static class LocalBlankColor {
        private String rgba;
        private String name;
    }
}
