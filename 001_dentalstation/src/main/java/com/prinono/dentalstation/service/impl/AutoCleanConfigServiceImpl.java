/*
 * Keeps an auto-clean configuration in MongoDB. initData inserts defaults only when the collection
 * is empty: cad model and scanner temp periods of 30 days, with both switches off. Reads return
 * the first stored document, and updates are matched by the document's id.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.AutoCleanConfig;
import com.prinono.dentalstation.service.AutoCleanConfigService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class AutoCleanConfigServiceImpl extends ServiceImpl<AutoCleanConfig> implements AutoCleanConfigService {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public void initData() {
        // An empty Query matches any document, so any existing config, whatever its values, stops
        // the seeding.
        AutoCleanConfig one = mongoTemplate.findOne(new Query(), AutoCleanConfig.class);
        if (one != null) {
            return;
        }
        AutoCleanConfig autoCleanConfig = new AutoCleanConfig();
        autoCleanConfig.setCadModelDay(30);
        autoCleanConfig.setIsStart(false);
        autoCleanConfig.setScannerTempDay(30);
        autoCleanConfig.setIsScannerTempStart(false);
        this.save(autoCleanConfig);
    }

    @Override
    public AutoCleanConfig getAutoCleanConfig() {
        List<AutoCleanConfig> list = mongoTemplate.findAll(AutoCleanConfig.class);
        // Loads every document and keeps the first one; an empty collection gives null rather than
        // an exception.
        return list.isEmpty()?null:list.getFirst();
    }

    @Override
    public void updateAutoCleanConfig(AutoCleanConfig autoCleanConfig) {
        // The match uses the argument's id, so it must carry the id of the stored document, such
        // as one returned by getAutoCleanConfig.
        this.updateById(autoCleanConfig);
    }
}
