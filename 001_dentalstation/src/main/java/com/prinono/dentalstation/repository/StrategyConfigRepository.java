/*
 * Reads and soft-deletes StrategyConfig records in MongoDB through the lambda query and update
 * builders inherited from ServiceImpl. Lookups by cloud id and by machine config id skip records
 * whose isDelete flag is true. Deletion sets that flag rather than removing documents, so a
 * deleted config disappears from every lookup here.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyConfig;
import com.prinono.dentalstation.util.DateUtil;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class StrategyConfigRepository extends ServiceImpl<StrategyConfig> {

    public StrategyConfig getByCloudId(Integer cloudId) {
        return lambdaQuery()
                .eq(StrategyConfig::getCloudId, cloudId)
                .eq(StrategyConfig::getIsDelete, Boolean.FALSE)
                .one();
    }

    public StrategyConfig getByMachineId(Integer machineId) {
        return lambdaQuery()
                .eq(StrategyConfig::getMachineConfigId, machineId)
                .eq(StrategyConfig::getIsDelete, Boolean.FALSE)
                .one();
    }


    public List<StrategyConfig> getByMachineIds(Collection<Integer> machineIds) {
        return lambdaQuery()
                .in(StrategyConfig::getMachineConfigId, machineIds)
                .eq(StrategyConfig::getIsDelete, Boolean.FALSE)
                .list();
    }

    /**
     * Flags every config of the given machine config id as deleted, whether or not it was already
     * flagged.
     */
    public void deleteByMachineId(Integer machineId) {
        lambdaUpdate()
                .set(StrategyConfig::getIsDelete, Boolean.TRUE)
                .eq(StrategyConfig::getMachineConfigId, machineId)
                .update();
    }

    /**
     * Despite the name, this also sets isUpdated to true, and the timestamp comes from
     * DateUtil.nowByStamp at the moment of the call.
     */
    public void updateGmtModifiedById(Integer id) {
        lambdaUpdate()
                .set(StrategyConfig::getIsUpdated, Boolean.TRUE)
                .set(StrategyConfig::getGmtModified, DateUtil.nowByStamp())
                .eq(StrategyConfig::getId, id)
                .update();
    }
}
