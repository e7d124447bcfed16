/*
 * Identifies each process by its pair of processType and subProcessType, and every pair is unique.
 * The static lookup turns such a pair back into the code.
 */
package com.prinono.dentalstation.entity.enums;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum TechnologyProcessEnum {
    COMMON_CUTTING(0, 0, 0, "通用切削"),
    COMMON_PRINTING(1, 1, 0, "通用打印"),
    TWO_COLOR_DISC(2, 0, 4, "双色立体盘"),
    TOOTH_SIDE_FILLING_CUTTING(3, 0, 2, "齿侧充胶切削"),
    GINGIVA_SIDE_FILLING_CUTTING(4, 0, 3, "龈侧充胶切削"),
    SPLIT_BOND_FINISHING(5, 0, 5, "分体式粘接精修"),
    FINISHED_TOOTH_BOND_FINISHING(6, 0, 1, "成品牙粘接精修"),
    FINISHED_TOOTH_BOX_GUIDE(7, 1, 2, "成品牙装盒导板"),
    FINISHED_TOOTH_GUIDE(8, 1, 1, "成品牙导板"),
    ADD_SUBTRACT(9, 1, 3, "精修切削导板"),
    CUSTOM_TRAY(10, 1, 4, "个性化托盘");


    /**
     * 工艺参数类型
     */
    private final Integer code;

    /**
     * 加工类型 0:切削 1:打印
     */
    private final Integer processType;
    /**
     * 工艺参数 0通用:
     * 切削:1:一步法;2:齿侧充胶;3:龈侧充胶;4:双色立体盘;5:分体式粘接精修
     * 打印:1:一步法;2:成品牙装盒导板;3:精修切削导板;4:个性化托盘
     */
    private final Integer subProcessType;
    /**
     * 描述
     */
    private final String desc;

    /**
     * processType is unboxed, so it must not be null. A value of 0 picks the cutting subtype and
     * any other value picks the printing subtype. For example, (0, 2, any) gives 3 and (1, any, 3)
     * gives 9. processType 2 matches no constant and gives null, and so does a null subtype.
     */
    public static Integer getCode(Integer processType, Integer cuttingProcessType, Integer printingProcessType) {
        Integer type = processType == 0 ? cuttingProcessType : printingProcessType;
        // The method reference resolves to the Lombok instance getter getCode(), not to this
        // static overload.
        return Arrays.stream(TechnologyProcessEnum.values())
                .filter(item -> item.processType.equals(processType) && item.subProcessType.equals(type))
                .map(TechnologyProcessEnum::getCode)
                .findFirst()
                .orElse(null);
    }
}
