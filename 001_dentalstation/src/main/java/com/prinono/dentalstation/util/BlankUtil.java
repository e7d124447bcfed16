/*
 * Turns blank dimensions into millimetre specification strings, choosing a template by blank
 * shape. Round shapes give diameter and height, the porcelain cube gives width, length and height,
 * and bar stock gives diameter plus a second slot. Shapes arrive either as an EmbryopieceEnum or
 * as an int code that is first mapped to one of those constants. Specification is a builder-made
 * holder for the dimensions, and each encoder reads only the fields its shape needs.
 */
package com.prinono.dentalstation.util;

import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;

import java.math.BigDecimal;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class BlankUtil {

    /**
     * Each %s takes the BigDecimal's toString, so scale is kept: diameter 98.0 and height 20 give
     * "D98.0mm-H20mm", and a null dimension prints as "null".
     */
    private static final String ROUND_TEMPLATE = "D%smm-H%smm";

    private static final String SQUARE_TEMPLATE = "W%smm-L%smm-H%smm";

    private static final String STOCK_TEMPLATE = "D%smm-L%smm";

    public static String encodeRoundSpecification(BigDecimal diameter, BigDecimal height) {
        return String.format(ROUND_TEMPLATE, diameter, height);
    }

    public static String encodeSquareSpecification(BigDecimal length, BigDecimal width, BigDecimal height) {
        // Arguments are passed width first to fit the template's W-L-H order, so length 40, width
        // 20, height 15 give "W20mm-L40mm-H15mm".
        return String.format(SQUARE_TEMPLATE, width, length, height);
    }

    public static String encodeStockSpecification(BigDecimal diameter, BigDecimal holeDiameter, BigDecimal height) {
        // The template's second slot is filled with height and holeDiameter is not written, so
        // diameter 10 and height 30 give "D10mm-L30mm".
        return String.format(STOCK_TEMPLATE, diameter, height);
    }

    public static String encodeSpecification(EmbryopieceEnum shapeType, Specification s) {
        // RETENTION_RING shares the round template with ROUND_CAKES.
        if (shapeType == EmbryopieceEnum.ROUND_CAKES || shapeType == EmbryopieceEnum.RETENTION_RING) {
            return encodeRoundSpecification(s.diameter, s.height);
        } else if (shapeType == EmbryopieceEnum.PORCELAIN_CUBE) {
            return encodeSquareSpecification(s.length, s.width, s.height);
        } else if (shapeType == EmbryopieceEnum.BAR_STOCK) {
            return encodeStockSpecification(s.diameter, s.holeDiameter, s.height);
        }
        // Any other shape, including null, ends here.
        throw new IllegalStateException("Not supported shape: " + shapeType);
    }

    public static String encodeSpecification(int blankShape, Specification s) {
        // Codes 1 and 5 both map to ROUND_CAKES; code 3 and every other value throw
        // IllegalStateException.
        if (blankShape == 1 || blankShape == 5) {
            return BlankUtil.encodeSpecification(EmbryopieceEnum.ROUND_CAKES, s);
        } else if (blankShape == 2) {
            return BlankUtil.encodeSpecification(EmbryopieceEnum.PORCELAIN_CUBE, s);
        } else if (blankShape == 4) {
            return BlankUtil.encodeSpecification(EmbryopieceEnum.BAR_STOCK, s);
        }
        throw new IllegalStateException("Not supported shape: " + blankShape);
    }

    @Builder
    public static class Specification {

        private BigDecimal length;

        private BigDecimal width;

        private BigDecimal height;

        private BigDecimal diameter;

        private BigDecimal holeDiameter;

        Specification(BigDecimal length, BigDecimal width, BigDecimal height, BigDecimal diameter, BigDecimal holeDiameter) {
            this.length = length;
            this.width = width;
            this.height = height;
            this.diameter = diameter;
            this.holeDiameter = holeDiameter;
        }

    }

}
