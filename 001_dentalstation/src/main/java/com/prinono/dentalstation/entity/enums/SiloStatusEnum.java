/*
 * Lists silo states with int codes that start at 1, not 0, each paired with a Chinese description.
 */
package com.prinono.dentalstation.entity.enums;

@Deprecated
public enum SiloStatusEnum {
    NO_CAM(1, "无料盘"),
    UNPROCESSED(2, "未加工"),
    PROCESSING(3, "加工中"),
    COMPLETED(4, "加工完成");

    public final int code;

    public final String desc;

    SiloStatusEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

}
