/*
 * Keeps the order storage path configuration, expected as at most two entries, one normal and one
 * jewelry. getInfo returns the stored entries, or two unsaved defaults built from the request's
 * workspace when none exist. getInfo and saveBath both treat more than two entries as broken: they
 * delete every stored entry and throw ORDER_STORAGE_PATH_ERROR.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;
import com.prinono.dentalstation.entity.request.OrderStoragePathConfigReq;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.service.OrderStoragePathConfigService;
import com.prinono.dentalstation.util.PathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class OrderStoragePathConfigServiceImpl extends ServiceImpl<OrderStoragePathConfig> implements OrderStoragePathConfigService {


    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Field list given only to the non-jewelry default entry.
     */
    private static final String[] fields =
            {"id", "labOrderNum"};

    @Override
    public List<OrderStoragePathConfig> getInfo(OrderStoragePathConfigReq req) {

        List<OrderStoragePathConfig> orderStoragePathConfigs = mongoTemplate.find(new Query(), OrderStoragePathConfig.class);
        if (orderStoragePathConfigs.isEmpty()){
            return defaultInfo(req);
        }
        // One or two stored entries are returned as they are; three or more clear the whole
        // collection before the error is thrown.
        if (orderStoragePathConfigs.size() > 2) {
            mongoTemplate.remove(new Query(),OrderStoragePathConfig.class);
            throw GlobalException.except(StateCode.ORDER_STORAGE_PATH_ERROR);

        }
        return orderStoragePathConfigs;
    }

    /**
     * Requires a workspace, else throws FAIL. Both defaults share the same workspace path and have
     * isUpdate false; only the non-jewelry one gets the field list. Nothing is saved here.
     */
    private static List<OrderStoragePathConfig> defaultInfo(OrderStoragePathConfigReq req) {
        if (ObjectUtils.isEmpty(req.getWorkspace())) {
            throw GlobalException.except(StateCode.FAIL);
        }
        List<OrderStoragePathConfig> orderStoragePathConfigs = new ArrayList<>();

        OrderStoragePathConfig orderStoragePathConfig = new OrderStoragePathConfig();
        orderStoragePathConfig.setIsJewelry(false);
        orderStoragePathConfig.setOrderWorkspace(PathUtil.getPath(PathUtil.orderRootPath(req.getWorkspace())));
        orderStoragePathConfig.setFields(Arrays.stream(fields).toList());
        orderStoragePathConfig.setIsUpdate(false);

        OrderStoragePathConfig orderStoragePathConfigJewelry = new OrderStoragePathConfig();
        orderStoragePathConfigJewelry.setIsJewelry(true);
        orderStoragePathConfigJewelry.setOrderWorkspace(PathUtil.getPath(PathUtil.orderRootPath(req.getWorkspace())));
        orderStoragePathConfigJewelry.setIsUpdate(false);

        orderStoragePathConfigs.add(orderStoragePathConfig);
        orderStoragePathConfigs.add(orderStoragePathConfigJewelry);
        return orderStoragePathConfigs;
    }

    @Override
    public void saveBath(List<OrderStoragePathConfig> list) {
        // The check happens before saving, so a list of three or more also wipes the entries
        // already stored.
        if (list.size() > 2) {
            mongoTemplate.remove(new Query(),OrderStoragePathConfig.class);
            throw GlobalException.except(StateCode.ORDER_STORAGE_PATH_ERROR);
        }
        this.saveOrUpdateBatch(list);
    }
}
