/*
 * Pairs each machining template id with its machine type, jig name and a fine-mode flag, and looks
 * templates up either by id or by type plus jig name.
 */
package com.prinono.dentalstation.entity.enums;

public enum MachineTemplateIdEnum {
    P4_O(1, "P4", "P4-O", false),
    P4_C_X(2, "P4", "P4-C-X", false),
    P41_Multi_X(3, "P41", "P41-Multi-X", false),
    P5_O(5, "P5", "P5-O", false),
    P5_C_X(6, "P5", "P5-C-X", false),
    P5_C_Y(7, "P5", "P5-C-Y", false),
    P52_C_X(8, "P52", "P52-C-X", false),
    P52_C_Y(9, "P52", "P52-C-Y", false),
    P53_C_X(10, "P53", "P53-C-X", false),
    P53DC_C_X(11, "P53DC", "P53DC-C-X", false),
    P53_C_X_Fine(12, "P53", "P53-C-X", true),
    P53DC_C_X_Fine(13, "P53DC", "P53DC-C-X", true),
    C420_G(14, "C420", "C420-G", false),
    C420_P_GE(15, "C420", "C420-P-GE", false),
    P53_C_Y(16, "P53", "P53-C-Y", false),

    P53_Multi_X(20, "P53", "P53-Multi-X", false),
    P53DC_Multi_X(21, "P53DC", "P53DC-Multi-X", false),
    P54D_C_Y(22, "P54D", "P54D-C-Y", false),
    P54D_Multi_Y(23, "P54D", "P54D-Multi-Y", false),
    P55D_C_Y(24, "P55D", "P55D-C-Y", false),
    P55D_Multi_Y(25, "P55D", "P55D-Multi-Y", false),
    C420_P_REV(27, "C420", "C420-P-REV", false),
    C420_P_ME(28, "C420", "C420-P-ME", false),
    //负数表示不是切割机，是锻造车削打印机
    MW4ax_G(-1, "MW4ax",  "MW4ax-G", false),
    MW4ax_P_GE(-2, "MW4ax",  "MW4ax-P-GE", false),
    MW4ax_P_REV(-3, "MW4ax",  "MW4ax-P-REV", false),
    MW4ax_P_ME(-4, "MW4ax",  "MW4ax-P-ME", false),
    MW5ax_C_X(-5, "MW5ax",  "MW5ax-C-X", false),
    MW5ax_Multi_X(-6, "MW5ax",  "MW5ax-Multi-X", false);

    public final int code;
    public final String machineType;
    public final String jigName;
    public final Boolean isFine;

    MachineTemplateIdEnum(int code, String machineType, String jigName,Boolean isFine) {
        this.code = code;
        this.machineType = machineType;
        this.jigName = jigName;
        this.isFine=isFine;
    }

    /**
     * Linear scan over values(); codes with no constant, such as 4, 17 or 26, return null.
     */
    public static MachineTemplateIdEnum getByCode(int code) {
        for (MachineTemplateIdEnum value : MachineTemplateIdEnum.values()) {
            if (code == value.code) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the first match in declaration order, so "P53" with "P53-C-X" yields P53_C_X (code
     * 10), never the fine variant P53_C_X_Fine (code 12), which shares that pair. A null type
     * throws NullPointerException.
     */
    public static MachineTemplateIdEnum getByTypeAndJigName(String type,String jigName) {
        for (MachineTemplateIdEnum value : MachineTemplateIdEnum.values()) {
            if (type.equals(value.machineType)&&jigName.equals(value.jigName)) {
                return value;
            }
        }
        return null;
    }
}
