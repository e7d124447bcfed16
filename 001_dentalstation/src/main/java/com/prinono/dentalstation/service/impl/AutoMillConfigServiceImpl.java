/*
 * Keeps the auto-mill settings in one document pinned to id "1". Updating creates or overwrites
 * its alive and keep-memory flags, and querying creates the document with both flags false when it
 * is missing, so a read never returns null.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.AutoMillConfig;
import com.prinono.dentalstation.service.AutoMillConfigService;

import org.springframework.stereotype.Service;

@Service
public class AutoMillConfigServiceImpl extends ServiceImpl<AutoMillConfig> implements AutoMillConfigService {


    @Override
    public Boolean updateAutoMillConfig(Boolean isAlive, Boolean keepMemory) {
        // Both methods key on the fixed id "1", so they always read and write the same document.
        AutoMillConfig autoMillConfig = this.lambdaQuery().eq(AutoMillConfig::getId, "1").one();
        if (autoMillConfig == null) {
            autoMillConfig = new AutoMillConfig();
            autoMillConfig.setId("1");
            autoMillConfig.setKeepMemory(keepMemory);
            autoMillConfig.setAlive(isAlive);
            this.save(autoMillConfig);
        } else {
            this.lambdaUpdate().set(AutoMillConfig::getAlive, isAlive)
                    .set(AutoMillConfig::getKeepMemory, keepMemory)
                    .eq(AutoMillConfig::getId, "1").update();
        }
        // Returns true on every path; the outcome of the save or update is not checked.
        return true;
    }

    @Override
    public AutoMillConfig queryAutoMillConfig() {
        AutoMillConfig autoMillConfig = this.lambdaQuery().eq(AutoMillConfig::getId, "1").one();
        // A missing document is created and saved during the read, so the first query also writes.
        if (autoMillConfig == null) {
            autoMillConfig = new AutoMillConfig();
            autoMillConfig.setId("1");
            autoMillConfig.setKeepMemory(false);
            autoMillConfig.setAlive(false);
            this.save(autoMillConfig);
        }
        return autoMillConfig;
    }
}
