/*
 * Manages the size specifications attached to users' materials: looks them up by material, deletes
 * all of a material's specs, sets or clears the default spec, and finds a spec by exact field
 * match. It also turns one spec into embryopiece entries through EmbryopieceService, choosing the
 * method by the material's shape type. The round-cake list comes from the system embryopiece table
 * through a mapper.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.dao.EmbryopieceMapper;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterialSpecification;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.service.EmbryopieceService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.service.UserMaterialSpecificationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserMaterialSpecificationServiceImpl extends ServiceImpl<UserMaterialSpecification> implements UserMaterialSpecificationService {
    @Autowired
    private EmbryopieceMapper embryopieceMapper;
    @Autowired
    private EmbryopieceService embryopieceService;
    @Autowired
    private UserMaterialService userMaterialService;

    @Override
    public void clearByUserMaterialId(String userMaterialId) {
        // Deletes every spec whose userMaterialId equals the argument.
        removeByColumn(UserMaterialSpecification::getUserMaterialId,userMaterialId);
    }

    @Override
    public List<UserMaterialSpecification> getByUserMaterialId(String userMaterialId) {
        return lambdaQuery().eq(UserMaterialSpecification::getUserMaterialId, userMaterialId).list();
    }

    @Override
    public List<UserMaterialSpecification> getByUserMaterialIds(List<String> userMaterialIds) {
        return lambdaQuery().in(UserMaterialSpecification::getUserMaterialId, userMaterialIds).list();
    }

    @Override
    public List<SysEmbryopiece> getRoundSpecificationList() {
        List<SysEmbryopiece> embryopieceList = embryopieceMapper.getAll();
        Map<Integer, List<SysEmbryopiece>> embTypeMap = embryopieceList.stream().collect(Collectors.groupingBy(SysEmbryopiece::getType));
        // Loads every embryopiece, groups the rows by type and returns the round-cake group;
        // Map.get gives null, not an empty list, when no row has that type.
        return embTypeMap.get(EmbryopieceEnum.ROUND_CAKES.getCode());
    }

    @Override
    public List<SysEmbryopiece> getBySpecificationId(String specificationId) {
        // Filled in place by the EmbryopieceService methods below.
        List<SysEmbryopiece> list = new ArrayList<>();
        UserMaterialSpecification userMaterialSpecification = getById(specificationId);
        // The spec and its material must both exist; the material's shape type selects how the
        // spec is expanded.
        UserMaterial userMaterial = userMaterialService.getById(userMaterialSpecification.getUserMaterialId());
        // Separate checks, not else-if. A shape type matching none of them returns an empty list,
        // and the bar-stock path is the only one not given the material.
        if(userMaterial.getShapeType()==EmbryopieceEnum.BAR_STOCK.getCode()){
            embryopieceService.barStokExtracted(list,List.of(userMaterialSpecification));
        }
        if(userMaterial.getShapeType()==EmbryopieceEnum.PORCELAIN_CUBE.getCode()){
            embryopieceService.porcelainCubeExtracted(list,userMaterial,List.of(userMaterialSpecification));
        }
        // Round cakes and retention rings share the same extraction.
        if(userMaterial.getShapeType()==EmbryopieceEnum.ROUND_CAKES.getCode()||
                userMaterial.getShapeType()==EmbryopieceEnum.RETENTION_RING.getCode()){
            embryopieceService.roundCakeExtracted(list,userMaterial,List.of(userMaterialSpecification));
        }

        return list;
    }

    @Override
    public void setDefault(String specificationId) {
        //查出规格
        UserMaterialSpecification specification = getById(specificationId);
        // The spec and its material must exist, because the material's shape type and name define
        // the group.
        UserMaterial userMaterial = userMaterialService.getById(specification.getUserMaterialId());
        // A default is unique across every material with the same shape type and name. If two such
        // materials each hold a default spec, setting one clears both.
        List<UserMaterial> list = userMaterialService.getList(userMaterial.getShapeType(), userMaterial.getMaterialName());
        Set<String> ids = list.stream().map(UserMaterial::getId).collect(Collectors.toSet());
        // Clearing must come first; in the reverse order this update would also reset the spec
        // just marked default.
        lambdaUpdate().set(UserMaterialSpecification::getIsDefault,false).in(UserMaterialSpecification::getUserMaterialId,ids).update();
        lambdaUpdate().set(UserMaterialSpecification::getIsDefault,true).eq(UserMaterialSpecification::getId,specification.getId()).update();
    }

    @Override
    public void unsetDefault(String specificationId) {
        //查出规格
        UserMaterialSpecification specification = getById(specificationId);
        // Only this spec is cleared, and no other spec is promoted, so the group can be left with
        // no default.
        lambdaUpdate().set(UserMaterialSpecification::getIsDefault,false).eq(UserMaterialSpecification::getId,specification.getId()).update();

    }

    @Override
    public UserMaterialSpecification getUserMaterialSpecification(UserMaterialSpecification req) {

        // Material id, alias and all six dimensions must be equal at once; a spec differing in any
        // single field is not returned.
        UserMaterialSpecification specification = lambdaQuery().eq(UserMaterialSpecification::getUserMaterialId, req.getUserMaterialId())
                .eq(UserMaterialSpecification::getAlias, req.getAlias()).eq(UserMaterialSpecification::getHeight, req.getHeight())
                .eq(UserMaterialSpecification::getLength, req.getLength()).eq(UserMaterialSpecification::getWidth, req.getWidth())
                .eq(UserMaterialSpecification::getDiameter, req.getDiameter()).eq(UserMaterialSpecification::getHoleDiameter, req.getHoleDiameter())
                .eq(UserMaterialSpecification::getHolePosition, req.getHolePosition()).one();

        return specification;
    }


}
