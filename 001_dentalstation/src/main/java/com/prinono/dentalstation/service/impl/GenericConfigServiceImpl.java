/*
 * Keeps one application-wide GenericConfig document. initData inserts a default with
 * isAutoOrderNumber false only into an empty collection. getGenericConfig reads the first stored
 * document or falls back to an unsaved default, and updates go through updateById.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.GenericConfig;
import com.prinono.dentalstation.service.GenericConfigService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class GenericConfigServiceImpl extends ServiceImpl<GenericConfig> implements GenericConfigService {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public void initData() {
        // An empty Query matches any document, so the default is created only when the collection
        // holds none.
        GenericConfig one = mongoTemplate.findOne(new Query(), GenericConfig.class);
        if (one!=null){
            return;
        }
        GenericConfig genericConfig = new GenericConfig();
        genericConfig.setIsAutoOrderNumber(false);
        save(genericConfig);
    }

    /**
     * 获取通用配置
     *
     * @return GenericConfig 通用配置
     */
    @Override
    public GenericConfig getGenericConfig() {
        // When nothing is stored, the default with id "1" is built in memory and returned without
        // being saved. Otherwise the collection is read a second time and its first document is
        // returned.
        if (ObjectUtils.isEmpty(mongoTemplate.findAll(GenericConfig.class))) {
            GenericConfig genericConfig = new GenericConfig();
            genericConfig.setId("1");
            genericConfig.setIsAutoOrderNumber(false);
            return genericConfig;
        }
        return mongoTemplate.findAll(GenericConfig.class).getFirst();
    }

    /**
     * 更新通用配置
     *
     * @param genericConfig 通用配置
     */
    @Override
    public void updateGenericConfig(GenericConfig genericConfig) {
        updateById(genericConfig);
    }

}
