/*
 * Declares initialisation, a no-argument lookup and an update of the AutoCleanConfig settings on
 * top of the mongo IService base.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.AutoCleanConfig;

public interface AutoCleanConfigService extends IService<AutoCleanConfig> {


    /**
     * 初始化数据
     */
    void initData();

    AutoCleanConfig getAutoCleanConfig();

    void updateAutoCleanConfig(AutoCleanConfig autoCleanConfig);
}
