/*
 * Names the equipment states, codes 1 to 6 with Chinese descriptions, as public final fields; no
 * reverse lookup from code exists here.
 */
package com.prinono.dentalstation.entity.enums;

public enum EquipmentStatusEnum {
    IDLE(1, "空闲"),
    MILLING(2, "加工中"),
    CALIBRATION(3, "校准中"),
    PAUSE(4, "暂停"),
    FAULT(5, "故障"),
    INACTION(6, "动作中");
    public final int code;
    public final String desc;

    EquipmentStatusEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
