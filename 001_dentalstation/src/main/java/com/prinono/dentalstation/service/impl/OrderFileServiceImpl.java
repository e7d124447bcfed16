/*
 * Records file URLs against an order, tagged with a file type, and reads them back by order with
 * or without a type filter. Saving goes through the inherited batch save. Deletion uses
 * MongoTemplate to remove the documents outright by the stored orderId field.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.OrderFile;
import com.prinono.dentalstation.service.OrderFileService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class OrderFileServiceImpl extends ServiceImpl<OrderFile> implements OrderFileService {

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Writes one OrderFile per URL with the same order id and type. A null or empty list returns
     * without writing anything.
     */
    @Override
    public void saveOrderFile(String orderId, List<String> urls, Integer fileType) {
        if (ObjectUtils.isEmpty(urls)) {
            return;
        }
        List<OrderFile> list = new ArrayList<>();
        for (String url : urls) {
            OrderFile orderFile = new OrderFile();
            orderFile.setOrderId(orderId);
            orderFile.setFileType(fileType);
            orderFile.setUrl(url);
            list.add(orderFile);
        }
        this.saveBatch(list);
    }

    /**
     * Wraps the URL in a one-element list; a null URL still produces that list, so a record with a
     * null url is saved.
     */
    @Override
    public void saveOrderFile(String orderId, String url, Integer fileType) {
        saveOrderFile(orderId, Collections.singletonList(url), fileType);
    }

    @Override
    public List<OrderFile> getOrderFile(String orderId, Integer fileType) {
        return this.lambdaQuery().eq(OrderFile::getOrderId, orderId)
                .eq(OrderFile::getFileType, fileType)
                .list();
    }

    @Override
    public List<OrderFile> getOrderFile(String orderId) {
        return this.lambdaQuery().eq(OrderFile::getOrderId, orderId)
                .list();
    }

    /**
     * Removes the documents outright rather than flagging them. The "orderId" string must match
     * the stored field name, or nothing is removed.
     */
    @Override
    public void deleteOrderFile(String orderId) {
        Query query = Query.query(Criteria.where("orderId").is(orderId));
        mongoTemplate.remove(query, OrderFile.class);
    }

    @Override
    public void deleteOrderFile(List<String> orderIds) {
        Query query = Query.query(Criteria.where("orderId").in(orderIds));
        mongoTemplate.remove(query, OrderFile.class);
    }
}
