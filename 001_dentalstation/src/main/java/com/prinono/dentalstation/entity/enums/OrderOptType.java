/*
 * Records the kinds of order operations with a stored string code and Chinese description,
 * covering the order life cycle, outsourced orders and imports.
 */
package com.prinono.dentalstation.entity.enums;

public enum OrderOptType {
    ORDER_CREATE("order_create", "订单创建"),
    ORDER_UPDATE("order_update", "订单修改"),
    SCAN_START("scan_start", "扫描开始"),
    /**
     * Finish events use codes ending in "_end" rather than "_finish", as do CAD_FINISH,
     * ORDER_CAM_FINISH and ORDER_CNC_FINISH, so the constant name cannot be used to derive the
     * code.
     */
    SCAN_FINISH("scan_end", "扫描结束"),
    CAD_START("cad_start", "设计开始"),
    CAD_FINISH("cad_end", "设计结束"),
    ORDER_CAM_START("order_cam_start", "订单排版开始"),
    ORDER_CAM_FINISH("order_cam_end", "订单排版完成"),
    ORDER_CAM_FAIL("order_cam_fail", "订单排版失败"),
    ORDER_DELETE("order_delete", "订单删除"),
    ORDER_RECOVER("order_recover", "订单恢复"),
    ORDER_FINISH("order_finish", "订单完成"),
    /**
     * Kept so older stored codes still map to a constant.
     */
    @Deprecated
    ME_DESIGN_FINISH("me_design_finish","模型编辑用于设计完成"),
    @Deprecated
    ME_NO_DESIGN_FINISH("me_no_design_finish","模型编辑不用于设计完成"),
    ORDER_CNC_FINISH("order_cnc_end", "订单加工完成"),
    ME_REPAIR_START("me_repair_start","模型修复开始"),
    ME_REPAIR_FINISH("me_repair_finish","模型修复完成"),
    ME_DIE_SPLIT_START("me_die_split_start","底座生成开始"),
    ME_DIE_SPLIT_FINISH("me_die_split_finish","底座生成完成"),

    CUSPY_ORDER_CREATE("cuspy_order_create", "外派订单创建"),
    CUSPY_ORDER_FINISH("cuspy_order_finish", "外派订单完成"),
    CUSPY_ORDER_FAILED("cuspy_order_failed", "外派订单失败"),
    CUSPY_ORDER_CANCEL("cuspy_order_cancel", "外派订单撤销"),
    CUSPY_ORDER_REJECT("cuspy_order_reject", "外派订单被拒绝"),

    ORDER_IMPORT("order_import", "订单导入"),
    LOCAL_ORDER_IMPORT("local_order_import", "本地订单导入"),

    AUTOCAM_NOT_FOUND_TRAY("autoCam_not_found_tray", "未找到合适的料盘，自动排版失败"),
    TECH_GO_BACK("tech_go_back", "工序退回");


    public final String code;
    public final String desc;

    OrderOptType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
