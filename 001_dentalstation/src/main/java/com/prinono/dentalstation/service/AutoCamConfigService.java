/*
 * Declares initialisation, a no-argument lookup and saving of the AutoCamConfig settings on top of
 * the mongo IService base.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.AutoCamConfig;

public interface AutoCamConfigService extends IService<AutoCamConfig> {


    /**
     * 初始化数据
     */
    void initData();

    AutoCamConfig getAutoCamConfig();

    void saveAutoCamConfig(AutoCamConfig autoCamConfig);
}
