/*
 * Declares material-class handling: seeding, listing all classes or a String-keyed map of them,
 * switching usability, listing only usable classes as DTOs, choosing an icon by class id and
 * Integer type, and grouping user materials by their ids.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.MaterialClassDto;
import com.prinono.dentalstation.entity.dto.MaterialGroupDto;
import com.prinono.dentalstation.entity.entity.mongo.MaterialClass;
import com.prinono.dentalstation.entity.request.UpdateMaterialClassUsableReq;

import java.util.List;
import java.util.Map;

public interface MaterialService {
    /**
     * 初始化材料分类
     */
    void initMaterialClass();

    /**
     * 获取材料分类
     */
    List<MaterialClass> materialClassList();

    Map<String, MaterialClass> groupMap();

    void updateMaterialClassUsable(UpdateMaterialClassUsableReq updateMaterialClassReq);

    List<MaterialClassDto> getUsableMaterialClassList();

    /**
     * 获取icon
     * @param materialClassId
     * @param type 类型, 1 orderList 2 滑块中的icon(白色)
     */
    String getIcon(String materialClassId,Integer type);

    /**
     * Returns MaterialGroupDto entries for a list of user-material ids.
     */
    List<MaterialGroupDto>  getMaterialGroupByUserMaterialIds(List<String> ids);
}
