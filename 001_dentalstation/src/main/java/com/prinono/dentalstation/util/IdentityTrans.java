/*
 * Converts tooth numbers between FDI two-digit codes (11–18, 21–28, 31–38, 41–48) and two 1–32
 * numberings, the one called file number and the one called ThreeShape here, for single teeth or
 * comma-separated lists. Each converter is a fixed if-else table over those 32 codes and returns 0
 * for any input outside it. FDIToFileNumber and fileNumberToFDI invert each other, and so do
 * FdiTransThreeShape and ThreeShapeTransFdi. The multi methods split a string, convert each
 * element with the single-tooth method and join the results back with commas.
 */
package com.prinono.dentalstation.util;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 牙位转换
 **/

public class IdentityTrans {

    /**
     * Quadrant 1 (11–18) maps upward to 9–16, quadrant 2 (21–28) maps backward to 8–1, quadrant 3
     * (31–38) maps upward to 25–32, and quadrant 4 (41–48) maps backward to 24–17. Example: 13
     * gives 11, 23 gives 6 and 46 gives 19, while 10, 19 or 51 give 0. This numbering is a
     * left-right mirror of FdiTransThreeShape: 11 gives 9 here, and FdiTransThreeShape gives 9 for
     * 21, so the two outputs are not interchangeable.
     */
    public static Integer FDIToFileNumber(int tooth) {
        int fileNumber = 0;
        if (tooth == 11) {
            fileNumber = 9;
        } else if (tooth == 12) {
            fileNumber = 10;
        } else if (tooth == 13) {
            fileNumber = 11;
        } else if (tooth == 14) {
            fileNumber = 12;
        } else if (tooth == 15) {
            fileNumber = 13;
        } else if (tooth == 16) {
            fileNumber = 14;
        } else if (tooth == 17) {
            fileNumber = 15;
        } else if (tooth == 18) {
            fileNumber = 16;
        } else if (tooth == 21) {
            fileNumber = 8;
        } else if (tooth == 22) {
            fileNumber = 7;
        } else if (tooth == 23) {
            fileNumber = 6;
        } else if (tooth == 24) {
            fileNumber = 5;
        } else if (tooth == 25) {
            fileNumber = 4;
        } else if (tooth == 26) {
            fileNumber = 3;
        } else if (tooth == 27) {
            fileNumber = 2;
        } else if (tooth == 28) {
            fileNumber = 1;
        } else if (tooth == 31) {
            fileNumber = 25;
        } else if (tooth == 32) {
            fileNumber = 26;
        } else if (tooth == 33) {
            fileNumber = 27;
        } else if (tooth == 34) {
            fileNumber = 28;
        } else if (tooth == 35) {
            fileNumber = 29;
        } else if (tooth == 36) {
            fileNumber = 30;
        } else if (tooth == 37) {
            fileNumber = 31;
        } else if (tooth == 38) {
            fileNumber = 32;
        } else if (tooth == 41) {
            fileNumber = 24;
        } else if (tooth == 42) {
            fileNumber = 23;
        } else if (tooth == 43) {
            fileNumber = 22;
        } else if (tooth == 44) {
            fileNumber = 21;
        } else if (tooth == 45) {
            fileNumber = 20;
        } else if (tooth == 46) {
            fileNumber = 19;
        } else if (tooth == 47) {
            fileNumber = 18;
        } else if (tooth == 48) {
            fileNumber = 17;
        }
        return fileNumber;
    }

    /**
     * The string is split on a bare comma with no trimming, so every element must be a plain
     * integer. For example "11,21,48" becomes "9,8,17", while "11, 21" or an empty string makes
     * Integer.parseInt throw NumberFormatException. Unknown codes come back as "0" in their
     * position, so the output keeps the input's length and order.
     */
    public static String multiFDIToFileNumber(String teeth) {
        List<String> convertedList = new ArrayList<>();
        String[] tooth = teeth.split(",");

        for (String s : tooth) {
            // Integer.parseInt accepts a leading sign, so "-11" parses and maps to 0 like any
            // other unknown code.
            Integer fileNumber = FDIToFileNumber(Integer.parseInt(s));
            convertedList.add(fileNumber.toString());
        }
        return String.join(",", convertedList);
    }

    /**
     * This is the inverse of FDIToFileNumber: 9–16 go back to 11–18, 8–1 to 21–28, 25–32 to 31–38
     * and 24–17 to 41–48. So 19 returns 46, and FDIToFileNumber(46) returns 19 again. Anything
     * else, including 0, returns 0.
     */
    public static Integer fileNumberToFDI(int tooth) {
        int fileNumber = 0;
        if (tooth == 9) {
            fileNumber = 11;
        } else if (tooth == 10) {
            fileNumber = 12;
        } else if (tooth == 11) {
            fileNumber = 13;
        } else if (tooth == 12) {
            fileNumber = 14;
        } else if (tooth == 13) {
            fileNumber = 15;
        } else if (tooth == 14) {
            fileNumber = 16;
        } else if (tooth == 15) {
            fileNumber = 17;
        } else if (tooth == 16) {
            fileNumber = 18;
        } else if (tooth == 8) {
            fileNumber = 21;
        } else if (tooth == 7) {
            fileNumber = 22;
        } else if (tooth == 6) {
            fileNumber = 23;
        } else if (tooth == 5) {
            fileNumber = 24;
        } else if (tooth == 4) {
            fileNumber = 25;
        } else if (tooth == 3) {
            fileNumber = 26;
        } else if (tooth == 2) {
            fileNumber = 27;
        } else if (tooth == 1) {
            fileNumber = 28;
        } else if (tooth == 25) {
            fileNumber = 31;
        } else if (tooth == 26) {
            fileNumber = 32;
        } else if (tooth == 27) {
            fileNumber = 33;
        } else if (tooth == 28) {
            fileNumber = 34;
        } else if (tooth == 29) {
            fileNumber = 35;
        } else if (tooth == 30) {
            fileNumber = 36;
        } else if (tooth == 31) {
            fileNumber = 37;
        } else if (tooth == 32) {
            fileNumber = 38;
        } else if (tooth == 24) {
            fileNumber = 41;
        } else if (tooth == 23) {
            fileNumber = 42;
        } else if (tooth == 22) {
            fileNumber = 43;
        } else if (tooth == 21) {
            fileNumber = 44;
        } else if (tooth == 20) {
            fileNumber = 45;
        } else if (tooth == 19) {
            fileNumber = 46;
        } else if (tooth == 18) {
            fileNumber = 47;
        } else if (tooth == 17) {
            fileNumber = 48;
        }
        return fileNumber;
    }

    /**
     * It uses the same splitting and parsing rules as multiFDIToFileNumber but converts in the
     * other direction, so "9,8,17" becomes "11,21,48".
     */
    public static String multiFileNumberToFDI(String tooth) {
        List<String> convertedList = new ArrayList<>();
        String[] teethList = tooth.split(",");

        for (String s : teethList) {
            Integer fdi = fileNumberToFDI(Integer.parseInt(s));
            convertedList.add(fdi.toString());
        }
        return String.join(",", convertedList);
    }

    /**
     * 1–8 map downward to 18–11, 9–16 map upward to 21–28, 17–24 map downward to 38–31, and 25–32
     * map upward to 41–48. Example: 3 gives 16, 19 gives 36 and 30 gives 46; 0, 33 or any other
     * value gives 0.
     */
    public static Integer ThreeShapeTransFdi(int tooth) {
        int fileNumber = 0;
        if (tooth == 1) {
            fileNumber = 18;
        } else if (tooth == 2) {
            fileNumber = 17;
        } else if (tooth == 3) {
            fileNumber = 16;
        } else if (tooth == 4) {
            fileNumber = 15;
        } else if (tooth == 5) {
            fileNumber = 14;
        } else if (tooth == 6) {
            fileNumber = 13;
        } else if (tooth == 7) {
            fileNumber = 12;
        } else if (tooth == 8) {
            fileNumber = 11;
        } else if (tooth == 9) {
            fileNumber = 21;
        } else if (tooth == 10) {
            fileNumber = 22;
        } else if (tooth == 11) {
            fileNumber = 23;
        } else if (tooth == 12) {
            fileNumber = 24;
        } else if (tooth == 13) {
            fileNumber = 25;
        } else if (tooth == 14) {
            fileNumber = 26;
        } else if (tooth == 15) {
            fileNumber = 27;
        } else if (tooth == 16) {
            fileNumber = 28;
        } else if (tooth == 17) {
            fileNumber = 38;
        } else if (tooth == 18) {
            fileNumber = 37;
        } else if (tooth == 19) {
            fileNumber = 36;
        } else if (tooth == 20) {
            fileNumber = 35;
        } else if (tooth == 21) {
            fileNumber = 34;
        } else if (tooth == 22) {
            fileNumber = 33;
        } else if (tooth == 23) {
            fileNumber = 32;
        } else if (tooth == 24) {
            fileNumber = 31;
        } else if (tooth == 25) {
            fileNumber = 41;
        } else if (tooth == 26) {
            fileNumber = 42;
        } else if (tooth == 27) {
            fileNumber = 43;
        } else if (tooth == 28) {
            fileNumber = 44;
        } else if (tooth == 29) {
            fileNumber = 45;
        } else if (tooth == 30) {
            fileNumber = 46;
        } else if (tooth == 31) {
            fileNumber = 47;
        } else if (tooth == 32) {
            fileNumber = 48;
        }
        return fileNumber;
    }

    /**
     * This is the inverse of ThreeShapeTransFdi: 18–11 give 1–8, 21–28 give 9–16, 38–31 give 17–24
     * and 41–48 give 25–32. So 36 gives 19, and ThreeShapeTransFdi(19) gives 36. Codes outside the
     * table return 0, so a 0 result marks an input that could not be mapped.
     */
    public static Integer FdiTransThreeShape(int tooth) {
        int fileNumber = 0;
        if (tooth == 11) {
            fileNumber = 8;
        } else if (tooth == 12) {
            fileNumber = 7;
        } else if (tooth == 13) {
            fileNumber = 6;
        } else if (tooth == 14) {
            fileNumber = 5;
        } else if (tooth == 15) {
            fileNumber = 4;
        } else if (tooth == 16) {
            fileNumber = 3;
        } else if (tooth == 17) {
            fileNumber = 2;
        } else if (tooth == 18) {
            fileNumber = 1;
        } else if (tooth == 21) {
            fileNumber = 9;
        } else if (tooth == 22) {
            fileNumber = 10;
        } else if (tooth == 23) {
            fileNumber = 11;
        } else if (tooth == 24) {
            fileNumber = 12;
        } else if (tooth == 25) {
            fileNumber = 13;
        } else if (tooth == 26) {
            fileNumber = 14;
        } else if (tooth == 27) {
            fileNumber = 15;
        } else if (tooth == 28) {
            fileNumber = 16;
        } else if (tooth == 31) {
            fileNumber = 24;
        } else if (tooth == 32) {
            fileNumber = 23;
        } else if (tooth == 33) {
            fileNumber = 22;
        } else if (tooth == 34) {
            fileNumber = 21;
        } else if (tooth == 35) {
            fileNumber = 20;
        } else if (tooth == 36) {
            fileNumber = 19;
        } else if (tooth == 37) {
            fileNumber = 18;
        } else if (tooth == 38) {
            fileNumber = 17;
        } else if (tooth == 41) {
            fileNumber = 25;
        } else if (tooth == 42) {
            fileNumber = 26;
        } else if (tooth == 43) {
            fileNumber = 27;
        } else if (tooth == 44) {
            fileNumber = 28;
        } else if (tooth == 45) {
            fileNumber = 29;
        } else if (tooth == 46) {
            fileNumber = 30;
        } else if (tooth == 47) {
            fileNumber = 31;
        } else if (tooth == 48) {
            fileNumber = 32;
        }
        return fileNumber;
    }
}
