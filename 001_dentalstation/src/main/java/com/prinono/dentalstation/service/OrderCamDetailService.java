/*
 * Maintains OrderCamDetail records, which link a camId to model ids, through the Mongo IService.
 * It covers the sort value, existence and duplicate checks, deletion, lookups by cam or model ids,
 * count updates, and arranging the data for the CAM page.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.dto.CamModelSortDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamDetail;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface OrderCamDetailService extends IService<OrderCamDetail> {

    Integer getSort(String camId);

    /**
     * 根据 camId 和 modelId 判断个性化库是否存在
     *
     * @param camId
     * @param modelId
     * @return
     */
    Boolean judgeModel(String camId, String modelId);

    void deleteModel(String camId, List<String> modelIds);

    List<OrderCamDetail> getByCamId(String camId);

    List<OrderCamDetail> getByCamIds(Collection<String> camIds);

    List<OrderCamDetail> getByModelIds(Collection<String> modelIds);

    /**
     * The result is keyed by String, and the first argument is an orderId, not the camId used by
     * the other lookups.
     */
    Map<String, OrderCamDetail> getMapByIds(String orderId, List<String> modelIds);

    /**
     * 判断化模型加工顺序是否有重复
     *
     * @param camId
     * @param modelIds
     * @return
     */
    Boolean judgeCamModelId(String camId, Collection<String> modelIds);

    void updateDetailCount(OrderCamDetail orderCamDetail);

    /**
     * Returns only the model ids for one cam, whereas getByCamId returns the full OrderCamDetail
     * records.
     */
    List<String> getModelIdsByCamId(String camId);

    /**
     * camPage 数据整理
     * @param camModelSortDto
     * @return
     */
    CamModelSortDto getCamModelSort(CamModelSortDto camModelSortDto);
}
