/*
 * Classifies translation entries into four kinds with Chinese descriptions.
 */
package com.prinono.dentalstation.entity.enums;

public enum I18nTypeEnum {
    SYSTEM(1, "系统"),
    COMMON_PHRASE(2, "常用语"),
    MATERIAL(3, "材料"),
    MATERIAL_BRAND(4, "材料品类");

    /**
     * A boxed Integer, so comparing two Integer values with == compares references, not numbers.
     */
    public final Integer code;
    public final String desc;

    I18nTypeEnum(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
