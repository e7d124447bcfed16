/*
 * Reads and updates equipment records, using the isDelete flag as a soft delete and keeping a link
 * from each piece of equipment to a strategy machine config id. Queries for active equipment match
 * isDelete false. deleteById sets the flag and then clears the link, so
 * getByStrategyMachineConfigId no longer finds deleted equipment.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
public class EquipmentRepository extends ServiceImpl<Equipment> {
  
  @Autowired
  private MongoTemplate mongoTemplate;
  
  /**
   * Finds records whose isDelete is still null; getList matches false, so it does not return them.
   */
  public List<Equipment> getIsDeleteIsNUll() {
    return lambdaQuery()
      .eq(Equipment::getIsDelete, null)
      .list();
  }
  
  public List<Equipment> getList() {
    return lambdaQuery()
      .eq(Equipment::getIsDelete, false)
      .list();
  }

  /**
   * Includes soft-deleted records, unlike the other list calls.
   */
  public List<Equipment> getAllList() {
    return lambdaQuery().list();
  }
  
  public List<Equipment> getListBySysIds(Collection<Integer> sysIds) {
    return lambdaQuery()
      .in(Equipment::getSysId, sysIds)
      .eq(Equipment::getIsDelete, false)
      .list();
  }
  
  /**
   * These are two separate writes: the flag first, then the link cleared through MongoTemplate on
   * _id. If the second fails, the record is flagged deleted but still linked.
   */
  public void deleteById(String id) {
    lambdaUpdate()
      .set(Equipment::getIsDelete, true)
      .eq(Equipment::getId, id)
      .update();
    // 逻辑删除后解除与策略机器配置的关联
    Query query = new Query(Criteria.where("_id").is(id));
    Update update = new Update();
    update.set("strategyMachineConfigId", null);
    mongoTemplate.updateFirst(query, update, Equipment.class);
  }
  
  public void updateStrategyMachineConfigId(String equipmentId, Integer strategyMachineConfigId) {
    lambdaUpdate()
      .set(Equipment::getStrategyMachineConfigId, strategyMachineConfigId)
      .eq(Equipment::getId, equipmentId)
      .update();
  }

  public Equipment getByStrategyMachineConfigId(Integer strategyMachineConfigId) {
    return lambdaQuery()
      .eq(Equipment::getStrategyMachineConfigId, strategyMachineConfigId)
      .eq(Equipment::getIsDelete, false)
      .one();
  }
}
