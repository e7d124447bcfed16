/*
 * Lists colour standards, each code equal to its constant's name.
 */
package com.prinono.dentalstation.entity.enums;

public enum ColorStandard {
    /**
     * 颜色标准
     */
    VITA16("VITA16"),
    VITA26("VITA26"),
    Bleach("Bleach"),
    CUSTOM("CUSTOM");

    public final String code;

    ColorStandard(String code) {
        this.code = code;
    }



}
