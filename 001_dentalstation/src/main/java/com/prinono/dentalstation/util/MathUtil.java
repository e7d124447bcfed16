/*
 * Arithmetic helpers: a weight from volume and density, and an MD5 hex digest.
 */
package com.prinono.dentalstation.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @description: 计算工具类
 **/
public class MathUtil {

    public static BigDecimal calcWeight(BigDecimal volume, BigDecimal density) {
        // The result is rounded to 4 decimals half-up. For example, volume 2.5 and density 1.2
        // give 3.00 / 1000 = 0.0030.
        return volume.multiply(density).divide(new BigDecimal("1000"),4, RoundingMode.HALF_UP);
    }

    public static String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so hashes of non-ASCII text depend on
            // it. The result is 32 lowercase hex characters, with %02x padding each byte.
            byte[] inputBytes = str.getBytes();
            byte[] hashBytes = md.digest(inputBytes);
            StringBuilder sb = new StringBuilder();
            for (byte hashByte : hashBytes) {
                sb.append(String.format("%02x", hashByte));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
