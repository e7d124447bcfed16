/*
 * Declares the processing-data backup service: initialising and setting a backup switch, and
 * starting a consumer for queued backup tasks. It also covers backing up a single order, listing
 * backup packages and deleting packages asynchronously by a list of order numbers.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.PackageDto;
import com.prinono.dentalstation.entity.response.BackupInfoRes;

import java.util.List;

/**
 * 加工数据备份服务接口
 * */
public interface BackupService {

    /**
     * 初始化备份开关
     */
    void initBackupSwitch();

    /**
     * 获取当前备份状态信息
     * @return 备份信息响应
     */
    BackupInfoRes getBackupInfo();

    /**
     * 启动备份消费者
     */
    void consumeBackupTask();

    void doBackup(String orderNumber);

    void setBackupSwitch(Boolean isShowBackup);

    /**
     * 获取备份列表.
     */
    List<PackageDto> getPackageList();

    /**
     * 批量删除备份包。
     */
    void deleteBackupByOrderNumsAsync(List<String> orderNumList);

}
