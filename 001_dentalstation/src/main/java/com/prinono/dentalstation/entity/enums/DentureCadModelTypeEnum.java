/*
 * Codes for the kinds of denture CAD model file, each with a unique int code from 0 to 18 and a
 * Chinese description. fromCode maps a stored code back to its constant. needCamCodeList gives the
 * subset of codes 1 through 9, the arch, gingiva and tooth models, and leaves out 0 and 10 to 18.
 */
package com.prinono.dentalstation.entity.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 义齿cad文件类型
 */
public enum DentureCadModelTypeEnum {

    NC_FILE(0, "nc文件"),
    INTEGRATED_UPPER_ARCH(1, "一体式上颌牙弓"),
    INTEGRATED_LOWER_ARCH(2, "一体式下颌牙弓"),
    SPLIT_UPPER_GINGIVA(3, "分体式上颌牙龈"),
    SPLIT_LOWER_GINGIVA(4, "分体式下颌牙龈"),
    SPLIT_SINGLE_TOOTH(5, "分体式单颗牙齿（记录牙位号）"),
    SPLIT_UPPER_TEETH_FUSION(6, "分体式上颌牙齿融合模型"),
    SPLIT_LOWER_TEETH_FUSION(7, "分体式下颌牙齿融合模型"),
    SPLIT_UPPER_SEGMENT_TEETH_FUSION(8, "分体式上颌分段牙齿融合模型（记录分段）"),
    SPLIT_LOWER_SEGMENT_TEETH_FUSION(9, "分体式下颌分段牙齿融合模型（记录分段）"),
    EXTENSION_DATA(10, "扩展数据"),

    BOX_GUIDE_UPPER_TOP(11, "装盒导板上颌上部"),
    BOX_GUIDE_UPPER_BOTTOM(12, "装盒导板上颌下部"),
    BOX_GUIDE_LOWER_TOP(13, "装盒导板下颌上部"),
    BOX_GUIDE_LOWER_BOTTOM(14, "装盒导板下颌下部"),

    TOOTH_GUIDE_UPPER(15, "牙齿导板上颌"),
    TOOTH_GUIDE_LOWER(16, "牙齿导板下颌"),
    ROOT_GRIND_GUIDE_UPPER(17, "牙根磨除导板上颌"),
    ROOT_GRIND_GUIDE_LOWER(18, "牙根磨除导板下颌"),
    ;

    private final int code;
    private final String desc;

    DentureCadModelTypeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Builds a new mutable list on every call, so a caller may change it without affecting later
     * calls. The order follows the code values.
     */
    public static List<Integer> needCamCodeList() {
        List<Integer> list = new ArrayList<>();
        list.add(INTEGRATED_UPPER_ARCH.code);
        list.add(INTEGRATED_LOWER_ARCH.code);
        list.add(SPLIT_UPPER_GINGIVA.code);
        list.add(SPLIT_LOWER_GINGIVA.code);
        list.add(SPLIT_SINGLE_TOOTH.code);
        list.add(SPLIT_UPPER_TEETH_FUSION.code);
        list.add(SPLIT_LOWER_TEETH_FUSION.code);
        list.add(SPLIT_UPPER_SEGMENT_TEETH_FUSION.code);
        list.add(SPLIT_LOWER_SEGMENT_TEETH_FUSION.code);
        return list;
    }

    /**
     * A linear scan over the constants. An unknown code, such as 19, throws
     * IllegalArgumentException rather than returning null.
     */
    public static DentureCadModelTypeEnum fromCode(int code) {
        for (DentureCadModelTypeEnum type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown NcFileType code: " + code);
    }
}
