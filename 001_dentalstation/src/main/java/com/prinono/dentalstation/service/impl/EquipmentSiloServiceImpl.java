/*
 * Tracks equipment silo slots in MongoDB. Each slot is identified by equipmentId plus siloCode and
 * optionally holds a camId with an isConfirm flag. charge puts a camId in a slot and confirms it,
 * unCharge clears both, and resetIfNeed clears matching camIds across all equipment while leaving
 * isConfirm unchanged. The remaining methods read slots by equipment, list assigned or confirmed
 * camIds, and pick the free slot with the lowest siloCode.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.EquipmentSilo;
import com.prinono.dentalstation.service.EquipmentSiloService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class EquipmentSiloServiceImpl extends ServiceImpl<EquipmentSilo> implements EquipmentSiloService{

    @Override
    public List<EquipmentSilo> getByEquipmentId(String equipmentId) {
        return lambdaQuery()
                .eq(EquipmentSilo::getEquipmentId,equipmentId)
                .list();
    }

    @Override
    public Map<Integer, EquipmentSilo> getSiloCodeMap(String equipmentId) {
        List<EquipmentSilo> list = getByEquipmentId(equipmentId);
        // Collectors.toMap throws an IllegalStateException if two silos of the same equipment
        // share a siloCode.
        return list.stream().collect(Collectors.toMap(EquipmentSilo::getSiloCode, s -> s ));
    }

    @Override
    public void charge(String equipmentId, String camId, Integer siloCode) {
        // The update is filtered by both equipmentId and siloCode, so a code that does not exist
        // on that equipment changes nothing.
        lambdaUpdate()
                .set(EquipmentSilo::getIsConfirm,Boolean.TRUE)
                .set(EquipmentSilo::getCamId,camId)
                .eq(EquipmentSilo::getEquipmentId,equipmentId)
                .eq(EquipmentSilo::getSiloCode,siloCode)
                .update();
    }

    @Override
    public void unCharge(String equipmentId, Integer siloCode) {
        lambdaUpdate()
                .set(EquipmentSilo::getIsConfirm,Boolean.FALSE)
                .set(EquipmentSilo::getCamId,null)
                .eq(EquipmentSilo::getEquipmentId,equipmentId)
                .eq(EquipmentSilo::getSiloCode,siloCode)
                .update();
    }

    @Override
    public void resetIfNeed(List<String> camIds) {
        // Clears only camId, so a slot that was confirmed keeps isConfirm TRUE. An empty camIds
        // list gives an empty $in condition, which matches no slot.
        lambdaUpdate()
                .set(EquipmentSilo::getCamId,null)
                .in(EquipmentSilo::getCamId,new ArrayList<>(camIds))
                .update();
    }

    @Override
    public EquipmentSilo getBySiloCode(String equipmentId, Integer siloCode) {
        return lambdaQuery()
                .eq(EquipmentSilo::getEquipmentId,equipmentId)
                .eq(EquipmentSilo::getSiloCode,siloCode)
                .one();
    }

    @Override
    public Set<String> getConfirmCamIds(String equipmentId) {
        // Returns a fresh empty set when nothing is confirmed. A confirmed silo whose camId is
        // null would add null to the result.
        List<EquipmentSilo> confirmSilos = lambdaQuery()
                .eq(EquipmentSilo::getEquipmentId,equipmentId)
                .eq(EquipmentSilo::getIsConfirm,true).list();
        if (confirmSilos == null || confirmSilos.size()==0){
            return new HashSet<>();
        }
        return confirmSilos.stream().map(EquipmentSilo::getCamId).collect(Collectors.toSet());
    }

    @Override
    public Set<String> getCamIds() {
        // Reads every silo of every equipment and keeps the distinct non-null camIds, which is the
        // set of camIds currently placed in some slot.
        return lambdaQuery().list().stream()
                .map(EquipmentSilo::getCamId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Override
    public EquipmentSilo getEquipmentNullSilo(Set<String> equipmentIds) {
        // A slot is free when its camId is null. Sorting by siloCode across all the given
        // equipment returns the lowest code regardless of which equipment owns it, and the method
        // returns null when no slot is free.
        List<EquipmentSilo> list = lambdaQuery()
                .eq(EquipmentSilo::getCamId, null)
                .in(EquipmentSilo::getEquipmentId, equipmentIds)
                .orderByAsc(EquipmentSilo::getSiloCode)
                .list();
        if (ObjectUtils.isEmpty(list)) {
            return null;
        }
        return list.get(0);
    }
}
