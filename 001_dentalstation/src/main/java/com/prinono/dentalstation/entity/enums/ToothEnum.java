/*
 * Describes each tooth restoration type with an int code from 0 to 23, a Chinese label, and names
 * used elsewhere: a type name, a parameter name, an Excel column name and an offset distance
 * stored as text. Lookups go by code or by parameter name and return null when nothing matches.
 * isBridge tests a code against a fixed subset.
 */
package com.prinono.dentalstation.entity.enums;

import java.util.Objects;

public enum ToothEnum {
    TOOTH_BRIDGE_TYPE(0, "齿桥", "BridgeType", "bridge", "Bridge", "3.5"),
    TOOTH_INNER_CROWN_TYPE(1, "内冠", "InnercrownType", "coping", "Coping", "2.8"),
    TOOTH_FULL_CROWN_TYPE(2, "全冠", "FullcrownType", "crown", "Crown", "2.8"),
    TOOTH_CROWN_BACK_CUT_TYPE(3, "回切冠", "CrownbackcutType", "reduceCoping", "Reduced Crown", "2.8"),
    TOOTH_INNER_CROWN_BRIDGE_TYPE(4, "内冠桥体", "InnercrownBridgeType", "copingPontic", "Coping Pontic", "2.8"),
    TOOTH_FULL_CROWN_BRIDGE_TYPE(5, "全冠桥体", "FullcrownBridgeType", "crownPontic", "Crown Pontic", "2.8"),
    TOOTH_CROWN_BACK_CUT_BRIDGE_TYPE(6, "回切冠桥体", "CrownbackcutBridgeType", "reduceCopingPontic", "Reduced Coping Pontic", "2.8"),
    TOOTH_INLAY_TYPE(7, "嵌体", "InlayType", "inlay", "Inlay", "2.8"),
    TOOTH_HIGH_INLAY_TYPE(8, "高嵌体", "HighInlayType", "onlay", "Onlay", "2.8"),
    TOOTH_VENEER_TYPE(9, "贴面", "veneerType", "veneer", "Veneer", "2.8"),
    TOOTH_WAX_FULL_CROWN_TYPE(10, "蜡型全冠", "WaxFullcrownType", "waxCrown", "Wax-up Crown", "2.8"),
    TOOTH_WAX_CROWN_BACK_CUT_TYPE(11, "蜡型回切冠", "WaxCrownBackcutType", "waxReduceCoping", "Wax-up Reduced Crown", "2.8"),
    TOOTH_WAX_BRIDGE_TYPE(12, "蜡型桥体", "WaxBridgeType", "waxPontic", "Wax-up Pontic", "2.8"),
    TOOTH_PERSONALIZE_ABUTMENT_TYPE(13, "个性化基台", "PersonalizeAbutmentType", "abutment", "Customized Abutment", "2.8"),
    TOOTH_ROD_CLAMP_TYPE(14, "杆卡", "RodClampType", "bar", "Bar", "3.5"),
    TOOTH_SCREW_RETAINED_TYPE(15, "螺丝固位", "ScrewretainedType", "without_abutment", "Screw Retained", "2.8"),
    /**
     * This shares name and paramName with code 15, so getByParamName("without_abutment") always
     * returns code 15, never this constant.
     */
    TOOTH_SCREW_RETAINED_MANUAL_POSITIONING_TYPE(16, "螺丝固位手动定位", "ScrewretainedType", "without_abutment", "Screw Retained(positioning)", "2.8"),
    UP_DENTAL_TRAY(17, "上颌牙托", "UpDentalTray", "dentalTrayUp", "UpDentalTray", "3.5"),
    DOWN_DENTAL_TRAY(18, "下颌牙托", "DownDentalTray", "dentalTrayDown", "DownDentalTray", "3.5"),
    TOOTH_PERSONALIZE_ABUTMENT_MANUAL_POSITIONING_TYPE(19, "个性化基台手动", "PersonalizeAbutmentManualType", "CustomAbutmentManual", "Customized Abutment(positioning)", "2.8"),
    INNER_CROWN_SLEEVE(20, "套筒冠内冠", "InnerCrownSleeve", "", "", "2.8"),
    FULL_CROWN_SLEEVE(21, "套筒冠外(全)冠", "FullCrownSleeve", "", "", "2.8"),
    POST_CORE(22, "桩核", "", "", "", "2.8"),

    IMPLANT_BRIDGE(23, "种植桥", "", "", "", "3.5"),
    ;


    public final int code;
    public final String msg;
    /**
     * This field is separate from the inherited Enum.name(): TOOTH_BRIDGE_TYPE.name is
     * "BridgeType", while its name() is "TOOTH_BRIDGE_TYPE".
     */
    public final String name;

    public final String paramName;

    public final String excelName;

    public final String offsetDistance;

    ToothEnum(int code, String msg, String name, String paramName, String excelName, String offsetDistance) {
        this.code = code;
        this.msg = msg;
        this.name = name;
        this.paramName = paramName;
        this.excelName = excelName;
        this.offsetDistance = offsetDistance;
    }

    /**
     * Scans values() linearly, and codes are unique, so getByCode(2) gives TOOTH_FULL_CROWN_TYPE
     * and 24 gives null.
     */
    public static ToothEnum getByCode(int code) {
        for (ToothEnum value : ToothEnum.values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

    /**
     * Matches case-sensitively and returns the first constant in declaration order. Every constant
     * has a non-null paramName, so a null argument yields null instead of throwing.
     */
    public static ToothEnum getByParamName(String paramName) {
        for (ToothEnum value : ToothEnum.values()) {
            if (value.paramName.equals(paramName)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Boxes the code so that an unknown name can return null; "crown" gives 2 and "Crown" gives
     * null.
     */
    public static Integer getCodeByParamName(String paramName) {
        ToothEnum value = ToothEnum.getByParamName(paramName);
        if (value != null) {
            return value.code;
        }
        return null;
    }

    /**
     * Objects.equals makes a null type return false. Only codes 0, 4, 5, 6 and 15 count, so
     * TOOTH_WAX_BRIDGE_TYPE (12), TOOTH_SCREW_RETAINED_MANUAL_POSITIONING_TYPE (16) and
     * IMPLANT_BRIDGE (23) give false.
     */
    public static Boolean isBridge(Integer type){
        return Objects.equals(type, ToothEnum.TOOTH_BRIDGE_TYPE.code)
                || Objects.equals(type, ToothEnum.TOOTH_SCREW_RETAINED_TYPE.code)
                || Objects.equals(type, ToothEnum.TOOTH_INNER_CROWN_BRIDGE_TYPE.code)
                || Objects.equals(type, ToothEnum.TOOTH_CROWN_BACK_CUT_BRIDGE_TYPE.code)
                || Objects.equals(type, ToothEnum.TOOTH_FULL_CROWN_BRIDGE_TYPE.code);
    }
}
