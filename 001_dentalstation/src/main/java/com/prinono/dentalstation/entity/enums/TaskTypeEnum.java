/*
 * Catalogues file transfer task kinds, each with a string code, a Chinese label and a unique int
 * type from 0 to 36. Lookups by type or by code scan values() linearly and fall back to UNKNOWN
 * instead of returning null. A third lookup turns a ModelTypeEnum code into the matching download
 * task.
 */
package com.prinono.dentalstation.entity.enums;

import lombok.Getter;

/**
 * Lombok generates getCode, getMsg and getType, which the lookups below call.
 */
@Getter
public enum TaskTypeEnum {

    UNKNOWN("unknown", "未知", 0),
    SCAN_UPLOAD("scanUpload", "扫描上传", 1),
    SCAN_DOWNLOAD("scanDownload", "扫描模型下载", 2),
    CAD_UPLOAD("cadUpload", "CAD上传", 3),
    CAD_DOWNLOAD("cadDownload", "CAD下载", 4),
    CAD_TEMP_UPLOAD("cadTempUpload", "cad 临时文件 上传", 5),
    CAD_TEMP_DOWN("cadTempDownload", "cad 临时文件 下载", 6),
    CAM_UPLOAD("camUpload", "CAM上传", 7),
    NC_DOWNLOAD("ncDownload", "nc文件下载", 8),
    ME_REPAIR_UPLOAD("up3dModelEditor", "模型编辑修复上传", 9),
    ME_DIE_SPLIT_UPLOAD("up3dDieSplit", "模型编辑代型上传", 10),
    MODEL_EDIT_TEMP_UPLOAD("modelEditTempUpload", "模型编辑上传", 11),
    MODEL_EDIT_TEMP_DOWN("modelEditTempDownload", "模型编辑上传", 12),
    /**
     * Labels are not unique (types 1 and 13 share one upload label, and 18 and 19 share another),
     * so only code and type tell constants apart.
     */
    SCAN_INTRAORAL_UPLOAD("scanIntraoralUpload", "扫描上传", 13),
    CAM_DOWNLOAD("camDownload", "CAM文件下载", 14),
    CAM_TEMP_DOWNLOAD("camTempDownload", "CAM文件下载", 15),
    ME_REPAIR_DESIGN_DOWNLOAD("meRepairDesignDownload", "模型修复模型", 16),
    ME_REPAIR_NO_DESIGN_DOWNLOAD("meRepairNoDesignDownload", "不用于设计的模型修复模型", 17),
    ME_DIE_SPLIT_DOWNLOAD("meDieSplitDownload", "代型文件", 18),
    SCAN_RESULT_JSON_DOWNLOAD("scanResultJsonDownload", "代型文件", 19),

    CHAIR_CAD_UPLOAD("chairCadUpload", "cadCam的设计文件上传", 20),
    CHAIR_CAM_UPLOAD("chairCamUpload", "cadCam的排版文件上传", 21),

    CHAIR_CAD_TEMP_UPLOAD("chairCadTemp", "cadCam的过程文件上传", 22),

    EXO_SCAN_UPLOAD("exoScanUpload", "exo使用的转换后的扫描模型", 23),

    ME_REPAIR_TEMP_UPLOAD("meRepairTemp", "模型修整过程文件上上传", 24),
    ME_DIE_SPLIT_TEMP_UPLOAD("meSplitTemp", "模型生成底座文件上传", 25),

    MARGIN_LINE_JSON_UPLOAD("marginLine", "颈缘线编辑工具json上传", 26),

    AI_CAD_UPLOAD("aiCrown", "ai设计上传", 27),

    AI_CAD_DOWNLOAD("aiCrownDownload", "ai设计下载", 28),
    AI_DIE_SPLIT_DOWNLOAD("aiDieSplitDownload", "ai代型底座下载", 29),
    AI_CAD_TEMP_UPLOAD("aiCrownTempUpload", "ai设计过程文件上传", 30),
    CHAIR_SINGLE_CAD_UPLOAD("crownGenerator", "cadCam的单冠设计文件上传", 31),
    CHAIR_SINGLE_CAD_TEMP_UPLOAD("crownGeneratorTemp", "cadCam的单冠过程文件上传", 32),
    LOCAL_ORDER_IMPORT_FILE("localOrderImportFile", "本地订单导入文件上传", 33),
    DENTURE_CAD_UPLOAD("dentureCadUpload", "全口CAD文件上传", 34),
    DENTURE_CAD_TEMP_DOWNLOAD("dentureCadTemp", "dentureCad的过程文件下载", 35),
    GUM_MODEL_DOWNLOAD("gumModelDownload", "排龈文件下载", 36)
    ;

    private final String code;

    private final String msg;

    private final int type;

    TaskTypeEnum(String code, String msg, int type) {
        this.code = code;
        this.msg = msg;
        this.type = type;
    }

    /**
     * Returns the first constant whose type matches, and since types are unique that is the only
     * match. Type 0 and an unlisted value such as 37 both give UNKNOWN, so a caller cannot tell
     * them apart.
     */
    public static TaskTypeEnum getByType(int type) {
        for (TaskTypeEnum value : values()) {
            if (value.getType() == type) {
                return value;
            }
        }
        return UNKNOWN;
    }

    /**
     * The constant's code is the receiver, so a null argument matches nothing and yields UNKNOWN
     * rather than throwing. Matching is case-sensitive, so "camupload" also gives UNKNOWN.
     */
    public static TaskTypeEnum getByCode(String code) {
        for (TaskTypeEnum value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return UNKNOWN;
    }

    /**
     * Tests ModelTypeEnum codes in a fixed chain, and the first match wins. Several model types
     * share one task: both scan kinds give SCAN_DOWNLOAD and the three temp kinds give
     * CAD_TEMP_DOWN. Any code not listed yields UNKNOWN.
     */
    public static TaskTypeEnum getDownloadTypeByModelType(int modelType) {
        if (ModelTypeEnum.SCAN_MODEL.code == modelType ||
                ModelTypeEnum.SCAN_ORAL.code == modelType) {
            return SCAN_DOWNLOAD;
        } else if (ModelTypeEnum.CAD_MODEL.code == modelType) {
            return CAD_DOWNLOAD;
        } else if (ModelTypeEnum.CAD_TEMP.code == modelType ||
                ModelTypeEnum.EXO_CAD_TEMP.code == modelType ||
                ModelTypeEnum.CAD_CAM_TEMP.code == modelType) {
            return CAD_TEMP_DOWN;
        } else if (ModelTypeEnum.ME_REPAIR_DESIGN.code == modelType) {
            return ME_REPAIR_DESIGN_DOWNLOAD;
        } else if (ModelTypeEnum.ME_REPAIR_NO_DESIGN.code == modelType) {
            return ME_REPAIR_NO_DESIGN_DOWNLOAD;
        } else if (ModelTypeEnum.ME_DIE_SPLIT.code == modelType) {
            return ME_DIE_SPLIT_DOWNLOAD;
        } else if (ModelTypeEnum.SCAN_RESULT.code == modelType) {
            return SCAN_RESULT_JSON_DOWNLOAD;
        } else if (ModelTypeEnum.MARGIN_LINE_JSON.code == modelType) {
            return AI_CAD_DOWNLOAD;
        } else if (ModelTypeEnum.GUM_MODEL.code == modelType) {
            return GUM_MODEL_DOWNLOAD;
        }
        return UNKNOWN;
    }
}
