/*
 * Orders the production stages from scan to finish. Each has a string code and a sort value from 1
 * to 5 that matches declaration order, and both lookups return null when nothing matches.
 */
package com.prinono.dentalstation.entity.enums;

public enum TechEnum {
    SCAN("scan", "扫描", 1),
    DESIGN("design", "设计", 2),
    PROCESSING("processing", "排版", 3),
    PROCESSED("processed", "已排版", 4),
    FINISH("finish", "完成", 5);


    public final String code;
    public final String desc;
    public final int sort;

    TechEnum(String code, String desc, int sort) {
        this.code = code;
        this.desc = desc;
        this.sort = sort;
    }

    public static TechEnum getByCode(String code) {
        for (TechEnum value : TechEnum.values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * getBySort(3) gives PROCESSING, while 0 or 6 give null, so callers must check the result.
     */
    public static TechEnum getBySort(int sort) {
        for (TechEnum value : TechEnum.values()) {
            if (value.sort == sort) {
                return value;
            }
        }
        return null;
    }
}
