/*
 * Reads material class records and sets their usable flag. Lookups go by id, by material plus
 * shape type, or by usability. One call builds a map from a combined material@shape key to the id.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.MaterialClass;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class MaterialClassRepository extends ServiceImpl<MaterialClass> {

    /**
     * 获取材料+形状的map，key为材料@shape
     */
    public Map<String, String> getMaterialAtShapeMap() {
        // Loads every record. For example, material "A" with shapeType 2 becomes key "A@2". Two
        // records with the same pair make Collectors.toMap throw IllegalStateException, and a null
        // id throws NullPointerException.
        return lambdaQuery()
                .list()
                .stream()
                .collect(Collectors.toMap(materialClass -> materialClass.getMaterial()+"@"+materialClass.getShapeType(), MaterialClass::getId));
    }

    /**
     * Fetches only the id field of usable records, then flattens them to a list of ids.
     */
    public List<String> getUsableIds() {
        return lambdaQuery()
                .eq(MaterialClass::getUsable, Boolean.TRUE)
                .projectDisplay(MaterialClass::getId)
                .list()
                .stream()
                .map(MaterialClass::getId)
                .collect(Collectors.toList());
    }

    /**
     * 根据id更新可用状态
     */
    public void updateUsableById(String id, Boolean usable) {
        // A null usable is stored as false, so the field is never written as null.
        lambdaUpdate()
                .set(MaterialClass::getUsable, Boolean.TRUE.equals(usable))
                .eq(MaterialClass::getId, id)
                .update();
    }

    public String getId(String material, Integer shapeType) {
        MaterialClass materialClass = lambdaQuery()
                .eq(MaterialClass::getMaterial, material)
                .eq(MaterialClass::getShapeType, shapeType)
                .one();
        return materialClass != null ? materialClass.getId() : null;
    }

    public List<MaterialClass> getUsableMaterialClassList() {
        return lambdaQuery()
                .eq(MaterialClass::getUsable, true)
                .orderByAsc(MaterialClass::getShapeType)
                .list();
    }
}
