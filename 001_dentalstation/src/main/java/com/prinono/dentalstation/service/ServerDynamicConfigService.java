/*
 * Declares the ServerDynamicConfig service on the generic IService, with a no-argument init call
 * and a getter that returns the server id string.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.ServerDynamicConfig;

/**
 * <p>
 * 服务端 动态配置 服务类
 * </p>
 */
public interface ServerDynamicConfigService extends IService<ServerDynamicConfig> {

    void serverDynamicConfigInit();

    String getServerId();
}
