/*
 * Every three seconds, asks BackupService to consume pending backup tasks; whether any work
 * happens is decided inside consumeBackupTask.
 */
package com.prinono.dentalstation.frame.schedule;

import com.prinono.dentalstation.service.BackupService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class BackupSchedule {


    @Autowired
    private BackupService backupService;

    @Scheduled(fixedRate = 3000)
    private void backup() {
        backupService.consumeBackupTask();
    }
}
