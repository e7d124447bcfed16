/*
 * Tags stored model and process files by kind; codes 1 to 19 run consecutively while NC_FILE
 * stands apart at 99, each with a Chinese label.
 */
package com.prinono.dentalstation.entity.enums;

public enum ModelTypeEnum {
    SCAN_MODEL(1, "模型扫描"),
    SCAN_ORAL(2, "口腔扫描"),
    CAD_MODEL(3, "CAD模型"),
    CAD_TEMP(4, "UPCAD设计过程文件"),
    ME_REPAIR_DESIGN(5, "模型编辑修复文件"),
    ME_REPAIR_NO_DESIGN(6, "不用于设计的模型编辑修复文件"),
    ME_DIE_SPLIT(7, "模型编辑代型底座"),
    SCAN_RESULT(8, "扫描结果json"),
    CAD_CAM_TEMP(9, "CadCam过程文件"),
    EXO_CAD_TEMP(10, "ExoCad过程文件"),
    ME_REPAIR_TEMP(11, "模型修整过程文件"),
    ME_DIE_SPLIT_TEMP(12, "模型生成底座过程文件"),
    MARGIN_LINE_JSON(13, "颈缘线文件"),
    GEN_BASE(14, "智能生成的代型底座"),
    AI_CAD_TEMP(15, "AiCad过程文件"),
    AI_CAD_UNCONFIRMED(16, "AiCad未确认的文件"),
    FINISHED_TEETH(17, "成品牙"),
    GUM_MODEL(18, "牙龈文件（一键排龈）"),
    OTHER_DENTURE_CAD_TEETH(19, "其他设计模型"),
    NC_FILE(99, "NC文件");

    public final int code;
    public final String msg;

    ModelTypeEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
