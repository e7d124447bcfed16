/*
 * Backup status response whose storage figures and counts are Strings, so their formatting is left
 * to whoever fills them.
 */
package com.prinono.dentalstation.entity.response;

import lombok.Data;

@Data
public class BackupInfoRes {

    private Boolean backupSwitch;

    private String usedStorage;

    private String totalStorage;

    private String orderCount;

    private String modelCount;

    private String ncCount;

    private Boolean backupRunning;

    private Long lastBackupTime;

    private Integer backupErrorCode;

}
