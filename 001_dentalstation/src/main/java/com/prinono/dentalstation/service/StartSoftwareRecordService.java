/*
 * Declares the StartSoftwareRecord service on the generic IService. It records a CAD start with an
 * Integer tooth axis for an order, reads the last CAD start type by a String key or by order id,
 * and returns the last record or all records for an order.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.StartSoftwareRecord;

import java.util.List;

/**
 * <p>
 * 订单启动软件记录表 服务类
 * </p>
 */
public interface StartSoftwareRecordService extends IService<StartSoftwareRecord> {

    void startCadRecord(String orderId, Integer toothAxis);

    Integer getStaffLastStartCadType(String s);

    Integer getLastStartCadType(String orderId);

    StartSoftwareRecord getLastStartCadRecord(String orderId);

    List<StartSoftwareRecord> getByOrderId(String id);
}
