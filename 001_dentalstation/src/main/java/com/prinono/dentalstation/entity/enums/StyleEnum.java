/*
 * Names the design template types by their Integer codes, with a description for each.
 */
package com.prinono.dentalstation.entity.enums;

import lombok.Getter;

/**
 * 系统设计模板类型 (Style.styleType)，与 ToothEnum 的牙型 code 一致
 */
@Getter
public enum StyleEnum {

    /**
     * The codes run 1, 2, 3, 7, so look a type up by code. For example, the inlay has ordinal 3
     * but code 7.
     */
    TOOTH_INNER_CROWN_TYPE(1, "内冠"),
    TOOTH_FULL_CROWN_TYPE(2, "全冠"),
    TOOTH_CROWN_BACK_CUT_TYPE(3, "回切冠"),
    TOOTH_INLAY_TYPE(7, "嵌体");

    private final Integer code;
    private final String desc;

    StyleEnum(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

}
