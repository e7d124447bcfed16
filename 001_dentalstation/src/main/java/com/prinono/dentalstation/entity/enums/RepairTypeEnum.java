/*
 * Maps each repair category to a fixed int code from 0 to 3 and a Chinese display label.
 */
package com.prinono.dentalstation.entity.enums;

public enum RepairTypeEnum {
    TOOTH_REPAIR_TYPE(0, "修复"),
    TOOTH_PLANT_TYPE(1, "种植"),
    TOOTH_REMOVABLE_DENTURE_TYPE(2, "活动义齿"),
    TOOTH_ORTHODONTICS_TYPE(3, "正畸");

    public final int code;
    public final String msg;

    RepairTypeEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
