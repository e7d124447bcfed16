/*
 * Queries StrategyJig records in MongoDB, scoped by cloud id, name and machine config id, and
 * rewrites a jig's embedded relation lists. None of the queries here filter on a delete flag, so
 * every stored jig that matches is returned. The two map helpers load jigs by primary key with the
 * inherited getByIds and index them by id for callers that resolve ids in bulk.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.dto.strategy.MaterialAnRepairRelationDto;
import com.prinono.dentalstation.entity.dto.strategy.ShapeMaterialDto;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyJig;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class StrategyJigRepository extends ServiceImpl<StrategyJig> {

    /**
     * Builds the same cloud id plus machine config id filter as getByJigCloudIdAndMachineId. A
     * cloud id can recur across machines, as the list overload below shows, so the machine id
     * narrows the match to one jig.
     */
    public StrategyJig getByCloudId(Integer cloudId, Integer machineId) {
        return lambdaQuery()
                .eq(StrategyJig::getCloudId, cloudId)
                .eq(StrategyJig::getMachineConfigId, machineId)
                .one();
    }

    public List<StrategyJig> getByCloudId(Integer cloudId) {
        return lambdaQuery()
                .eq(StrategyJig::getCloudId, cloudId)
                .list();
    }

    public List<StrategyJig> getByName(String name) {
        return lambdaQuery().eq(StrategyJig::getName, name).list();
    }

    public List<StrategyJig> getByCloudIds(Collection<Integer> cloudIds, Integer machineId) {
        return lambdaQuery()
                .in(StrategyJig::getCloudId, cloudIds)
                .eq(StrategyJig::getMachineConfigId, machineId)
                .list();
    }


    public List<StrategyJig> getListByMachineConfigIds(Collection<Integer> ids) {
        return lambdaQuery()
                .in(StrategyJig::getMachineConfigId, ids)
                .list();
    }

    /**
     * Collectors.toMap throws NullPointerException if any loaded jig has a null name and
     * IllegalStateException on duplicate ids, while requested ids with no stored jig are simply
     * absent from the map.
     */
    public Map<Integer, String> jigIdNameMapByIds(Collection<Integer> ids) {
        return getByIds(ids).stream().collect(Collectors.toMap(StrategyJig::getId, StrategyJig::getName));
    }

    public Map<Integer, StrategyJig> jigMapByIds(Collection<Integer> ids) {
        return getByIds(ids).stream().collect(Collectors.toMap(StrategyJig::getId, t -> t));
    }

    public StrategyJig getByJigNameAndMachineId(String name, Integer machineId) {
        return lambdaQuery()
                .eq(StrategyJig::getName, name)
                .eq(StrategyJig::getMachineConfigId, machineId)
                .one();
    }

    public StrategyJig getByJigCloudIdAndMachineId(Integer cloudId, Integer machineId) {
        return lambdaQuery()
                .eq(StrategyJig::getCloudId, cloudId)
                .eq(StrategyJig::getMachineConfigId, machineId)
                .one();
    }

    public List<StrategyJig> getByMachineId(Integer machineId) {
        return lambdaQuery()
                .eq(StrategyJig::getMachineConfigId, machineId).list();
    }

    /**
     * The given lists replace both stored relation lists on the jig with this id rather than being
     * merged into them.
     */
    public void updateRelations(List<ShapeMaterialDto> shapeMaterialDtos, List<MaterialAnRepairRelationDto> materialAnRepairRelationDtos, Integer id){
        lambdaUpdate()
                .set(StrategyJig::getMaterialAnRepairRelationDtos,materialAnRepairRelationDtos)
                .set(StrategyJig::getShapeMaterialDtos,shapeMaterialDtos)
                .eq(StrategyJig::getId,id)
                .update();
    }

}
