/*
 * Declares the lifecycle of CuspyOrder records on top of the generic IService. It covers saving
 * from a request, resaving or cancelling by id, transferring an order with its scan file and
 * pictures, and sending or receiving orders for an Up3dUser. Lookups work by order id, by a set of
 * ids, by order number or by an int status. Single-order lookups by order id return a list, so one
 * order id can map to several CuspyOrder records.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyOrderReceiveDto;
import com.prinono.dentalstation.entity.entity.mongo.cuspy.CuspyOrder;
import com.prinono.dentalstation.entity.entity.mongo.up3d.Up3dUser;
import com.prinono.dentalstation.entity.request.SaveCuspyOrderReq;
import com.prinono.dentalstation.entity.response.CuspyOrderDetailRes;

import java.util.List;
import java.util.Set;

public interface CuspyOrderService extends IService<CuspyOrder> {

    void saveCuspyOrder(SaveCuspyOrderReq cuspyOrderReq);

    /**
     * Takes only the CuspyOrder id, whereas saveCuspyOrder takes the full SaveCuspyOrderReq.
     */
    void resaveCuspyOrder(String cuspyOrderId);

    /**
     * Takes the CuspyOrder entity itself, while the scan-file and picture transfers below take
     * only its id.
     */
    void transferOrder(CuspyOrder order);

    void transferScanFile(String cuspyOrderId, String listPath);

    /**
     * pictures is a list of strings sent together with one CuspyOrder id.
     */
    void transferOrderPicture(String cuspyOrderId, List<String> pictures);

    /**
     * 传递新的order
     */
    void sendCuspyOrder(String orderId, Up3dUser up3dUser);

    /**
     * 通过order获取cuspyOrder
     */
    List<CuspyOrder> getByOrderId(String orderId);

    /**
     * 根据Id列表获取有效的cuspyOrder列表
     */
    List<CuspyOrder> getByOrderIds(Set<String> ids);

    /**
     * 根据Id列表获取有效的远程下料的cuspyOrder列表
     */
    List<CuspyOrder> getExpatriatingByOrderIds(Set<String> cuspyOrderIds);

    /**
     * 根据id获取详情
     */
    CuspyOrderDetailRes getCuspyOrderDetail(String id);

    /**
     * 获取订单
     */
    void receiveCuspyOrder(List<String> cuspyOrderIds, Up3dUser up3dUser);

    /**
     * 接收订单
     */
    void fillCuspyOrder(CuspyOrderReceiveDto param);

    /**
     * 根据cuspy顺序号，筛选出订单
     */
    CuspyOrder getByOrderNum(String orderNum);

    /**
     * 获取未同步排产数据的订单
     */
    List<CuspyOrder> getNotSyncCuspyOrder();

    /**
     * 根据状态获取订单号
     */
    List<String> getOrderIdByStatus(int status);

    /**
     * 远程下料成功
     */
    Boolean isExpatriating(String orderId);

    /**
     * 取消订单
     */
    void cancelCuspyOrder(String id);

}
