/*
 * Maps device model strings to machine types, either by the prefix of a full dash-separated
 * sub-model or by its middle segment alone.
 */
package com.prinono.dentalstation.entity.enums;

@Deprecated
public enum EquipmentTypeEnum {
    P53(1),
    P53DC(2),
    P42(3),
    P52(4),
    P55D(5),
    P54D(6),
    D500(7),
    P42PLUS(8),
    P53PLUS(9),
    P55W(10),
    UNKNOWN(0);

    public final int code;

    EquipmentTypeEnum(int code) {
        this.code = code;
    }

    /**
     * Tests prefixes in order and returns the first hit; each prefix ends with a dash, so "2-14-5"
     * matches only "2-14-" and gives P55D, while "100-9-1" gives P42; a null argument throws
     * NullPointerException.
     */
    public static EquipmentTypeEnum getBySubModel(String subModel) {
        if (subModel.startsWith("2-7-") || subModel.startsWith("100-7-")) {
            return P53DC;
        }
        if (subModel.startsWith("2-4-")) {
            return P53;
        }
        if (subModel.startsWith("1-8-") || subModel.startsWith("1-9-") || subModel.startsWith("100-9-")) {
            return P42;
        }
        if (subModel.startsWith("2-3-")) {
            return P52;
        }
        if (subModel.startsWith("2-14-")) {
            return P55D;
        }
        if (subModel.startsWith("2-11-")) {
            return P54D;
        }
        if (subModel.startsWith("2-17-")) {
            return D500;
        }
        if (subModel.startsWith("1-18-")) {
            return P42PLUS;
        }
        if (subModel.startsWith("2-19-")) {
            return P53PLUS;
        }
        if (subModel.startsWith("2-15-")) {
            return P55W;
        }

        // Reached when no prefix matches, for example "3-4-1", because every prefix starts with
        // "1-", "2-" or "100-".
        return UNKNOWN;
    }

    /**
     * Matches only the middle segment and ignores the leading one, so "9" gives P42 whether the
     * full string began with "1-" or "100-"; a null argument throws NullPointerException in the
     * string switch.
     */
    public static EquipmentTypeEnum getByMidSubModel(String subModel) {
        switch (subModel) {
            case "7":
                return P53DC;
            case "4":
                return P53;
            case "8", "9":
                return P42;
            case "3":
                return P52;
            case "14":
                return P55D;
            case "11":
                return P54D;
            case "17":
                return D500;
            case "18":
                return P42PLUS;
            case "19":
                return P53PLUS;
            case "15":
                return P55W;
            default:
                return UNKNOWN;
        }
    }
}
