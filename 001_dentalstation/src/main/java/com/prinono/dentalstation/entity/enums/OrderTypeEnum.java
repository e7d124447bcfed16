/*
 * Enumerates order categories with numeric codes, Chinese labels and a scan type string, plus
 * helpers that map integer codes to constants.
 */
package com.prinono.dentalstation.entity.enums;

public enum OrderTypeEnum {
    REPAIR(0, "修复", "REPAIR"),
    COMPLETE_DENTURE(1, "全口义齿", "COMPLETE_DENTURE"),
    /**
     * Has no scan type, so scanType is null here.
     */
    REMOVABLE_DENTURE(2, "活动义齿", null),
    ORTHODONTICS(3, "正畸", "ORTHO"),
    JEWELRY(4, "珠宝", "JEWELRY");

    public final int code;
    public final String desc;
    public final String scanType;

    OrderTypeEnum(Integer code, String desc, String scanType) {
        this.code = code;
        this.desc = desc;
        this.scanType = scanType;
    }

    /**
     * Overloads rather than overrides Object.equals; a null argument gives false, otherwise the
     * Integer is unboxed and compared to code.
     */
    public boolean equals(Integer code) {
        if (code == null) {
            return false;
        }
        return code == this.code;
    }

    /**
     * REPAIR (0) gives 1 and COMPLETE_DENTURE (1) gives 2; anything else, for example ORTHODONTICS
     * (3), falls through to REPAIR.code, which is 0.
     */
    public static int getStartCADType(int type) {
        if (type == REPAIR.code) {
            return 1;
        } else if (type == COMPLETE_DENTURE.code) {
            return 2;
        }
        return REPAIR.code;
    }

    /**
     * Unknown codes fall back to REPAIR, so 9 yields REPAIR rather than null.
     */
    public static OrderTypeEnum getByCode(int code) {
        for (OrderTypeEnum value : OrderTypeEnum.values()) {
            if (value.code == code) {
                return value;
            }
        }
        return REPAIR;
    }

}
