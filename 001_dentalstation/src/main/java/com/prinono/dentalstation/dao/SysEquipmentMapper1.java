/*
 * Looks up SysEquipment records, loaded through ConfigMapper under the config.equipment key, by
 * name, id, bmModel, subModel, subModel prefix or embryopiece type. Each call rescans getAll(),
 * and getMap and judgeIsJigs build a fresh map on every call.
 */
package com.prinono.dentalstation.dao;

import com.prinono.dentalstation.entity.entity.sys.SysEquipment;
import com.prinono.dentalstation.frame.annotation.SysConfigMapper;
import com.prinono.dentalstation.frame.configreader.ConfigMapper;
import com.prinono.dentalstation.frame.configreader.FileConfigKeySupplier;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
@SysConfigMapper(value = "config.equipment", keySupplier = FileConfigKeySupplier.class)
public class SysEquipmentMapper1 extends ConfigMapper<SysEquipment> {


    public Boolean judgeIsJigs(String equipmentModel) {
        // Collectors.toMap throws IllegalStateException when two entries share a name and
        // NullPointerException on a null isJigs value; an unknown model yields null.
        Map<String, Boolean> booleans = this.getAll().stream()
            .collect(Collectors.toMap(SysEquipment::getEquipmentName, SysEquipment::getIsJigs));
        return booleans.get(equipmentModel);
    }


    public SysEquipment getById(Integer id) {
        return this.getAll().stream().filter(e -> e.getId().equals(id)).findAny().orElse(null);
    }

    public SysEquipment getByBmModel(String bmModel) {
        return this.getAll().stream().filter(e -> e.getBmModel().equals(bmModel)).findAny().orElse(null);
    }

    /**
     * Prefix match: with subModelStart "AB", the first entry whose subModel begins with AB wins,
     * so list order decides among several matches.
     */
    public SysEquipment getBySubModelStart(String subModelStart) {
        for (SysEquipment sysEquipment : this.getAll()) {
            if (sysEquipment.getSubModel().startsWith(subModelStart)) {
                return sysEquipment;
            }
        }
        return null;
    }

    /**
     * 通过要加工的配型号查询加工机型
     */
    public SysEquipment getBySubModel(String subModel) {
        for (SysEquipment sysEquipment : this.getAll()) {
            if (sysEquipment.getSubModel().equals(subModel)) {
                return sysEquipment;
            }
        }
        return null;
    }

    public Map<Integer, SysEquipment> getMap() {
        // Two entries with the same id make toMap throw IllegalStateException.
        return this.getAll().stream().collect(Collectors.toMap(SysEquipment::getId, s -> s));
    }

    public List<SysEquipment> getByIds(Collection<Integer> equipmentIds) {
        // Copying into a HashSet gives constant-time lookups during the scan; a null collection
        // throws NullPointerException here.
        HashSet<Integer> ids = new HashSet<>(equipmentIds);
        return this.getAll().stream().filter(s -> ids.contains(s.getId())).collect(Collectors.toList());
    }

    public List<SysEquipment> getByEmbType(int embType) {
        // embType is boxed to Integer for the contains check, so only entries whose embTypes hold
        // that number are kept.
        return this.getAll().stream().filter(s -> s.getEmbTypes().contains(embType)).collect(Collectors.toList());
    }
}
