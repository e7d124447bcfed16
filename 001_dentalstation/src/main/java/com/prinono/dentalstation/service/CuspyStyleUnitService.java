/*
 * Declares storage of CuspyStyleUnit parameter records keyed by a CuspyOrder id through the
 * generic IService. It reads them filtered by an Integer type, clears the received ones for an
 * order and saves the list that was sent.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.cuspy.CuspyStyleUnit;

import java.util.List;

public interface CuspyStyleUnitService extends IService<CuspyStyleUnit> {

    /**
     * 获取订单对应的参数
     */
    List<CuspyStyleUnit> getByCuspyOrderId(String orderId, Integer type);

    /**
     * 清除订单对应的参数
     */
    void clearReceiveByCuspyOrderId(String orderId);

    /**
     * 保存发送的参数
     */
    void saveSendStyleUnit(String cuspyOrderId, List<CuspyStyleUnit> cuspyStyleUnitList);

}
