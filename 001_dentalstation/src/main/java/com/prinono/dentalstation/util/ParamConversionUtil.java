/*
 * Stateless static lookups that turn one set of numeric option codes into another. Each method
 * compares its input with a fixed list of values and returns the matching output, or a default of
 * 0 when nothing matches. The last two methods turn ToothEnum tooth type codes and denture CAD
 * type codes into CAM style name strings. No state is shared, so the methods can be called in any
 * order.
 */
package com.prinono.dentalstation.util;

import com.prinono.dentalstation.entity.enums.ToothEnum;

/**
 * 供三端参数过滤
 *
 */
public class ParamConversionUtil {

    /*===================================连接参数相关begin======================================*/

    /**
     * 获取模型来源
     *
     * @return
     */
    public static int getSourceType(int sourceType) {
        // Inputs 1, 2 and 3 become 0, 1 and 2, one less each. Any other value, including 0 or a
        // negative, also gives 0, so from the result alone 1 can't be told apart from an unknown
        // code.
        int source = 0;
        if (sourceType == 1) {
            source = 0;
        } else if (sourceType == 2) {
            source = 1;
        } else if (sourceType == 3) {
            source = 2;
        }
        return source;
    }

    /**
     * 获取是否义齿
     *
     * @return
     */
    public static int getDentureType(int dentureType) {
        // Only 2 yields 1; 1 and every other input yield 0.
        int denture = 0;
        if (dentureType == 1) {
            denture = 0;
        } else if (dentureType == 2) {
            denture = 1;
        }
        return denture;
    }

    /**
     * 获取对颌情况
     *
     * @return
     */
    public static int getHasopposite(int hasOpposite) {
        // Several inputs share an output: 2 and 6 both give 1, and 3 and 7 both give 2. From 8 to
        // 11 the output is the input minus 2, e.g. 10 gives 8. No input produces 4, and 1 and
        // unknown codes both give 0.
        int opposite = 0;
        if (hasOpposite == 1) {
            opposite = 0;
        } else if (hasOpposite == 2 || hasOpposite == 6) {
            opposite = 1;
        } else if (hasOpposite == 3 || hasOpposite == 7) {
            opposite = 2;
        } else if (hasOpposite == 4) {
            // 0：对颌无牙或空（默认对颌无牙），1：对颌有牙，2：对颌固定桥，3.对颌义齿，4.对颌种植，5.咬合夹板
            // 6：对颌烤瓷金属冠，7：对颌树脂烤瓷冠，8：对颌树脂患者自己牙，9：对颌树脂金属嵌体，10：对颌树脂树脂嵌体，11：对颌树脂树脂贴面
            opposite = 3;
        } else if (hasOpposite == 5) {
            // Input 5 keeps its own value instead of shifting down like its neighbours.
            opposite = 5;
        } else if (hasOpposite == 8) {
            opposite = 6;
        } else if (hasOpposite == 9) {
            opposite = 7;
        } else if (hasOpposite == 10) {
            opposite = 8;
        } else if (hasOpposite == 11) {
            opposite = 9;
        }
        return opposite;
    }

    /**
     * 获取正畸对颌情况
     *
     * @return
     */
    public static int getHasoppositeOrtho(int hasopposite) {
        // Passes through only the value 1; every other input, such as 2, becomes 0.
        int numReturn = 0;
        if (hasopposite == 1) {
            numReturn = hasopposite;
        }
        return numReturn;
    }

    /**
     * 获取正畸对颌颌情况
     * 0 全颌，1 上颌， 2 下颌
     * @param hasoppositeJaw
     * @return
     */
    public static int getHasoppositeJawOrtho(int hasoppositeJaw){
        // Both 1 and 2 give 0, 3 gives 1, 4 gives 2 and 5 gives 6; unknown values also give 0.
        int numReturn = 0;
        if(hasoppositeJaw == 1 || hasoppositeJaw == 2){
            numReturn = 0;
        } else if(hasoppositeJaw == 3){
            numReturn = 1;
        } else if(hasoppositeJaw == 4){
            numReturn = 2;
        } else if(hasoppositeJaw == 5){
            numReturn = 6;
        }
        return  numReturn;
    }

    /**
     * 获取牙弓颌别
     *
     * @return
     */
    public static int getDentalArch(int gumType) {
        // 2 gives 1; 1 and anything else give 0.
        int arch = 0;
        if (gumType == 1) {
            arch = 0;
        } else if (gumType == 2) {
            arch = 1;
        }
        return arch;
    }

    /**
     * 获取植体种类
     *
     * @return
     */
    public static Integer getImplantType(long implantType) {
        // The long id is matched against 13, 19, 15 and 16, which return 1 to 4 in that order. The
        // result is boxed, and any other id gives 0, never null.
        Integer type = 0;
        if (implantType == 13) {
            // 旋转骨内种植（韧帶）
            type = 1;
        } else if (implantType == 19) {
            // 韧带种植-胶原蛋白
            type = 2;
        } else if (implantType == 15) {
            // 实心种植体
            type = 3;
        } else if (implantType == 16) {
            // 空心种植体
            type = 4;
        }
        return type;
    }

    /**
     * Collapses the four ids that getImplantType accepts into one flag: any of them gives 1,
     * anything else 0. For example, 19 gives 2 from getImplantType but 1 here.
     */
    public static Integer getIntraoralImplantType(long implantType) {
        Integer type = 0;
        if (implantType == 13 || implantType == 19 ||
                implantType == 15 || implantType == 16) {
            // 旋转骨内种植（韧帶）= 13
            // 韧带种植-胶原蛋白 = 19
            // 实心种植体 = 15
            // 空心种植体 = 16
            type = 1;
        }
        return type;
    }

    /**
     * 获取扫描邻牙状态
     *
     * @return
     */
    public static int getScanAdjacent(int adjacentType) {
        // Same shift as getSourceType: 1, 2 and 3 map to 0, 1 and 2, and anything else maps to 0.
        int location = 0;
        if (adjacentType == 1) {
            location = 0;
        } else if (adjacentType == 2) {
            location = 1;
        } else if (adjacentType == 3) {
            location = 2;
        }
        return location;
    }

    /**
     * 0：无效参数，1：桩核冠，2：嵌体，3：贴面，4：全冠，5：高嵌体，6：贴面戒指,7：个人基台，8：内冠，9，贴面戒指, 10:内冠预备体引导，11：种植牙预备体，12：桩核冠预备体
     * 获取牙齿预备体类型
     *
     * @return
     */
    public static int getPreparationType(int preparationType) {
        // The mapping is not a plain offset. 1 and 2 keep their values, 3 gives 5, 4 gives 3, 5
        // gives 7 and 6 stays 6. From 7 to 9 the output adds 1, and from 10 to 12 it adds 3 (11
        // gives 14). Outputs 4, 11 and 12 are never produced, and unknown inputs give 0.
        int pertype = 0;
        if (preparationType == 1) {
            pertype = 1;
        } else if (preparationType == 2) {
            pertype = 2;
        } else if (preparationType == 3) {
            pertype = 5;
        } else if (preparationType == 4) {
            pertype = 3;
        } else if (preparationType == 5) {
            pertype = 7;
        } else if (preparationType == 6) {
            pertype = 6;
        } else if (preparationType == 7) {
            pertype = 8;
        } else if (preparationType == 8) {
            pertype = 9;
        } else if (preparationType == 9) {
            pertype = 10;
        } else if (preparationType == 10) {
            pertype = 13;
        } else if (preparationType == 11) {
            pertype = 14;
        } else if (preparationType == 12) {
            pertype = 15;
        }
        return pertype;
    }


    /*===================================连接参数相关end======================================*/

    public static String getCamStyleTypeName(Integer machineConfigId, Integer type, Integer gingivalBaseOutputMode) {

        String name = "";

        // A machineConfigId of 2 wins over every type code and returns "Premill" at once. A null
        // id skips this check instead of failing.
        if (machineConfigId != null && machineConfigId == 2) {

            return "Premill";
        }

        // Each branch compares type with a ToothEnum code. An unmatched type keeps the
        // empty-string default, so unknown codes return "" rather than null.
        if (type == ToothEnum.TOOTH_INNER_CROWN_TYPE.code) {
            name = "Coping";
        } else if (type == ToothEnum.TOOTH_CROWN_BACK_CUT_TYPE.code ||
                type == ToothEnum.TOOTH_WAX_CROWN_BACK_CUT_TYPE.code ||
                type == ToothEnum.TOOTH_FULL_CROWN_TYPE.code ||
                type == ToothEnum.TOOTH_WAX_FULL_CROWN_TYPE.code) {
            name = "Crown";
        } else if (type == ToothEnum.TOOTH_BRIDGE_TYPE.code) {
            name = "CrownBridge";
        } else if (type == ToothEnum.TOOTH_INLAY_TYPE.code) {
            name = "Inlay";
        } else if (type == ToothEnum.TOOTH_HIGH_INLAY_TYPE.code) {
            name = "Onlay";
        } else if (type == ToothEnum.TOOTH_VENEER_TYPE.code) {
            name = "Veneer";
        } else if (type == ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_TYPE.code) {
            name = "Abutment";
        } else if (type == ToothEnum.TOOTH_ROD_CLAMP_TYPE.code) {
            name = "AbutmentBridge";
        } else if (type == ToothEnum.TOOTH_SCREW_RETAINED_TYPE.code ||
                type == ToothEnum.TOOTH_SCREW_RETAINED_MANUAL_POSITIONING_TYPE.code ||
                type == ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_MANUAL_POSITIONING_TYPE.code) {
            name = "AbutmentCrown";
        } else if (type == ToothEnum.POST_CORE.code) {
            name = "Post";

        } else if (type == ToothEnum.IMPLANT_BRIDGE.code) {
            name = "ImplantBridge";

        } else if (type == -1) {
            name = "AbutmentCrown";

        }
        // This check runs after the chain above and overwrites any name set there, so upper and
        // lower tray codes always end with a denture name. Only a mode of exactly 1 gives
        // "FullDenture"; any other mode, e.g. 0 or 2, gives "DentureNoTeeth". Comparing the
        // Integer mode with 1 unboxes it, so it must not be null when a tray code is passed.
        if (type == ToothEnum.UP_DENTAL_TRAY.code || type == ToothEnum.DOWN_DENTAL_TRAY.code) {
            if (gingivalBaseOutputMode == 1) {
                name = "FullDenture";
            } else {
                name = "DentureNoTeeth";
            }

        }
        return name;
    }


    public static String dentureCadTypeToCamStyleType(Integer dentureCadType) {
        String result;
        // Switching on an Integer unboxes it, so dentureCadType must not be null. Codes 1-2, 3-4
        // and 5-9 fall through in groups to three names. Any other code, e.g. 0 or 10, returns
        // null, whereas getCamStyleTypeName returns "".
        switch (dentureCadType) {
            case 1:
            case 2:
                result = "FullDenture";
                break;
            case 3:
            case 4:
                result = "DentureNoTeeth";
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                result = "DentureTeeth";
                break;
            default:
                result = null;
                break;
        }
        return result;
    }
}
