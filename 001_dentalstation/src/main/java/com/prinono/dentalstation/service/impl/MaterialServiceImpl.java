/*
 * Keeps a store of material classes, each a material and shape type pair with a usable flag, and
 * builds icon URLs and groupings of user materials from it. initMaterialClass adds a class for
 * each system material and embedding type pair that the store lacks. groupMap keys the stored
 * classes as "material@shapeType", and getMaterialGroupByUserMaterialIds groups user materials
 * under the same key to attach the class id, an icon URL and a brand index.
 */
package com.prinono.dentalstation.service.impl;

import com.prinono.dentalstation.dao.MaterialMapper;
import com.prinono.dentalstation.entity.dto.MaterialClassDto;
import com.prinono.dentalstation.entity.dto.MaterialGroupDto;
import com.prinono.dentalstation.entity.dto.SimpleUserMaterialDto;
import com.prinono.dentalstation.entity.entity.mongo.MaterialClass;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.sys.Material;
import com.prinono.dentalstation.entity.request.UpdateMaterialClassUsableReq;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.repository.MaterialClassRepository;
import com.prinono.dentalstation.service.MaterialService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.util.BeanCopierUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class MaterialServiceImpl implements MaterialService {

    /**
     * Filled with the local address, the material name and the shape number: material "Zr" with
     * shape 1 gives "<addr>/img/material/Zr-1.svg".
     */
    private static final String ICON_TEMPLATE = "%s/img/material/%s-%d.svg";

    @Autowired
    private MaterialClassRepository materialClassRepository;

    @Autowired
    private MaterialMapper materialMapper;
    @Autowired
    private UserMaterialService userMaterialService;

    @Override
    public void initMaterialClass() {
        // Sync is skipped when the store and the system table hold the same count; otherwise only
        // missing pairs are added.
        long repositoryCount = this.materialClassRepository.count();
        long mapperCount = this.materialMapper.count();
        if(repositoryCount == mapperCount){
            return;
        }
        Map<String, List<MaterialClass>> collect = this.materialClassRepository.list()
                .stream().collect(Collectors.groupingBy(e -> e.getSysId() + "-" + e.getShapeType()));
        List<MaterialClass> list = new ArrayList<>();
        for (Material material : this.materialMapper.getAll()) {
            for (Integer embType : material.getEmbTypes()) {
                String c = material.getId() + "-" + embType;
                if(!ObjectUtils.isEmpty(collect.get(c))){
                    continue;
                }
                MaterialClass materialClass = new MaterialClass();
                materialClass.setSysId(material.getId());
                materialClass.setMaterial(material.getMaterialName());
                materialClass.setShapeType(embType);
                // New classes start out usable.
                materialClass.setUsable(Boolean.TRUE);
                list.add(materialClass);
            }
        }
        // The batch save runs only when at least one pair was missing.
        if(!list.isEmpty()){
            this.materialClassRepository.saveBatch(list);
        }

    }

    @Override
    public List<MaterialClass> materialClassList() {
        return this.materialClassRepository.lambdaQuery()
                .orderByAsc(MaterialClass::getShapeType)
                .list();
    }

    @Override
    public Map<String, MaterialClass> groupMap() {
        // Collectors.toMap throws IllegalStateException if two classes share the same material and
        // shape type.
        return materialClassList().stream().collect(Collectors.toMap(m -> m.getMaterial() + "@" + m.getShapeType(), m -> m));
    }

    @Override
    public void updateMaterialClassUsable(UpdateMaterialClassUsableReq req) {
        this.materialClassRepository.updateUsableById(req.getId(), req.getUsable());
    }



    @Override
    public List<MaterialClassDto> getUsableMaterialClassList() {
        List<MaterialClass> list = this.materialClassRepository.getUsableMaterialClassList();
        List<MaterialClassDto> results = BeanCopierUtil.copyList(list, MaterialClassDto.class);
        for (MaterialClassDto material : results) {
            // Builds the same URL form as ICON_TEMPLATE, but for the usable classes only.
            String icon = SecurityContext.getLocalAddr() + "/img/material/" + material.getMaterial() + "-" + material.getShapeType() + ".svg";
            material.setIcon(icon);
        }
        return results;
    }


    @Override
    public String getIcon(String material, Integer shape) {
        return String.format(ICON_TEMPLATE, SecurityContext.getLocalAddr(), material, shape);
    }

    @Override
    public List<MaterialGroupDto> getMaterialGroupByUserMaterialIds(List<String> userMaterialIds) {
        List<UserMaterial> userMaterialList = this.userMaterialService.getByIds(userMaterialIds);
        // No matching user materials gives an empty list without loading any class.
        if(CollectionUtils.isEmpty(userMaterialList)){
            return Collections.emptyList();
        }
        // Uses the "material@shapeType" key of groupMap so each group can look up its class.
        Map<String, List<UserMaterial>> map = userMaterialList.stream().collect(Collectors.groupingBy(m -> m.getMaterialName() + "@" + m.getShapeType()));
        Map<String, MaterialClass> materialClassMap = groupMap();
        List<MaterialGroupDto> list = new ArrayList<>();
        for (Map.Entry<String, List<UserMaterial>> entry : map.entrySet()) {
            // The group id stays null when no class matches the key.
            String materialClassId = Optional.ofNullable(materialClassMap.get(entry.getKey())).map(MaterialClass::getId).orElse(null);
            // Splits the key back into its parts, e.g. "Zr@1" gives material "Zr" and shape 1.
            String[] split = entry.getKey().split("@");
            String material = split[0];
            Integer shapeType = Integer.valueOf(split[1]);
            MaterialGroupDto group = new MaterialGroupDto();
            group.setId(materialClassId);
            group.setMaterial(material);
            group.setShapeType(shapeType);
            group.setIcon(getIcon(material, shapeType));
            group.setUserMaterialList(BeanCopierUtil.copyList(entry.getValue(), SimpleUserMaterialDto.class));
            // Within each group, the copied user materials are also indexed by brand.
            group.setUserMaterialMap(buildUserMaterialMap(group.getUserMaterialList()));
            list.add(group);
        }
        return list;
    }

    private Map<String, List<SimpleUserMaterialDto>> buildUserMaterialMap(List<SimpleUserMaterialDto> userMaterialList) {
        return userMaterialList.stream().collect(Collectors.groupingBy(SimpleUserMaterialDto::getBrand));
    }
}
