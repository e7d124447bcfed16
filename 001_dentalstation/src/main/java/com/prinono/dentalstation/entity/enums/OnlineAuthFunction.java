/*
 * Lists the online-licensed platform features, each with a dotted permission code and a Chinese
 * description.
 */
package com.prinono.dentalstation.entity.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 在线授权功能
 */
public enum OnlineAuthFunction {
    AI_CROWN("platform.aiCrown", "ai冠"),
    AUTO_CAM("platform.autoCam", "自动排版"),
    TEETH_FIND("platform.teethFind", "称重找牙"),
    AUTO_GEN_BASE("platform.autoGenerateBase", "自动生成底座");

    public final String code;
    public final String desc;

    OnlineAuthFunction(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Collects the codes in declaration order through Stream.toList, which returns an unmodifiable
     * list.
     */
    public static List<String> codes() {

        return Arrays.stream(OnlineAuthFunction.values()).map(function -> function.code).toList();
    }
}
