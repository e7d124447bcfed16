/*
 * Makes sure the server has one persisted server ID at startup and replaces it when an "import"
 * marker file is present. serverDynamicConfigInit must run initServerId before refreshServerId, so
 * a marker file always overrides whatever ID was kept or migrated. getServerId simply reads the
 * persisted value that these steps leave behind.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.ServerDynamicConfig;
import com.prinono.dentalstation.frame.persistcache.PersistCache;
import com.prinono.dentalstation.frame.persistcache.PersistKey;
import com.prinono.dentalstation.service.ServerDynamicConfigService;
import com.prinono.dentalstation.util.ResourceUtils;
import com.prinono.dentalstation.util.SerialNoUtil;

import io.jsonwebtoken.lang.Collections;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ServerDynamicConfigServiceImpl extends ServiceImpl<ServerDynamicConfig> implements ServerDynamicConfigService {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private PersistCache persistCache;

    @Override
    public String getServerId() {
        return persistCache.get(PersistKey.SERVER_ID);
    }

    @Override
    public void serverDynamicConfigInit() {
        initServerId();
        // Order matters: with an existing ID and a marker file present, initServerId keeps the ID
        // and refreshServerId then overwrites it with a new one.
        refreshServerId();
    }

    // 存在import标记文件时重新生成服务ID并删除该文件
    private void refreshServerId() {
        String filepath = ResourceUtils.getOuterFilePath("import");
        File file = new File(filepath);
        if(file.exists()){
            persistCache.save(PersistKey.SERVER_ID, SerialNoUtil.serverId());
            // The marker is deleted after use so the ID is regenerated only once per marker, not
            // on every startup.
            file.delete();
        }
    }

    /**
     * The first source with text wins: the persisted value, then the server ID of the first
     * ServerDynamicConfig document, then a freshly generated ID.
     */
    private void initServerId() {
        String serverId = persistCache.get(PersistKey.SERVER_ID);
        if (StringUtils.hasText(serverId)) {
            return;
        }
        String oldServerId = getServerIdByOldConfig();
        if (StringUtils.hasText(oldServerId)) {
            persistCache.save(PersistKey.SERVER_ID, oldServerId);
            return;
        }
        persistCache.save(PersistKey.SERVER_ID, SerialNoUtil.serverId());
    }

    private String getServerIdByOldConfig(){
        List<ServerDynamicConfig> list = mongoTemplate.findAll(ServerDynamicConfig.class);
        if(Collections.isEmpty(list)){
            return null;
        }
        // With several stored documents only the first one returned is used.
        return list.get(0).getServerId();
    }

}
