/*
 * Stores JSON payloads keyed by product name. Lookup, overwrite of the JSON and delete all match
 * on the product, while clear empties the whole collection through MongoTemplate.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.OnlineAuthRecord;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class OnlineAuthRecordRepository extends ServiceImpl<OnlineAuthRecord> {

    @Autowired
    private MongoTemplate mongoTemplate;

    public void clear() {
        // An empty Query matches every document, so all auth records are removed.
        mongoTemplate.remove(new Query(), OnlineAuthRecord.class);
    }

    public OnlineAuthRecord getByProduct(String product) {
        return lambdaQuery()
                .eq(OnlineAuthRecord::getProduct, product)
                .one();
    }

    /**
     * Changes only the json field of records matching the product.
     */
    public void updateByProduct(String product, String json) {
        lambdaUpdate()
                .set(OnlineAuthRecord::getJson, json)
                .eq(OnlineAuthRecord::getProduct, product)
                .update();
    }

    public void deleteByProduct(String product) {
        removeByColumn(OnlineAuthRecord::getProduct, product);
    }

}
