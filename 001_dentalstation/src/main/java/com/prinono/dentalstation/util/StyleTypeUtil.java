/*
 * Classifies a tooth style code into the groups "plant", inlay, veneer, wax and bridge by checking
 * it against fixed ToothEnum codes. The sets are built once at class load, and each check is an
 * independent hash lookup.
 */
package com.prinono.dentalstation.util;

import com.prinono.dentalstation.entity.enums.ToothEnum;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class StyleTypeUtil {

    /**
     * This set backs isPlant and holds the screw-retained, personalized-abutment and rod-clamp
     * codes, including their manual-positioning variants.
     */
    private static final Set<Integer> PLANT_TYPES = new HashSet<>(Arrays.asList(
            ToothEnum.TOOTH_SCREW_RETAINED_MANUAL_POSITIONING_TYPE.code,
            ToothEnum.TOOTH_SCREW_RETAINED_TYPE.code,
            ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_MANUAL_POSITIONING_TYPE.code,
            ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_TYPE.code,
            ToothEnum.TOOTH_ROD_CLAMP_TYPE.code
    ));

    private static final Set<Integer> INLAY_TYPES = new HashSet<>(Arrays.asList(
            ToothEnum.TOOTH_INLAY_TYPE.code,
            ToothEnum.TOOTH_HIGH_INLAY_TYPE.code
    ));

    private static final Set<Integer> WAX_TYPES = new HashSet<>(Arrays.asList(
            ToothEnum.TOOTH_WAX_FULL_CROWN_TYPE.code,
            ToothEnum.TOOTH_WAX_CROWN_BACK_CUT_TYPE.code,
            ToothEnum.TOOTH_WAX_BRIDGE_TYPE.code
    ));

    private static final Set<Integer> BRIDGE_TYPES = new HashSet<>(Arrays.asList(
            ToothEnum.TOOTH_INNER_CROWN_BRIDGE_TYPE.code,
            ToothEnum.TOOTH_FULL_CROWN_BRIDGE_TYPE.code,
            ToothEnum.TOOTH_CROWN_BACK_CUT_BRIDGE_TYPE.code
    ));

    public static boolean isPlant(Integer styleType) {
        // A null styleType returns false here, because HashSet.contains accepts null.
        return PLANT_TYPES.contains(styleType);
    }

    public static boolean isInlay(Integer styleType) {
        return INLAY_TYPES.contains(styleType);
    }

    public static boolean isVeneer(Integer styleType) {
        return ToothEnum.TOOTH_VENEER_TYPE.code == styleType;
    }

    public static boolean isWax(Integer styleType) {
        return WAX_TYPES.contains(styleType);
    }

    public static boolean isBridge(Integer styleType) {
        return BRIDGE_TYPES.contains(styleType);
    }
}
