/*
 * Keeps extra state per order, chiefly a go-back flag with technician, staff id and reason.
 * saveOrUpdateGoBack marks an order as sent back, creating its record if needed. The clear calls
 * reset the flag and all three fields for one or many orders, and the queries read records by
 * order id.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.OrderExt;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class OrderExtRepository extends ServiceImpl<OrderExt> {
  
  public void saveOrUpdateGoBack(String orderId, String goBackTech, String goBackStaffId) {
    // 按订单 id 加锁，避免并发时重复插入
    synchronized (orderId.intern()) {
      // The lookup runs inside the lock, so another caller of this method with the same order id
      // cannot insert between the check and the save.
      OrderExt orderExt = getByOrderId(orderId);
      if (orderExt == null) {
        orderExt = new OrderExt();
        orderExt.setOrderId(orderId);
        orderExt.setIsGoBack(true);
        orderExt.setGoBackTech(goBackTech);
        orderExt.setGoBackStaffId(goBackStaffId);
        save(orderExt);
      } else {
        // The found record keeps its goBackReason; only the clear calls reset it.
        orderExt.setIsGoBack(true);
        orderExt.setGoBackTech(goBackTech);
        orderExt.setGoBackStaffId(goBackStaffId);
        updateById(orderExt);
      }
    }
  }
  
  /**
   * Also nulls goBackReason, which saveOrUpdateGoBack never writes.
   */
  public void clearGoBack(String orderId) {
    lambdaUpdate()
      .set(OrderExt::getIsGoBack, false)
      .set(OrderExt::getGoBackTech, null)
      .set(OrderExt::getGoBackStaffId, null)
      .set(OrderExt::getGoBackReason, null)
      .eq(OrderExt::getOrderId, orderId)
      .update();
  }

  public void batchClearGoBack(Collection<String> orderIds) {
    lambdaUpdate()
      .set(OrderExt::getIsGoBack, false)
      .set(OrderExt::getGoBackTech, null)
      .set(OrderExt::getGoBackStaffId, null)
      .set(OrderExt::getGoBackReason, null)
      .in(OrderExt::getOrderId, orderIds)
      .update();
  }
  
  public List<OrderExt> getByOrderIds(Collection<String> orderIds) {
    return lambdaQuery()
      .in(OrderExt::getOrderId, orderIds)
      .list();
  }
  
  public List<OrderExt> getGoBackOrderExtList(Collection<String> orderIds) {
    // Order ids without a record, or with the flag false, are left out.
    return lambdaQuery()
      .in(OrderExt::getOrderId, orderIds)
      .eq(OrderExt::getIsGoBack, true)
      .list();
  }
  
  public OrderExt getByOrderId(String orderId) {
    return lambdaQuery()
      .eq(OrderExt::getOrderId, orderId)
      .one();
  }
}
