/*
 * Catalogue of notification kinds sent to WebSocket clients. Each constant carries a code string
 * that clients match on to decide how to handle a message, plus a Chinese description for people.
 * Every code is the constant's name in lower case; for example, EQUIPMENT_STATUS_CHANGE has code
 * "equipment_status_change", which the cnc endpoint pushes on the cnc topic when a machine goes
 * offline. Deprecated constants remain listed, so existing references still compile, only with a
 * warning.
 */
package com.prinono.dentalstation.frame.websocket.message;

/**
 * @Description 枚举，消息的分类，相当于标识，客户端根据标识做消息的处理
 */
public enum MessageType {
    /**
     * 测试消息
     */
    TEST("test", "测试"),

    /**
     * 账号在其他地方登录
     */
    LOGIN_OTHER("login_other", "在其他地方登录"),

    /**
     * 账号被删除
     */
    STAFF_DELETE("staff_delete", "员工已被删除"),


    /**
     * 模型上传成功
     */
    MODEL_UPLOAD_FINISH("model_upload_finish", "模型上传成功"),

    /**
     * 任务开始上传
     */
    TASK_UPLOAD_START("task_upload_start", "任务开始上传"),

    /**
     * 任务全部上传成功
     */
    TASK_UPLOAD_FINISH("task_upload_finish", "任务全部上传成功"),

    /**
     * 任务上传失败
     */
    TASK_UPLOAD_FAIL("task_upload_fail", "任务上传失败"),

    /**
     * 加工信息推送
     */
    CNC_INFORMATION("cnc_information", "加工信息推送"),

    /**
     * 加工机状态改变
     */
    EQUIPMENT_STATUS_CHANGE("equipment_status_change", "加工机状态改变"),

    /**
     * 加工机新增
     */
    EQUIPMENT_ADD("equipment_add", "加工机新增"),

    /**
     * cam队列改变
     */
    CAM_QUEUE_CHANGE("cam_queue_change", "cam队列改变"),

    /**
     * 加工机故障记录
     */
    EQUIPMENT_FAULT_RECORD("equipment_fault_record", "加工机故障记录"),

    /**
     * 加工机连续加工失败
     */
    CONTINUOUS_MILL_PAUSE("continuous_mill_pause", "加工机连续加工失败"),

    /**
     * 关闭加工暂停弹窗
     */
    CLOSE_MILL_PAUSE("close_mill_pause", "关闭加工暂停弹窗"),

    /**
     * 新增扫描订单
     */
    NEW_ORDER_SCANNER("new_order_scanner", "新增扫描订单"),

    /**
     * 新增设计订单
     */
    NEW_ORDER_DESIGN("new_order_design", "新增设计订单"),
    /**
     * Order-stage notices continue here without doc comments; each desc names its stage, such as
     * layout for NEW_ORDER_PROCESS.
     */
    NEW_ORDER_PROCESS("new_order_process", "新增排版订单"),
    NEW_ORDER_PROCESSED("new_order_processed", "新增已排版订单"),
    NEW_ORDER_FINISH("new_order_finish", "新增已完成订单"),
    /**
     * Order removal notice; unlike the NEW_ORDER_* codes, it names an action rather than a stage.
     */
    DELETE_ORDER("delete_order", "删除订单"),

    /**
     * @Deprecated Cuspy账号登录
     */
    @Deprecated
    CUSPY_USER_LOGIN("cuspy_user_login", "Cuspy账号登录"),

    /**
     * @Deprecated Cuspy账号退出
     */
    @Deprecated
    CUSPY_USER_LOGOUT("cuspy_user_logout", "Cuspy账号退出"),

    /**
     * @Deprecated Cuspy账号失效
     */
    @Deprecated
    CUSPY_USER_INVALID("cuspy_user_invalid", "Cuspy账号失效"),

    /**
     * @Deprecated Up3d账号登录
     */
    @Deprecated
    UP3D_USER_LOGIN("up3d_user_login", "Up3d账号登录"),

    /**
     * @Deprecated Up3d账号退出登录
     */
    @Deprecated
    UP3D_USER_LOGOUT("up3d_user_logout", "Up3d账号退出登录"),

    /**
     * @Deprecated Up3d账号失效
     */
    @Deprecated
    UP3D_USER_INVALID("up3d_user_invalid", "Up3d账号失效"),

    /**
     * @Deprecated Up3d账号更新
     */
    @Deprecated
    UP3D_USER_UPDATE("up3d_user_update", "Up3d账号更新"),

    /**
     * 外派订单新消息
     */
    CUSPY_ORDER_NEWS("cuspy_order_news", "外派订单新消息"),

    /**
     * 订单导出进度
     */
    ORDER_EXPORT_UPDATE("order_export_update", "订单导出进度更新"),

    /**
     * 订单导出异常
     */
    ORDER_EXPORT_EXCEPTION("order_export_exception", "订单导出异常"),

    /**
     * 订单导出失败
     */
    ORDER_EXPORT_ERROR("order_export_error", "订单导出失败"),

    /**
     * 订单导出完成
     */
    ORDER_EXPORT_FINISH("order_export_finish", "订单导出任务完成"),

    /**
     * 订单导出停止
     */
    ORDER_EXPORT_STOP("order_export_stop", "订单导出任务完成"),

    /**
     * 加密锁状态
     */
    DONGLE_VERIFY_STATE("dongle_verify_state", "加密锁状态"),

    /**
     * 自动排版
     */
    AUTO_CAM("auto_cam", "自动排版"),

    /**
     * 自动排版待确认
     */
    AUTO_CAM_CONFIRM("auto_cam_confirm", "自动排版待确认"),

    /**
     * 自动排版进度
     */
    AUTO_CAM_PROGRESS("auto_cam_progress", "自动排版进度"),

    /**
     * 自动排版状态
     */
    AUTO_CAM_STATUS("auto_cam_status", "自动排版状态"),


    /**
     * 自动排版按钮状态
     */
    AUTO_CAM_BUTTON("auto_cam_button", "自动排版按钮状态"),

    /**
     * 激活信息变更
     */
    ACTIVATION_INFO_CHANGE("activation_info_change", "激活信息变更"),

    /**
     * 自动排版生成NC进度
     */
    AUTO_CAM_NC_PROGRESS("auto_cam_nc_progress", "自动排版生成NC进度"),

    /**
     * 自动排版批次需要料盘数与已找到的料盘数
     */
    AUTO_CAM_BATCH_COUNT("auto_cam_batch_count", "自动排版批次需要料盘数与已找到的料盘数"),

    /**
     * 自动排版料盘牙型截图
     */
    AUTO_CAM_IMAGE("auto_cam_image", "自动排版料盘牙型截图"),


    /**
     * 跳转手动排版记录
     */
    MANUAL_CAM_RECORD("manual_cam_record", "跳转手动排版记录"),


    /**
     * 热点断开
     */
    HOT_SPOT_DISCONNECTED("hot_spot_disconnected", "热点断开"),

    /**
     * 连接热点数量发送变化
     */
    HOT_SPOT_CONNECTED_NUM_CHANGE("hot_spot_connected_num_change", "连接热点数量发送变化"),

    /**
     * ai设计进度
     */
    AI_CROWN_STATUS("ai_crown_status", "ai设计进度"),

    /**
     * ai设计发生错误
     */
    AI_CROWN_ERROR_MSG("ai_crown_error_msg", "ai设计发生错误"),

    /**
     * CAM同步订单数量
     */
    SYNC_CAM_COUNT_MSG("sync_cam_count_msg", "CAM同步订单数量"),

    /**
     * CAM同步订单完成
     */
    SYNC_CAM_FINISH_MSG("sync_cam_finish_msg", "CAM同步订单完成"),

    /**
     * 刷新设备列表推送
     */
    EQUIPMENT_LIST_PUSH("equipment_list_push", "刷新设备列表推送"),
    /**
     * The lone semicolon closes the constant list, so new constants can be added above it, each
     * ending in a comma, without editing the previous line.
     */
    ;

    /**
     * Identifier that clients compare against. Codes are distinct across all constants, so a code
     * maps back to exactly one type. The field is public and final, so it is read directly rather
     * than through a getter.
     */
    public final String code;

    /**
     * Label for people, not guaranteed unique: ORDER_EXPORT_FINISH and ORDER_EXPORT_STOP carry
     * identical text, so only code identifies a type.
     */
    public final String desc;

    /**
     * Enum constructors are implicitly private, so the set of types is fixed to the constants
     * listed above.
     */
    MessageType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

}
