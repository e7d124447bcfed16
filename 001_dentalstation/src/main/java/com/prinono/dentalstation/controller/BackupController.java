/*
 * Serves the /backup endpoints on top of BackupService. They report backup information, list
 * packages, and turn the backup switch on or off. Both switch endpoints are plain GETs that call
 * the same setter with true or false and return an empty R.success().
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.PackageDto;
import com.prinono.dentalstation.entity.response.BackupInfoRes;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.BackupService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/backup")
public class BackupController {

    @Autowired
    private BackupService backupService;

    @GetMapping("backupInfo")
    public R<BackupInfoRes> backupInfo() {
        return R.success(backupService.getBackupInfo());
    }

    /**
     * State-changing call mapped as GET. Calling it more than once simply repeats
     * setBackupSwitch(true).
     */
    @GetMapping("/backupOn")
    public R<Void> backupOn() {
        backupService.setBackupSwitch(true);
        return R.success();
    }

    /**
     * Mirror of backupOn. It passes false to the same setter, so the two endpoints leave the
     * switch in whichever state was requested last.
     */
    @GetMapping("/backupOff")
    public R<Void> backupOff() {
        backupService.setBackupSwitch(false);
        return R.success();
    }

    @GetMapping("/getPackageList")
    public R<List<PackageDto>> getPackageList() {
        return R.success(backupService.getPackageList());
    }

}
