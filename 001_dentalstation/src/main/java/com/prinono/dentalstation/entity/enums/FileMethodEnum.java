/*
 * Names the two file write modes as capitalized string codes, "Append" and "Truncate".
 */
package com.prinono.dentalstation.entity.enums;

public enum FileMethodEnum {
    APPEND("Append"),
    TRUNCATE("Truncate");

    public final String code;

    FileMethodEnum(String code) {
        this.code = code;
    }
}
