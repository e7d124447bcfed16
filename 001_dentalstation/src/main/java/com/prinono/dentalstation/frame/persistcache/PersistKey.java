/*
 * Names the keys under which PersistCache stores values; each constant carries the string written
 * to the k field of the cache document.
 */
package com.prinono.dentalstation.frame.persistcache;

public enum PersistKey {

    /**
     * 测试
     */
    TEST("test"),

    REPAIR_NC_JIG_INFO("repair_nc_jig_info"),

    /**
     * 数据备份开关
     */
    BACKUP_SWITCH("backup_switch"),

    /**
     * 自动备份
     */
    BACKUP_TIME("backup_time"),

    /**
     * 服务器id
     */
    SERVER_ID("server_id"),

    IS_SERVER("is_server"),

    AI_CROW_BALANCE("ai_crown_balance"),

    AI_CROW_FIRST_USE("ai_crown_first_use");

    public final String key;

    PersistKey(String key) {
        this.key = key;
    }
}
