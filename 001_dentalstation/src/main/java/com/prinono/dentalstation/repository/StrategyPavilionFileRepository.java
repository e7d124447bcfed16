/*
 * Stores and looks up StrategyPavilionFile records, each tied to a row elsewhere by a type code,
 * table name, primary key column name and primary key value. The StrategyPavilionFileTypeEnum
 * passed in supplies the first three, so callers only provide the key value. Reads return only
 * records whose isDelete flag is false, and deletions set that flag instead of removing documents.
 * The stored path and md5 fields can be rewritten in place.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyPavilionFile;
import com.prinono.dentalstation.entity.enums.StrategyPavilionFileTypeEnum;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class StrategyPavilionFileRepository extends ServiceImpl<StrategyPavilionFile> {

    /**
     * Matches on all four reference fields plus the delete flag, so a file recorded for the same
     * key value under another type or table is not returned.
     */
    public StrategyPavilionFile getByTablePkValue(StrategyPavilionFileTypeEnum strategyPavilionFileTypeEnum, Integer tablePkValue) {
        return lambdaQuery()
                .eq(StrategyPavilionFile::getType, strategyPavilionFileTypeEnum.getCode())
                .eq(StrategyPavilionFile::getTableName, strategyPavilionFileTypeEnum.getTableName())
                .eq(StrategyPavilionFile::getTablePk, strategyPavilionFileTypeEnum.getTablePk())
                .eq(StrategyPavilionFile::getTablePkValue, tablePkValue)
                .eq(StrategyPavilionFile::getIsDelete, Boolean.FALSE)
                .one();
    }

    public List<StrategyPavilionFile> getList(StrategyPavilionFileTypeEnum strategyPavilionFileTypeEnum, Collection<Integer> tablePkValues) {
        return lambdaQuery()
                .eq(StrategyPavilionFile::getType, strategyPavilionFileTypeEnum.getCode())
                .eq(StrategyPavilionFile::getTableName, strategyPavilionFileTypeEnum.getTableName())
                .eq(StrategyPavilionFile::getTablePk, strategyPavilionFileTypeEnum.getTablePk())
                .in(StrategyPavilionFile::getTablePkValue, tablePkValues)
                .eq(StrategyPavilionFile::getIsDelete, Boolean.FALSE)
                .list();
    }

    /**
     * Unlike the lookups, this filter checks type and table name but not tablePk, and it rewrites
     * the path on every live STRATEGY record for the strategy id.
     */
    public void updateStrategyFileByStrategyId(Integer strategyId, String minioPath) {
        lambdaUpdate()
                .set(StrategyPavilionFile::getMinioPath, minioPath)
                .eq(StrategyPavilionFile::getTablePkValue, strategyId)
                .eq(StrategyPavilionFile::getType, StrategyPavilionFileTypeEnum.STRATEGY.getCode())
                .eq(StrategyPavilionFile::getTableName, StrategyPavilionFileTypeEnum.STRATEGY.getTableName())
                .eq(StrategyPavilionFile::getIsDelete, Boolean.FALSE)
                .update();
    }

    /**
     * The isDelete false condition limits the write to live records, so records that are already
     * deleted are left unchanged.
     */
    public void deleteByStrategyId(Integer strategyId) {
        lambdaUpdate()
                .set(StrategyPavilionFile::getIsDelete, Boolean.TRUE)
                .eq(StrategyPavilionFile::getTablePkValue, strategyId)
                .eq(StrategyPavilionFile::getType, StrategyPavilionFileTypeEnum.STRATEGY.getCode())
                .eq(StrategyPavilionFile::getTableName, StrategyPavilionFileTypeEnum.STRATEGY.getTableName())
                .eq(StrategyPavilionFile::getIsDelete, Boolean.FALSE)
                .update();
    }

    /**
     * Flags the record by primary id regardless of its current delete state.
     */
    public void deleteById(Integer id) {
        lambdaUpdate()
                .set(StrategyPavilionFile::getIsDelete, Boolean.TRUE)
                .eq(StrategyPavilionFile::getId, id)
                .update();
    }

    /**
     * The machine id is compared with tablePkValue, so the enum passed in decides which table the
     * id belongs to.
     */
    public void deleteByMachineId(Integer machineId, StrategyPavilionFileTypeEnum strategyPavilionFileTypeEnum) {
        lambdaUpdate()
                .set(StrategyPavilionFile::getIsDelete, Boolean.TRUE)
                .eq(StrategyPavilionFile::getTablePkValue, machineId)
                .eq(StrategyPavilionFile::getType, strategyPavilionFileTypeEnum.getCode())
                .eq(StrategyPavilionFile::getTableName, strategyPavilionFileTypeEnum.getTableName())
                .eq(StrategyPavilionFile::getIsDelete, Boolean.FALSE)
                .update();
    }


    public List<StrategyPavilionFile> getByMinioPaths(Collection<String> minioPaths) {
        return lambdaQuery()
                .in(StrategyPavilionFile::getMinioPath, minioPaths)
                .eq(StrategyPavilionFile::getIsDelete, Boolean.FALSE).list();
    }


    /**
     * Groups live records by path. A path shared by two live records maps to a list of both, and
     * requested paths with no live record are absent from the map.
     */
    public Map<String, List<StrategyPavilionFile>> getMapByMinioPaths(Collection<String> minioPaths) {
        return getByMinioPaths(minioPaths).stream()
                .collect(Collectors.groupingBy(StrategyPavilionFile::getMinioPath));
    }

    public void updateFileMd5ById(Integer id, String md5) {
        lambdaUpdate()
                .set(StrategyPavilionFile::getMd5, md5)
                .eq(StrategyPavilionFile::getId, id)
                .update();
    }
}
