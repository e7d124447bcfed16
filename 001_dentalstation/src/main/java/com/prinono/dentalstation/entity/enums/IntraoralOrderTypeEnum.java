/*
 * Gives each intraoral order type a string code "1" to "4", so comparisons are textual rather than
 * numeric.
 */
package com.prinono.dentalstation.entity.enums;

public enum IntraoralOrderTypeEnum {
    SIMPLE("1"),      // 简单地冠桥
    ORTHODONTICS("2"),// 正畸外科导板
    REPAIR("3"),      // 修复导板
    PLANT("4");       // 种植导板

    public final String code;

    IntraoralOrderTypeEnum(String code) {
        this.code = code;
    }
}
