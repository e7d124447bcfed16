/*
 * Stores string values in the MongoDB collection persist_cache, one document per PersistKey, with
 * fields k and v. save removes any existing document for the key before inserting a new one. get
 * reads the v of the first match, and clear deletes every match.
 */
package com.prinono.dentalstation.frame.persistcache;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class PersistCache {

    private final String CACHE_NAME = "persist_cache";

    @Autowired
    private MongoTemplate mongoTemplate;

    public void save(PersistKey cacheKey, String cacheValue) {
        // Locks on the key string held by the enum constant, so concurrent saves of the same key
        // in this process run their delete-then-insert one at a time.
        synchronized (cacheKey.key) {
            clear(cacheKey);
            CacheEntity entity = new CacheEntity(cacheKey.key, cacheValue);
            mongoTemplate.save(entity, CACHE_NAME);
        }
    }

    public String get(PersistKey cacheKey) {
        CacheEntity cacheEntity = getByKey(cacheKey.key);
        // A missing document yields null rather than an exception.
        return cacheEntity != null ? cacheEntity.v : null;
    }

    public void clear(PersistKey cacheKey) {
        Query query = new Query();
        query.addCriteria(Criteria.where("k").is(cacheKey.key));
        mongoTemplate.remove(query, CACHE_NAME);
    }

    private CacheEntity getByKey(String k) {
        Query query = new Query();
        query.addCriteria(Criteria.where("k").is(k));
        return mongoTemplate.findOne(query, CacheEntity.class, CACHE_NAME);
    }


    @Data
    private static class CacheEntity {
        private String k;
        private String v;

        CacheEntity(String k, String v) {
            this.k = k;
            this.v = v;
        }
    }
}
