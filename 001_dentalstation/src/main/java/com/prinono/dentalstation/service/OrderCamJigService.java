/*
 * Manages OrderCamJig records through the Mongo IService; each record ties a camId to collect
 * numbers, NC file ids and user materials. Methods read jigs by cam or NC file ids, rewrite their
 * NC file or material, map NC files or materials back to cam ids, and delete jigs or move them
 * between collect numbers.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface OrderCamJigService extends IService<OrderCamJig> {

    List<OrderCamJig> getByCamIds(Collection<String> camIds);

    List<OrderCamJig> getByCamId(String camId);

    List<OrderCamJig> getByNcIds(Collection<String> ncIds);

    void correctMaterial(Map<String, List<UserMaterial>> userListMap);

    /**
     * 增加合并问题
     * @param camId
     * @param ncId
     */
    void addCamJigReProcess(String camId, String ncId);

    /**
     * 更新ncfile
     * @param camId
     * @param collect
     * @param ncFileId
     */
    void updateCamJigNcFileId(String camId, Integer collect, String ncFileId);

    /**
     * 批量更新ncfile
     * @param camId
     * @param collect
     * @param ncFileId
     */
    void batchUpdateCamJigNcFileId(String camId, List<Integer> collect, String ncFileId);

    /**
     * Updates from a single UserMaterial, whereas correctMaterial takes a map of material lists
     * keyed by String.
     */
    void updateMaterial(UserMaterial userMaterial);

    List<String> getCamIds(List<String> ncFileIds);

    List<String> getCamIdsByUserMaterialIds(List<String> userMaterialIds);

    List<String> getIdByColletIds(String camId, List<Integer> collectIds);

    void delete(String camId, List<Integer> collect);

    /**
     * Moves one cam's entry from fromCollect to targetCollect, using the same Integer collect
     * numbers that delete and getIdByColletIds take.
     */
    void changeCamCollect(String camId, Integer fromCollect, Integer targetCollect);
}
