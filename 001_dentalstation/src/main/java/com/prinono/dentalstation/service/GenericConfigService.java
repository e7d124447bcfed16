/*
 * Declares a GenericConfig record over the generic IService. initData seeds it, getGenericConfig
 * reads it without any id, and updateGenericConfig writes it back.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.GenericConfig;

public interface GenericConfigService extends IService<GenericConfig> {

    void initData();

    GenericConfig getGenericConfig();

    void updateGenericConfig(GenericConfig genericConfig);

}
