/*
 * Maps a material name used by the strategy to the matching authorisation material name.
 */
package com.prinono.dentalstation.entity.enums;

/**
 * 策略需要的材料参数与后台authMaterial的映射
 */
public enum CamAuthMatarialEnum {
    ZI("zi", "zirconia"),
    PREMILL("premill", "tiBar"),
    ENAMIC("enamic", "glass"),
    SINTERING_METAL("sintering-metal", "softMetal");

    public final String strategy;
    public final String auth;

    /**
     * Fields are set by name, so the order of assignment does not matter.
     */
    CamAuthMatarialEnum(String strategy, String auth) {
        this.auth = auth;
        this.strategy = strategy;
    }

    /**
     * 获取CAMauth名称
     *
     * @param strategy 策略名称
     * @return CAMauth名称
     */
    public static String getCamAuthName(String strategy) {
        // Returns the matching auth name, for example "zi" gives "zirconia". An unknown name such
        // as "pmma" is returned unchanged, and null returns null.
        for (CamAuthMatarialEnum camAuthMatarialEnum : values()) {
            if (camAuthMatarialEnum.strategy.equals(strategy)) {
                return camAuthMatarialEnum.auth;
            }
        }
        return strategy;
    }
}
