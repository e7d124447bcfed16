/*
 * Carries the order numbers whose file backups are to be deleted.
 */
package com.prinono.dentalstation.entity.request;

import java.util.List;

import lombok.Data;

/**
 * 删除文件备份dto
 */
@Data
public class BackupDeleteDto {

    private List<String> orderNumList;
}
