/*
 * Names six machining processes, each tied to a fixed string code.
 */
package com.prinono.dentalstation.entity.enums;

public enum MachiningProcessEnum {
    GENERAL_CUTTING("Common"),
    BONDING_FINISHING("Bonding"),
    BACK_CUT_FINISHING("CutBack"),
    TOOTH_GLUE_INJECTION_CUTTING("ToothFilling"),
    GINGIVA_GLUE_INJECTION_CUTTING("GingivaFilling"),
    PRINT_FINISHING("Product");

    /**
     * Private with no accessor in this enum, so only the enum's own code can read it.
     */
    private final String code;

    MachiningProcessEnum(String code) {
        this.code = code;
    }
}
