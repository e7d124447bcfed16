/*
 * Stateless helpers for the CAM side. They classify two-digit tooth codes as front or back,
 * compute the usable area of a round disc from an AutoCamConfig allowance, and size a safe
 * rectangle. They also estimate milled area after scaling and offsetting an outline, and normalise
 * scale strings, colour values and material names. The area helpers chain: get98RoundCakesArea is
 * multiplied by 1 minus the configured allowance.
 */
package com.prinono.dentalstation.util;

import com.prinono.dentalstation.entity.entity.mongo.AutoCamConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DataUtils {

    /**
     * Two-digit codes per quadrant: the front set holds positions 1 to 3 of each of the four
     * quadrants, and the back set holds positions 4 to 8.
     */
    public static final String[] beforeTooth = {"11", "12", "13", "21", "22", "23", "31", "32", "33", "41", "42", "43"};
    public static final String[] afterTooth = {"14", "15", "16", "17", "18", "24", "25", "26", "27", "28", "34", "35", "36", "37", "38",
            "44", "45", "46", "47", "48"};

    // 判断是否为前牙
    public static Boolean judgeTooth(String tooth) {
        // Any code outside beforeTooth, back teeth and unknown strings alike, gives false. A null
        // tooth throws NullPointerException when the method reference is created.
        return Arrays.stream(beforeTooth).anyMatch(tooth::equals);
    }

    /**
     * 判断是否为偶数
     */
    public static Boolean judgeEvenNumber(int number) {
        // Negative odd numbers give remainder -1, so -3 correctly yields false.
        return number % 2 == 0;
    }

    public static BigDecimal get98RoundCakesArea() {
        //98mm圆盘 计算面积
        Double radius = 47.000;
        // Gives π × 47 × 47 ≈ 6939.78. new BigDecimal(double) keeps the double's full binary
        // expansion, so the value carries many digits.
        return new BigDecimal(Math.PI * radius * radius);
    }

    // 获取圆盘可使用切割面积
    public static BigDecimal getNonCompactRoundCakesArea(AutoCamConfig autoCamConfig) {
        // 98的面积*98可切割面积百分比(%)=可使用切割面积
        return get98RoundCakesArea().multiply(get98RoundCakesAreaPercentage(autoCamConfig));
    }

    // 获取加工余量
    public static BigDecimal getResidualLimitationsPercentage(AutoCamConfig autoCamConfig) {
        // A configured allowance overrides the 0.3 default; it is a fraction rather than a percent
        // because it is subtracted from 1.
        if (autoCamConfig.getResidualLimitationsPercentage() != null) return autoCamConfig.getResidualLimitationsPercentage();
        return new BigDecimal("0.3");
    }

    // 98圆盘可切割面积百分比(%)
    public static BigDecimal get98RoundCakesAreaPercentage(AutoCamConfig autoCamConfig) {
        BigDecimal bigDecimal = new BigDecimal("1");
        // The default gives 1 − 0.3 = 0.7, so getNonCompactRoundCakesArea defaults to about
        // 6939.78 × 0.7 ≈ 4857.85.
        return bigDecimal.subtract(getResidualLimitationsPercentage(autoCamConfig));
    }

    /**
     * 计算安全长宽：宽取两者较大值，长为宽加上固定余量
     *
     * @param length
     * @param width
     * @return [长, 宽]
     */
    public static BigDecimal[] calcSafeLengthAndWidth(BigDecimal length, BigDecimal width) {
        // A null argument becomes a set element, and max then throws NullPointerException while
        // comparing.
        Set<BigDecimal> heights = new HashSet<>();
        heights.add(length);
        heights.add(width);
        BigDecimal widthSpecification = heights.stream().max(BigDecimal::compareTo).orElse(null);
        // Adds a fixed 1.1 + 3.4 + 1.0 = 5.5 to the larger side: length 10 and width 12 give
        // [17.5, 12].
        BigDecimal lengthSpecification =
                widthSpecification.add(new BigDecimal("1.1")).add(new BigDecimal("3.4")).add(new BigDecimal("1.0"));
        return new BigDecimal[]{lengthSpecification, widthSpecification};
    }

    /**
     * 原始面积*放大倍数²+原始周长*放大倍数*偏移距离+π*偏移距离²
     *
     * @param originalArea      原始的面积
     * @param originalPerimeter 原始的周长
     * @param offsetDistance    偏移距离
     * @param scaleFactor       放大倍数
     * @return 计算结果
     */
    public static BigDecimal calculateMillArea(BigDecimal originalArea, BigDecimal originalPerimeter, BigDecimal offsetDistance, BigDecimal scaleFactor) {
        // 原始面积放大倍数后的值
        BigDecimal scaledOriginalArea = originalArea.multiply(scaleFactor).multiply(scaleFactor);

        // 原始周长放大放大倍数
        BigDecimal scaledPerimeter = originalPerimeter.multiply(scaleFactor);

        // 计算圆周率
        BigDecimal mathPi = new BigDecimal(Math.PI);

        // 计算偏移区域
        BigDecimal scaledOffsetArea =
                scaledPerimeter.multiply(offsetDistance).add(mathPi.multiply(offsetDistance).multiply(offsetDistance));

        // 最终结果为放大后的里面积+偏移区域
        return scaledOriginalArea.add(scaledOffsetArea).setScale(10, RoundingMode.HALF_UP);
    }

    /**
     * Pads the fraction part to at least four digits: "1" becomes "1.0000", "1.5" becomes
     * "1.5000", and "1.23456" is returned as is; null returns null.
     */
    public static String endZeroEnlargeScale(String enlargeScale) {
        if (enlargeScale == null) return null;
        if (!enlargeScale.contains(".")) {
            return enlargeScale + ".0000";
        } else {
            String[] split = enlargeScale.split("\\.");
            // split drops trailing empty parts, so an input such as "2." has no split[1] and
            // throws ArrayIndexOutOfBoundsException.
            if (split[1].length() >= 4) return enlargeScale;
            StringBuilder s = new StringBuilder(split[1]);
            // Appends until the fraction has four digits: "5" has length 1, so i runs 1, 2, 3 and
            // adds three zeros.
            for (int i = s.length(); i <= 3; i++) {
                s.append("0");
            }
            return split[0] + "." + s;
        }
    }

    /**
     * Takes the first three comma-separated fractions and scales them to 0–255: "0.5,1,0" gives
     * "128,255,0" because Math.round(127.5) is 128. Extra parts are ignored, and fewer than three
     * throw.
     */
    public static String rgb255(String rgb) {
        String[] split = rgb.split(",");
        int i = (int) Math.round(Double.parseDouble(split[0]) * 255);
        int j = (int) Math.round(Double.parseDouble(split[1]) * 255);
        int k = (int) Math.round(Double.parseDouble(split[2]) * 255);
        return i + "," + j + "," + k;
    }

    public static String corMaterial(String material) {
        // A case-insensitive match returns the canonical spelling, so "zirconia" becomes
        // "Zirconia" and "ti" becomes "TI". Unknown names come back unchanged, and null throws
        // NullPointerException.
        if (material.equalsIgnoreCase("Wax")) return "Wax";
        else if (material.equalsIgnoreCase("Zirconia")) return "Zirconia";
        else if (material.equalsIgnoreCase("Premill")) return "Premill";
        else if (material.equalsIgnoreCase("PMMA")) return "PMMA";
        else if (material.equalsIgnoreCase("PEEK")) return "PEEK";
        else if (material.equalsIgnoreCase("Glass")) return "Glass";
        else if (material.equalsIgnoreCase("Sintering-Metal"))
            return "Sintering-Metal";
        else if (material.equalsIgnoreCase("CompositedPMMA"))
            return "CompositedPMMA";
        else if (material.equalsIgnoreCase("BicolorPMMA"))
            return "BicolorPMMA";
        else if (material.equalsIgnoreCase("TI")) return "TI";
        else if (material.equalsIgnoreCase("CoCr")) return "CoCr";
        else if (material.equalsIgnoreCase("Aluminum")) return "Aluminum";
        else return material;
    }

}
