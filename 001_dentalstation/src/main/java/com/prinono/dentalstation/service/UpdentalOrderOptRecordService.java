/*
 * Declares the deprecated store for Updental order operation records: saving a receive record and
 * reading records for an order.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.UpdentalOrderOptRecord;

import java.util.List;

/**
 * updental 订单记录相关操作
 */
@Deprecated
public interface UpdentalOrderOptRecordService extends IService<UpdentalOrderOptRecord> {

    /**
     * 接受订单记录
     */
    void recordReceive(Integer orderId, String accountId, String updentalCompanyName);

    /**
     * Uses the same Integer order id that recordReceive takes.
     */
    List<UpdentalOrderOptRecord> getRecord(Integer orderId);
}
