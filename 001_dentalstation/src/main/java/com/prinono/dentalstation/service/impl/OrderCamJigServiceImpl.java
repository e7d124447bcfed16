/*
 * Keeps the jig records attached to a cam job, keyed by cam id and collet id, and fills in
 * material and NC file links on them. Lookups go by cam, NC file or material; updates rewrite the
 * NC file, collet or material fields for matching records. delete detaches records by renaming
 * their cam id instead of removing them. addCamJigReProcess clones a cam's jigs onto a new cam,
 * and correctMaterial back-fills the user material on jigs that have none.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.util.BeanCopierUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class OrderCamJigServiceImpl extends ServiceImpl<OrderCamJig> implements OrderCamJigService {
    @Override
    public List<OrderCamJig> getByCamIds(Collection<String> camIds) {
        return this.lambdaQuery()
                .in(OrderCamJig::getCamId, new ArrayList<>(camIds))
                .list();
    }

    @Override
    public List<OrderCamJig> getByCamId(String camId) {
        return this.lambdaQuery()
                .eq(OrderCamJig::getCamId, camId)
                .list();
    }

    @Override
    public List<OrderCamJig> getByNcIds(Collection<String> ncIds) {
        return this.lambdaQuery()
                .in(OrderCamJig::getNcFileId, ncIds)
                .list();
    }

    /**
     * Selects jigs whose user material id and name are both null. Each is matched through its
     * system material name in the given map. The first material in the list is written, one update
     * per jig; jigs with no entry are left unchanged.
     */
    @Override
    public void correctMaterial(Map<String, List<UserMaterial>> userMaterialMap) {
        List<OrderCamJig> orderCamJigs = this.lambdaQuery().eq(OrderCamJig::getUserMaterialId, null)
                .eq(OrderCamJig::getUserMaterialName, null)
                .list();

        if (ObjectUtils.isEmpty(orderCamJigs)) {
            return;
        }
        for (OrderCamJig orderCamJig : orderCamJigs) {
            List<UserMaterial> materials = userMaterialMap.get(orderCamJig.getSysMaterialName());
            if (ObjectUtils.isEmpty(materials)) {
                continue;
            }
            orderCamJig.setUserMaterialId(materials.get(0).getId());
            orderCamJig.setUserMaterialName(materials.get(0).getUserMaterialName());
            this.updateById(orderCamJig);
        }
    }

    /**
     * Copies every jig of camId onto newCamId. The id is cleared so saveBatch stores new documents
     * instead of overwriting the originals. The NC file id is cleared, so the new cam has no NC
     * files until they are set again.
     */
    @Override
    public void addCamJigReProcess(String camId, String newCamId) {
        List<OrderCamJig> orderCamJigs = this.lambdaQuery().eq(OrderCamJig::getCamId, camId).list();
        if (ObjectUtils.isEmpty(orderCamJigs)) {
            return;
        }
        List<OrderCamJig> newOrderCamJigs = BeanCopierUtil.copyList(orderCamJigs, OrderCamJig.class);
        newOrderCamJigs.forEach(e -> {
            e.setId(null);
            e.setCamId(newCamId);
            e.setNcFileId(null);
        });
        this.saveBatch(newOrderCamJigs);
    }

    /**
     * Sets the NC file for the single collet slot of a cam; batchUpdateCamJigNcFileId does the
     * same for several collets at once.
     */
    @Override
    public void updateCamJigNcFileId(String camId, Integer colletId, String ncFileId) {
        this.lambdaUpdate()
                .set(OrderCamJig::getNcFileId, ncFileId)
                .eq(OrderCamJig::getCamId, camId)
                .eq(OrderCamJig::getColletId, colletId).update();
    }

    @Override
    public void batchUpdateCamJigNcFileId(String camId, List<Integer> colletIds, String ncFileId) {
        this.lambdaUpdate()
                .set(OrderCamJig::getNcFileId, ncFileId)
                .eq(OrderCamJig::getCamId, camId)
                .in(OrderCamJig::getColletId, colletIds)
                .update();
    }

    /**
     * Pushes the material's current names, brand and category onto every jig that references this
     * user material id.
     */
    @Override
    public void updateMaterial(UserMaterial userMaterial) {
        this.lambdaUpdate()
                .set(OrderCamJig::getSysMaterialName, userMaterial.getMaterialName())
                .set(OrderCamJig::getUserMaterialName, userMaterial.getUserMaterialName())
                .set(OrderCamJig::getBrand, userMaterial.getBrand())
                .set(OrderCamJig::getCategory, userMaterial.getCategory())
                .eq(OrderCamJig::getUserMaterialId, userMaterial.getId())
                .update();
    }

    /**
     * Cam ids of jigs using any of the given user material names, each listed once.
     */
    @Override
    public List<String> getCamIds(List<String> userMaterialNames) {
        List<OrderCamJig> orderCamJigs = this.lambdaQuery().in(OrderCamJig::getUserMaterialName, userMaterialNames)
                .list();
        return orderCamJigs.stream().map(OrderCamJig::getCamId).distinct().collect(Collectors.toList());
    }

    @Override
    public List<String> getCamIdsByUserMaterialIds(List<String> userMaterialIds) {
        List<OrderCamJig> orderCamJigs = this.lambdaQuery().in(OrderCamJig::getUserMaterialId, userMaterialIds)
                .list();
        return orderCamJigs.stream().map(OrderCamJig::getCamId).distinct().collect(Collectors.toList());
    }

    /**
     * Returns null, not an empty list, when no collet ids are given; otherwise the ids of that
     * cam's jigs in those collets.
     */
    @Override
    public List<String> getIdByColletIds(String camId, List<Integer> colletIds) {
        if (ObjectUtils.isEmpty(colletIds)) {
            return null;
        }
        List<OrderCamJig> orderCamJigs = this.lambdaQuery().eq(OrderCamJig::getCamId, camId)
                .in(OrderCamJig::getColletId, colletIds)
                .list();
        return orderCamJigs.stream().map(OrderCamJig::getId).collect(Collectors.toList());
    }

    /**
     * Rewrites the cam id with a suffix, so cam id "abc" becomes "abc-delete". The records stay
     * stored, but lookups by the cam id no longer find them.
     */
    @Override
    public void delete(String camId, List<Integer> colletIds) {
        String delete = camId + "-delete";
        this.lambdaUpdate()
                .set(OrderCamJig::getCamId, delete)
                .eq(OrderCamJig::getCamId, camId)
                .in(OrderCamJig::getColletId, colletIds)
                .update();
    }

    /**
     * Moves a cam's jigs from one collet id to another; existing jigs already at newColletId are
     * not checked.
     */
    @Override
    public void changeCamCollect(String camId, Integer oldColletId, Integer newColletId) {
        this.lambdaUpdate()
                .set(OrderCamJig::getColletId, newColletId)
                .eq(OrderCamJig::getCamId, camId)
                .eq(OrderCamJig::getColletId, oldColletId)
                .update();
    }
}
