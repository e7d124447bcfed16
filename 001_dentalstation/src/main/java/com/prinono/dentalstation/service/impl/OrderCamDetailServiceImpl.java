/*
 * Stores and queries the detail rows that link models to a cam job in MongoDB through the
 * inherited lambda query and update builders, using an isDelete flag for removal rather than
 * dropping documents. A row's count tracks how many times a model was added: updateDetailCount
 * raises it and deleteModel lowers it before soft-deleting. getSort hands out the next sort
 * number, and getCamModelSort reads stored sorts back for requested models. getByModelIds calls
 * OrderCamService to keep only rows whose cam has its virtual auto-cam flag set to false.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.dto.CamModelSortDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamDetail;
import com.prinono.dentalstation.service.OrderCamDetailService;
import com.prinono.dentalstation.service.OrderCamService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class OrderCamDetailServiceImpl extends ServiceImpl<OrderCamDetail> implements OrderCamDetailService {

    /**
     * Used only by getByModelIds to load the parent cams of matched rows.
     */
    @Autowired
    private OrderCamService orderCamService;

    /**
     * Next sort number for a cam: one past the highest stored sort, or 1 when the cam has no rows.
     * Soft-deleted rows are not filtered, so their sorts still count; with a highest sort of 4 the
     * result is 5.
     */
    @Override
    public Integer getSort(String camId) {
        OrderCamDetail orderCamDetail = this.lambdaQuery().eq(OrderCamDetail::getCamId, camId)
                .orderByDesc(OrderCamDetail::getSort).one();
        if (orderCamDetail == null) {
            return 1;
        }
        return orderCamDetail.getSort() + 1;
    }

    /**
     * Returns true when no active row links this model to the cam, so true means the model is not
     * yet present.
     */
    @Override
    public Boolean judgeModel(String camId, String modelId) {
        OrderCamDetail orderCamDetail = this.lambdaQuery().eq(OrderCamDetail::getCamId, camId)
                .eq(OrderCamDetail::getModelId, modelId)
                .eq(OrderCamDetail::getIsDelete, false).one();
        return ObjectUtils.isEmpty(orderCamDetail);
    }

    /**
     * Only active rows are looked up, then each is handled by count. A null count or a count of 1
     * soft-deletes the row. Any other count is lowered by one, so a model added three times drops
     * from 3 to 2 and stays visible. Updates match on cam id and model id.
     */
    @Override
    public void deleteModel(String camId, List<String> modelIds) {
        Map<String, OrderCamDetail> orderCamDetailMap = getMapByIds(camId, modelIds);
        for (Map.Entry<String, OrderCamDetail> map : orderCamDetailMap.entrySet()) {
            OrderCamDetail orderCamDetail = map.getValue();
            Integer count = orderCamDetail.getCount();
            if (count != null && count != 1) {
                this.lambdaUpdate().set(OrderCamDetail::getCount, count - 1)
                        .eq(OrderCamDetail::getCamId, camId)
                        .eq(OrderCamDetail::getModelId, orderCamDetail.getModelId())
                        .update();
            } else {
                this.lambdaUpdate().set(OrderCamDetail::getIsDelete, true)
                        .eq(OrderCamDetail::getCamId, camId)
                        .eq(OrderCamDetail::getModelId, orderCamDetail.getModelId())
                        .update();
            }
        }
    }

    /**
     * Active rows only; soft-deleted rows are excluded.
     */
    @Override
    public List<OrderCamDetail> getByCamId(String camId) {
        return this.lambdaQuery()
                .eq(OrderCamDetail::getCamId, camId)
                .eq(OrderCamDetail::getIsDelete, false)
                .list();
    }

    @Override
    public List<OrderCamDetail> getByCamIds(Collection<String> camIds) {
        return this.lambdaQuery()
                .in(OrderCamDetail::getCamId, camIds)
                .eq(OrderCamDetail::getIsDelete, false)
                .list();
    }

    /**
     * Returns null, not an empty list, when no active row matches. A row survives only if its cam
     * comes back from orderCamService and that cam's virtual flag is exactly false; a null flag
     * does not pass.
     */
    @Override
    public List<OrderCamDetail> getByModelIds(Collection<String> modelIds) {
        List<OrderCamDetail> orderCamDetails = this.lambdaQuery().in(OrderCamDetail::getModelId, modelIds)
                .eq(OrderCamDetail::getIsDelete, false)
                .list();
        if (ObjectUtils.isEmpty(orderCamDetails)) {
            return null;
        }
        Set<String> camIds = orderCamDetails.stream().map(OrderCamDetail::getCamId).collect(Collectors.toSet());
        List<OrderCam> orderCams = orderCamService.getByIds(camIds);
        List<OrderCam> orderCamList = orderCams.stream().filter(e -> e.getIsAutoCamVirtually() == Boolean.FALSE).collect(Collectors.toList());
        // Collectors.toMap throws if two returned cams share an id.
        Map<String, OrderCam> orderCamMap = orderCamList.stream().collect(Collectors.toMap(OrderCam::getId, t -> t));
        List<OrderCamDetail> orderCamDetailList = new ArrayList<>();
        for (OrderCamDetail orderCamDetail : orderCamDetails) {
            OrderCam orderCam = orderCamMap.get(orderCamDetail.getCamId());
            if (ObjectUtils.isEmpty(orderCam)) {
                continue;
            }
            orderCamDetailList.add(orderCamDetail);
        }
        return orderCamDetailList;
    }

    /**
     * Keyed by model id for one cam; Collectors.toMap throws if two active rows share a model id.
     */
    @Override
    public Map<String, OrderCamDetail> getMapByIds(String camId, List<String> modelIds) {
        List<OrderCamDetail> orderCamDetails = this.lambdaQuery().eq(OrderCamDetail::getCamId, camId)
                .in(OrderCamDetail::getModelId, modelIds)
                .eq(OrderCamDetail::getIsDelete, false)
                .list();
        return orderCamDetails.stream().collect(Collectors.toMap(OrderCamDetail::getModelId, t -> t));
    }

    /**
     * True when at least one of the given models is active in the cam.
     */
    @Override
    public Boolean judgeCamModelId(String camId, Collection<String> modelIds) {
        List<OrderCamDetail> orderCamDetails = this.lambdaQuery().eq(OrderCamDetail::getCamId, camId)
                .in(OrderCamDetail::getModelId, modelIds)
                .eq(OrderCamDetail::getIsDelete, false)
                .list();
        return !ObjectUtils.isEmpty(orderCamDetails);
    }

    /**
     * A null count is read as 1, so it becomes 2; a count of 3 becomes 4. The update is built from
     * a fresh entity holding only the id and the new count.
     */
    @Override
    public void updateDetailCount(OrderCamDetail orderCamDetail) {
        OrderCamDetail updateDetail = new OrderCamDetail();
        updateDetail.setId(orderCamDetail.getId());
        Integer count = orderCamDetail.getCount();
        if (count == null) {
            updateDetail.setCount(2);
        } else {
            updateDetail.setCount(count + 1);
        }
        this.updateById(updateDetail);
    }

    /**
     * Filters on camStatus equal to 1 as well as not deleted.
     */
    @Override
    public List<String> getModelIdsByCamId(String camId) {
        List<OrderCamDetail> orderCamDetails = this.lambdaQuery().eq(OrderCamDetail::getCamId, camId)
                .eq(OrderCamDetail::getCamStatus, 1)
                .eq(OrderCamDetail::getIsDelete, false)
                .list();
        return orderCamDetails.stream().map(OrderCamDetail::getModelId).collect(Collectors.toList());
    }

    /**
     * Echoes the cam id and, for each requested model that is active in the cam, returns its
     * stored sort in request order; requested models with no active row are dropped. Ids arrive as
     * objects and are matched by their toString form.
     */
    @Override
    public CamModelSortDto getCamModelSort(CamModelSortDto camModelSortDto) {
        CamModelSortDto camModelSortDtoNew = new CamModelSortDto();
        camModelSortDtoNew.setCamId(camModelSortDto.getCamId());
        List<OrderCamDetail> camDetails = getByCamId(camModelSortDto.getCamId().toString());
        Map<String, OrderCamDetail> modelMap = camDetails.stream()
                .collect(Collectors.toMap(OrderCamDetail::getModelId, t -> t));
        List<CamModelSortDto.ModelSort> modelSortNews = new ArrayList<>();
        for (CamModelSortDto.ModelSort modelSort : camModelSortDto.getModelSorts()) {
            OrderCamDetail orderCamDetail = modelMap.get(modelSort.getModelId().toString());
            if (orderCamDetail == null) {
                continue;
            }
            CamModelSortDto.ModelSort modelSortNew = new CamModelSortDto.ModelSort();
            modelSortNew.setModelId(modelSort.getModelId());
            modelSortNew.setSort(orderCamDetail.getSort());
            modelSortNews.add(modelSortNew);
        }
        camModelSortDtoNew.setModelSorts(modelSortNews);
        return camModelSortDtoNew;
    }
}
