/*
 * Declares per-equipment tool-silo slots over the generic IService. It lists a machine's
 * EquipmentSilo records or maps them by Integer silo code, charges a slot for a CAM id and
 * uncharges it, and collects the CAM ids held in silos.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.EquipmentSilo;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface EquipmentSiloService extends IService<EquipmentSilo> {

    List<EquipmentSilo> getByEquipmentId(String equipmentId);

    /**
     * 获取刀位号->刀位的map
     */
    Map<Integer, EquipmentSilo> getSiloCodeMap(String equipmentId);

    /**
     * 减少
     */
    void charge(String equipmentId, String camId, Integer siloCode);

    /**
     * 增加
     */
    void unCharge(String equipmentId, Integer siloNumber);

    /**
     * 判断是否需要调整刀位
     */
    void resetIfNeed(List<String> camIds);

    /**
     * Looks up one slot by equipment id and Integer silo code, the same key that getSiloCodeMap
     * uses.
     */
    EquipmentSilo getBySiloCode(String equipmentId, Integer siloCode);

    Set<String> getConfirmCamIds(String equipmentId);

    Set<String> getCamIds();

    /**
     * Takes a set of ids and returns a single EquipmentSilo.
     */
    EquipmentSilo getEquipmentNullSilo(Set<String> ids);


}
