/*
 * Lists the equipment lock kinds, codes 1 to 11, each with a Chinese label, exposed as public
 * final fields with no lookup method.
 */
package com.prinono.dentalstation.entity.enums;

public enum EquipmentLockType {
    START(1,"开始加工锁"),
    PAUSE(2,"暂停加工锁"),
    MAKE_ZERO(3,"回零锁"),
    DISASSEMBLY(4,"材料拆装位锁"),
    SPRAY_WATER(5,"喷水锁"),
    RESET_KNIFE(6,"还刀锁"),
    RESET_MANIPULATOR(7,"机械手回零锁"),
    REPLACE(8,"料盘归位锁"),
    BOTTOM_CLEAN(9,"底部清理锁"),
    SPINDLE_CLEAN(10,"主轴清理锁"),
    IN_CALIBRATION(11,"校准中");

    public final int code;
    public final String msg;

    EquipmentLockType(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
