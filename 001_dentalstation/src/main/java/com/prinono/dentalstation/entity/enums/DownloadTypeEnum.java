/*
 * Maps a download type string, matched case-sensitively, to an int array key. getKeyByCode returns
 * the constant's own array, and null for an unknown or null code.
 */
package com.prinono.dentalstation.entity.enums;

public enum DownloadTypeEnum {
    SCANNER("scanner", new int[]{6}),
    INTRAORAL("intraoral", new int[]{21}),
    CAD("cad", new int[]{2}),
    CAM("cam", new int[]{3}),
    ;
    public final String code;
    public final int[] key;

    DownloadTypeEnum(String code, int[] key) {
        this.code = code;
        this.key = key;
    }

    public static int[] getKeyByCode(String code) {
        for (DownloadTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value.key;
            }
        }
        return null;
    }
}
