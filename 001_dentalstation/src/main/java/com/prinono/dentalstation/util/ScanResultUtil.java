/*
 * Maps a numeric scan type code to a label. Codes 1–4 are upper-jaw layers and 5–8 are the
 * matching lower-jaw layers, in the order model, gingiva, mark and wax.
 */
package com.prinono.dentalstation.util;

public class ScanResultUtil {

    public static String getByType(int type) {
        switch (type) {
            case 1:
                return "up_model";
            case 2:
                return "up_gingiva";
            case 3:
                return "up_mark";
            case 4:
                return "up_wax";
            case 5:
                return "low_model";
            case 6:
                return "low_gingiva";
            case 7:
                return "low_mark";
            case 8:
                return "low_wax";
            // Any other code, including 0 and negatives, yields "unknown" instead of throwing.
            default:
                return "unknown";
        }
    }
}
