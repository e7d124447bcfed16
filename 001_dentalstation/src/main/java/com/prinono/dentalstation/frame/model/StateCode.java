/*
 * Central catalogue of response codes: generic success and failure use 200 and 500, business
 * errors run from 1000 to 1058 and from 2000 to 2027, and two CNC connection errors sit at 5500002
 * and 5500003. Each constant carries its numeric code and a Chinese message in public final
 * fields. No lookup by number is provided, so callers read the fields from the constant they
 * chose.
 */
package com.prinono.dentalstation.frame.model;

public enum StateCode {

    /**-------------------------------------通用-------------------------------------**/
    SUCCESS(200, "success"),
    /**
     * Reuses the HTTP status numbers 200 and 500 for the two generic outcomes; every other code
     * here is at least 1000.
     */
    FAIL(500, "failure"),

    /**-------------------------------------基础信息-------------------------------------**/
    TOKEN_INVALID(1000, "token解析失败"),
    /**
     * Codes from here to 1058 rise by one per constant with no gaps, so a new code in this block
     * would take 1059.
     */
    NO_TOKEN(1001, "需要token"),
    LOGIN_NO_STAFF(1002, "密码错误或没有该工号的员工"),
    JOB_NUMBER_EXISTS(1003, "工号重复"),
    ORDER_NOT_EXISTS(1004, "订单不存在"),
    CUSTOMER_NAME_EXISTS(1005, "客户名称重复"),
    GET_SOFTWARE_URL_ERROR(1006, "获取软件下载地址错误"),
    TOKEN_STAFF_NOT_FOUND(1007, "用户已不存在"),
    OLD_PASSWORD_WRONG(1008, "旧密码不正确"),
    NO_SCAN_RESOURCE(1009, "扫描源文件路径不存在"),
    DESIGN_NO_FILE(1010, "设计所需文件缺失"),
    NO_CAM_QUEUE(1011, "cam队列不存在"),
    NO_NC_FILE(1012, "nc文件不存在"),
    CAN_NOT_CNC(1013,"无法加工"),
    NC_NOT_DOWNLOADED(1014,"nc文件还未成功上传到加工机"),
    CNC_WS_OFFLINE(1015,"CNC WebSocket断线"),
    LOGIN_OTHER(1016,"账号已在其他设备登录"),
    CANCEL_CNC_FAIL(1017,"取消加工失败"),
    NO_SYS_MATERIAL(1018,"不存在的系统材料"),
    USER_MATERIAL_NAME_EXISTS(1019,"用户材料名重复"),
    EQUIPMENT_NOT_EXISTS(1020,"加工机不存在"),
    NC_NOT_MATCH_EQUIPMENT(1021,"nc与加工机不匹配"),
    SERVER_RETURN_FAILED(1022,"远程服务器返回错误"),
    CUSPY_ORDER_EXISTS(1023,"该订单已经外派"),
    SILO_ALREADY(1024,"料仓中已有任务"),
    TARGET_SERVER_ERROR(1025,"目标服务器返回数据错误"),
    SERVER_CONNECT_ERROR(1026,"目标服务器连接异常"),
    EXPORT_ALREADY_EXECUTING(1027,"导出服务正在运行中"),
    REPEAT_ODD_NUMBERS(1028,"客户单号重复"),
    NOT_MODELID(1029,"模型id为空"),
    SILO_ALREADY_MILLING(1030,"料仓中已有进行中的任务"),
    INTERNET_INVALID(1031,"服务器没有连接网络"),
    MATERIAL_LEAST_ONE(1032,"材料至少保留一个"),
    UP3D_NOT_LOGIN(1033,"UP3D账号没有登录"),
    UP3D_COMPANY_EXISTS(1034,"UP3D公司已创建"),
    CONNECT_CHECK_FAIL(1035,"服务器连接不通"),
    RESHAPE_ORDER_DELETE(1036,"该模型的所属订单已删除，您无法重新排版。"),
    RESHAPE_DESIGN_MODEL_DELETE(1037,"该模型所属的订单已有更新的设计模型，您无法重新排版。"),
    CANCEL_ADMIN_FAILED(1038,"取消管理员权限失败，至少保留一个管理员"),
    REMOTE_API_NOT_FOUND(1039,"远程接口不存在"),
    SERVER_NO_INTERNET(1040,"服务器连接互联网失败"),
    CLIENT_VERSION_LOW(1041,"客户端版本过低"),
    CLOUD_DRIVER_INSUFFICIENT(1042,"云盘空间不足"),
    BACKUP_UPLOAD_FAILED(1043,"备份上传文件失败"),
    BLANK_SHAPE_ILLEGAL(1044,"料盘形状不合法"),
    BLANK_SAVE_OVER_LIMIT(1045,"一次创建料盘数量超过限制"),
    BLANK_NOT_EXISTS(1046,"料盘不存在"),
    BLANK_IN_USE(1047,"料盘已在使用中"),
    INVALID_TECH_GO_BACK(1048,"非法的订单退回工序"),
    TECH_GO_BACK_NC_IN_MILLING(1049,"工序退回失败，NC正在加工"),
    STRATEGY_MACHINE_NAME_EXISTS(1050,"设备策略名重复"),
    NO_TEMP_FILE(1051,"缺少过程文件"),
    ONLY_LOCAL_ACCESS(1052,"仅限本机访问"),
    NO_CAM_AUTH(1053,"没有CAM权限"),
    NO_EQUIPMENT_TYPE(1054,"没有对应型号的，已接入的加工机"),
    SYSTEM_COLOR_CAN_NOT_MODIFY(1055,"系统色号不能修改"),
    SYSTEM_COLOR_CAN_NOT_DELETE(1056,"系统色号不能删除"),
    COLOR_NAME_EXIST(1057,"色号重复"),
    CUSPY_ORDER_UPLOADING(1058,"订单正在同步中，请稍后再试"),
    /**
     * Numbering restarts at 2000; values 2000 to 2005 also appear in ExpatriateErrorCode with
     * other meanings, so a bare number does not say which enum produced it.
     */
    SYNC_CAM_EXECUTING(2000,"本地CAM订单同步正在进行"),
    SYNC_CAM_XML_ERROR(2001,"本地CAM订单同步，订单信息解析失败"),
    SYNC_CAM_REPEAT(2002,"本地CAM订单同步，订单已同步"),
    SYNC_CAM_ADD_MACHINE(2003,"本地CAM订单同步，策略馆设备添加失败"),
    IMPORT_CAM_ORDER_ERROR(2004,"导入CAM订单，CAM订单解析失败"),
    IMPORT_CAM_STRATEGY_ERROR(2005,"导入CAM订单，策略设备解析失败"),
    CONNECT_REMOTE_SERVER_TIMEOUT(2006,"连接云服务超时"),
    /**
     * 2007 is unused, as the sequence jumps from 2006 to 2008.
     */
    SYNC_CAM_ADD_MATERIAL(2008,"本地CAM订单同步，訂單材料缺失"),
    STRATEGY_OTHER_USED(2009,"该策略已被其他加工机绑定"),
    BLANK_BATCH_REPEAT(2010,"料盘编号重复"),
    LOCAL_TIME_LESS_THAN_SERVER_TIME(2011,"本地时间小于服务器时间"),
    AI_CROWN_UPLOAD_FAILED(2012,"上传AI冠文件失败"),
    AI_CROWN_GENERATING(2013,"AI冠正在生成中，请稍后再试"),
    TOKEN_EXPIRED(2014,"通行证已失效"),
    MACHINE_TYPE_IS_ON(2015, "对应型号设备没有上架,"),
    MACHINE_JIG_TYPE_IS_ON(2016, "设备对应夹具没有上架,"),
    ORDER_STORAGE_PATH_ERROR(2017,"订单路径配置异常，请重新配置."),
    ORDER_MODEL_NOT_EXISTS(2018,"模型不存在"),
    WAVE_MODEL_NOT_EXISTS(2019,"双色立体盘数据缺失"),
    WAVE_MATERIAL_NOT_EXISTS(2020,"双色立体盘材料数据缺失"),
    WAVE_MACHINE_NOT_EXISTS(2021,"双色立体盘设备数据缺失"),
    WAIT_TOKEN_REFRESH_TIMEOUT(2022,"等待通行证刷新失败，请稍后再试"),
    AI_CROWN_CLOUD_MODEL_DOWNLOAD_TIMEOUT(2023,"AI冠云端订单下载模型超时"),
    AI_CROWN_CLOUD_MODEL_DOWNLOAD_FAILED(2024,"AI冠云端订单下载模型失败"),
    AI_CROWN_CLOUD_STL_MODEL_UPLOAD_FAILED(2025,"AI冠上传冠模型失败"),
    MATERIAL_NOT_EXISTS(2026,"材料数据缺失"),
    MACHINE_NOT_EXISTS(2027,"设备数据缺失"),

    /**
     * Seven-digit codes keep these CNC connection errors apart from the four-digit ranges,
     * including the 5001 to 5003 of CncBizStateCode.
     */
    CNC_UDP_CONNECT_TIMEOUT(5500002,"CNC连接超时"),
    HOTSPOT_UNCONNECTABLE(5500003,"当前热点不可连接");




    StateCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Read directly as public fields, with no getters; across the constants listed no two share a
     * code, so a reverse lookup by number would find at most one match.
     */
    public final int code;
    public final String message;

}
