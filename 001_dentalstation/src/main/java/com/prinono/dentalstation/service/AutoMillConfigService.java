/*
 * Declares writing the auto-mill and auto-continue flags together as one pair and reading them
 * back as an AutoMillConfig.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.entity.mongo.AutoMillConfig;

public interface AutoMillConfigService {

    /**
     * 开启自动铣削和自动继续
     */
    Boolean updateAutoMillConfig(Boolean autoMill, Boolean autoContinue);

    /**
     * 查询自动铣削和自动继续配置
     * @return 自动铣削配置
     */
    AutoMillConfig queryAutoMillConfig();
}
