/*
 * Lists automatic layout error codes as dotted strings. judgeCode tests whether a string is one of
 * them. Each constant's name is its code with the dot replaced by an underscore.
 */
package com.prinono.dentalstation.entity.enums;

/**
 * 自动排版错误码
 */
public enum AutoCamErrorEnum {
    generateTool_mwdfNotExist("generateTool.mwdfNotExist"),
    strategy_FileNotExist("strategy.FileNotExist"),
    strategy_encodeError("strategy.encodeError"),
    strategy_unSupport("strategy.unSupport"),
    mill_algoError("mill.algoError"),
    margin_featureLineInvalid("margin.featureLineInvalid"),
    angle_mainDirectionReverse("angle.mainDirectionReverse"),
    angle_directionOverLimitCritical("angle.directionOverLimitCritical"),
    angle_directionOverLimitLight("angle.directionOverLimitLight"),
    pin_noPin("pin.noPin"),
    /**
     * 生成铣刀错误："多齿桥孔坐标与类型不一致"
     */
    generateTool_perforatedModelTypeNotMatch("generateTool.perforatedModelTypeNotMatch"),
    /**
     * 单元类型不匹配
     */
    generateTool_unitRegionInvalid("generateTool.unitRegionInvalid");
    /**
     * Private with no getter, so judgeCode is the only way to test against these codes.
     */
    private final String code;

    AutoCamErrorEnum(String status) {
        this.code = status;
    }

    /**
     * Scans every constant and compares codes exactly: "pin.noPin" gives true, while "pin_noPin"
     * or null gives false because String.equals never matches null.
     */
    public static Boolean judgeCode(String code) {
        for (AutoCamErrorEnum autoCamErrorEnum : AutoCamErrorEnum.values()) {
            if (autoCamErrorEnum.code.equals(code)) {
                return true;
            }

        }
        return false;
    }
}
