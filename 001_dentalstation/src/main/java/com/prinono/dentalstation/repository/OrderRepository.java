/*
 * Writes status fields of order records matched by id: the scan status, the CAD status, or both in
 * one update.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.Order;

import org.springframework.stereotype.Repository;

@Repository
public class OrderRepository extends ServiceImpl<Order> {
  
  public void updateScanStatus(String orderId, Integer scanStatus) {
    lambdaUpdate()
      .set(Order::getScanStatus, scanStatus)
      .eq(Order::getId, orderId)
      .update();
  }
  
  /**
   * Both statuses go in one update call rather than two separate writes.
   */
  public void orderBackUpdateScanStatus(String orderId, Integer scanStatus, Integer cadStatus) {
    lambdaUpdate()
      .set(Order::getScanStatus, scanStatus)
      .set(Order::getCadStatus, cadStatus)
      .eq(Order::getId, orderId)
      .update();
  }
  
  public void updateCadStatus(String orderId, Integer cadStatus) {
    lambdaUpdate()
      .set(Order::getCadStatus, cadStatus)
      .eq(Order::getId, orderId)
      .update();
  }
}
