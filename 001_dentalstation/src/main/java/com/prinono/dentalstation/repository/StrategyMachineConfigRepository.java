/*
 * Reads and maintains StrategyMachineConfig records in MongoDB, with most lookups limited to
 * records whose isDelete flag is false so soft-deleted machine configs stay hidden. getAllList and
 * getByNames skip that condition and also return deleted records. Deletion is a soft delete by
 * primary id. The remaining update methods each overwrite one field, the jig id list or the
 * version, on a single record selected by id.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class StrategyMachineConfigRepository extends ServiceImpl<StrategyMachineConfig> {

    public StrategyMachineConfig getByCloudId(Integer cloudId) {
        return lambdaQuery()
                .eq(StrategyMachineConfig::getCloudId, cloudId)
                .eq(StrategyMachineConfig::getIsDelete, Boolean.FALSE)
                .one();
    }

    public List<StrategyMachineConfig> getList() {
        return lambdaQuery()
                .eq(StrategyMachineConfig::getIsDelete, Boolean.FALSE)
                .list();
    }

    /**
     * The given id is excluded: with live configs 3, 5 and 8 and an id of 5, the result holds 3
     * and 8.
     */
    public List<StrategyMachineConfig> getListIgnoreId(Integer id) {
        return lambdaQuery()
                .ne(StrategyMachineConfig::getId, id)
                .eq(StrategyMachineConfig::getIsDelete, Boolean.FALSE)
                .list();
    }

    public List<StrategyMachineConfig> getAllList() {
        return lambdaQuery()
                .list();
    }


    public StrategyMachineConfig getByName(String name) {
        return lambdaQuery()
                .eq(StrategyMachineConfig::getName, name)
                .eq(StrategyMachineConfig::getIsDelete, Boolean.FALSE)
                .one();
    }

    public List<StrategyMachineConfig> getByNames(List<String> names) {
        return lambdaQuery()
                .in(StrategyMachineConfig::getName, names)
                .list();
    }

    /**
     * Finds a live config with this name that is not the record with the given id, so a non-null
     * result means another live config already uses the name.
     */
    public StrategyMachineConfig getByNameAndNoId(Integer id, String name) {
        return lambdaQuery()
                .ne(StrategyMachineConfig::getId, id)
                .eq(StrategyMachineConfig::getName, name)
                .eq(StrategyMachineConfig::getIsDelete, Boolean.FALSE)
                .one();
    }

    /**
     * The parameter is matched against the config's own id, not against a separate machine id
     * field.
     */
    public void deleteByMachineId(Integer machineId) {
        lambdaUpdate()
                .set(StrategyMachineConfig::getIsDelete, Boolean.TRUE)
                .eq(StrategyMachineConfig::getId, machineId)
                .update();
    }

    /**
     * Indexes configs loaded by primary key. Collectors.toMap throws IllegalStateException on
     * duplicate ids, and requested ids without a stored config are absent from the map.
     */
    public Map<Integer, StrategyMachineConfig> getIdMap(Collection<Integer> ids) {
        return getByIds(ids).stream().collect(Collectors.toMap(StrategyMachineConfig::getId, t -> t));
    }

    public StrategyMachineConfig getByType(String type) {
        return lambdaQuery()
                .eq(StrategyMachineConfig::getType, type)
                .eq(StrategyMachineConfig::getIsDelete, Boolean.FALSE)
                .one();
    }

    public List<StrategyMachineConfig> getListByType(String type) {
        return lambdaQuery()
                .eq(StrategyMachineConfig::getType, type)
                .eq(StrategyMachineConfig::getIsDelete, Boolean.FALSE).list();
    }

    public List<StrategyMachineConfig> getListByModeCode(String modeCode) {
        return lambdaQuery()
                .eq(StrategyMachineConfig::getModeCode, modeCode)
                .eq(StrategyMachineConfig::getIsDelete, Boolean.FALSE).list();
    }

    /**
     * Replaces the stored jig id list wholesale with the given list.
     */
    public void updateJigIds(Integer id, List<Integer> jigIds) {
        lambdaUpdate()
                .set(StrategyMachineConfig::getJigIds, jigIds)
                .eq(StrategyMachineConfig::getId, id)
                .update();
    }

    public void updateVersion(Integer id, String version) {
        lambdaUpdate()
                .set(StrategyMachineConfig::getVersion, version)
                .eq(StrategyMachineConfig::getId, id)
                .update();
    }


}
