/*
 * Declares reads and batch saves of OrderStoragePathConfig entries: getInfo takes a request and
 * returns a list, and saveBath takes a whole list.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;
import com.prinono.dentalstation.entity.request.OrderStoragePathConfigReq;

import java.util.List;

public interface OrderStoragePathConfigService {

    List<OrderStoragePathConfig> getInfo(OrderStoragePathConfigReq orderStoragePathConfigReq);

    void saveBath(List<OrderStoragePathConfig> orderStoragePathConfigList);
}
