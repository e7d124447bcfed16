/*
 * Lists the operation records for a set of order ids, returning every match across all the given
 * orders in one query.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.OrderOperation;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class OrderOperationRepository extends ServiceImpl<OrderOperation> {
  
  public List<OrderOperation> getListByOrderIds(Collection<String> orderIds) {
    return lambdaQuery()
      .in(OrderOperation::getOrderId, orderIds)
      .list();
  }
}
