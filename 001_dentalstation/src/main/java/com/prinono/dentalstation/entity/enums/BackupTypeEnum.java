/*
 * Pairs each backup kind with a stored string code and a label. getByCode looks up a constant by
 * its code. getCommonTypeCode lists the codes of all constants except DELETE.
 */
package com.prinono.dentalstation.entity.enums;

import java.util.ArrayList;
import java.util.List;

public enum BackupTypeEnum {
    /**
     * 全部
     */
    ALL("all", "全量备份"),
    /**
     * 订单信息
     */
    ORDER_INFO("order_info", "订单信息"),
    /**
     * 扫描模型
     */
    SCAN_MODEL("scan_model", "扫描模型"),
    /**
     * 模型编辑模型
     */
    MODEL_EDITOR("model_editor", "模型编辑模型"),
    MODEL_EDITOR_CAD_USE("model_editor_cad_use", "模型编辑用于设计模型"),
    MODEL_EDITOR_DIE_SPLIT("model_editor_die_split", "模型编辑代型分割模型"),
    /**
     * 设计模型
     */
    CAD_MODEL("cad_model", "设计模型"),
    /**
     * nc文件
     */
    NC_FILE("nc_file", "NC文件"),
    /**
     * 删除
     */
    DELETE("delete", "订单删除");
    public final String code;
    public final String msg;

    BackupTypeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * 根据code获取备份枚举类型
     *
     * @param code 备份code
     * @return 备份枚举类型
     */
    public static BackupTypeEnum getByCode(String code) {
        // Matches exactly and is case-sensitive; a null or unknown code falls through to null, so
        // callers must check the result.
        for (BackupTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 获取常用备份类型的code集合
     */
    public static List<String> getCommonTypeCode() {
        // Builds a new list on each call, in declaration order, leaving out DELETE; add any new
        // common type here by hand.
        List<String> list = new ArrayList<>();
        list.add(ALL.code);
        list.add(ORDER_INFO.code);
        list.add(SCAN_MODEL.code);
        list.add(MODEL_EDITOR.code);
        list.add(MODEL_EDITOR_CAD_USE.code);
        list.add(MODEL_EDITOR_DIE_SPLIT.code);
        list.add(CAD_MODEL.code);
        list.add(NC_FILE.code);
        return list;
    }
}
