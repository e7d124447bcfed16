/*
 * Declares user material management on the Mongo IService base. It covers saving and updating
 * materials, paged and filtered lists, lookups by id, name, machine and type, defaults, initial
 * system data and import. It also declares routines that rewrite user material ids on style units
 * and CAD models. Several lookups come as overload pairs in which the second adds a specification
 * string to the same filters.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.dto.IconMaterialDto;
import com.prinono.dentalstation.entity.dto.SimpleUserMaterialDto;
import com.prinono.dentalstation.entity.dto.UserMaterialDto;
import com.prinono.dentalstation.entity.dto.UserMaterialMapDto;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.request.GetUserMaterialIdReq;
import com.prinono.dentalstation.entity.request.SaveUserMaterialReq;
import com.prinono.dentalstation.entity.request.UserMaterialPageReq;
import com.prinono.dentalstation.frame.model.PageQuery;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface UserMaterialService extends IService<UserMaterial> {

    /**
     * Returns a String, as does saveMaterialMw, which takes the same SaveUserMaterialReq.
     */
    String saveMaterial(SaveUserMaterialReq req);

    /**
     * 修改式样单位、材料下拉
     * @param req
     */
    void updateMaterial(SaveUserMaterialReq req);

    /**
     * 保存材料mw
     * @param userMaterialReq
     *
     */
    String saveMaterialMw(SaveUserMaterialReq userMaterialReq);

    /**
     * The paged and unpaged lists share UserMaterialPageReq as their filter; the paged one wraps
     * it in PageQuery.
     */
    PageResult<UserMaterialDto> userMaterialPage(PageQuery<UserMaterialPageReq> query);

    List<UserMaterialDto> userMaterialList(UserMaterialPageReq req);

    void setSpecificationInfo(List<UserMaterialDto> list);

    /**
     * Takes the id as a String, the same id type that getIdMap and getUserMaterialMap key on.
     */
    void logicDelete(String userMaterialId);

    UserMaterial getByUserMaterialName(String materialName,String materialType);

    List<UserMaterial> getList();
    /**
     * 获取式样单位等级的
     * @return
     */
    List<UserMaterial> getMaterialClassUsableList();

    /**
     * 获取式样单位等级的，并且关联计量单位
     * @return
     */
    List<UserMaterialMapDto> getUserMaterialDtos();

    /**
     * Cad,加工,材料
     * @return
     */
    List<UserMaterial> getCadCamMaterialList();

    void initSysMaterial();

    void initDefaultMaterial();

    /**
     * Keyed by String over any collection of ids; getUserMaterialMap below has the same signature.
     */
    Map<String, UserMaterial> getIdMap(Collection<String> ids);

    /**
     * 通过materialName分组式样单位材料
     * @return
     */
    @Deprecated
    Map<String, List<UserMaterial>> getUserMaterialGroup();
    /**
     * 通过materialName分组式样单位材料
     * @return
     */
    @Deprecated
    Map<String, List<UserMaterialDto>> getUserMaterialSpecificationGroup();

    /**
     * The second overload adds a specification string to machineId, materialName and type.
     */
    UserMaterial getByOne(Integer machineId, String materialName, String type);

    UserMaterial getByOne(Integer machineId, String materialName, String type,String specification);

    /**
     * machineClassify is an Integer here, while getDefaultUserMaterial takes its classify as a
     * String; the second overload adds specification.
     */
    List<UserMaterial> getList(Integer machineClassify,String type);

    List<UserMaterial> getList(Integer machineClassify,String type,String specification);

    /**
     * Returns String-to-String pairs for the given material ids.
     */
    Map<String,String> getEnlargeMap(Collection<String> materialIds);

    List<IconMaterialDto> getIconMaterialList();

    Map<String, UserMaterial> getUserMaterialMap(Collection<String> userMaterialIds);

    List<SimpleUserMaterialDto> getSimpleMaterialList(Collection<String> ids);

    List<UserMaterial> getUserMaterialList(UserMaterialPageReq req, Collection<String> userMaterialIds);

    /**
     * type is a boxed Integer here but a String in getByOne and getList.
     */
    UserMaterial getDefaultUserMaterial(String classify, Integer type);

    void updateMaterialDefault(String materialId);

    /**
     * 获取式样单位材料下拉id列表
     * @param classify
     * @param machineType
     * @param subClassify
     */
    List<String> getIds(String classify, List<String> machineType, List<String> subClassify);

    /**
     * These three repair methods take no arguments and return nothing.
     */
    void repairStyleUnitUserMaterialId();

    void repairCadModelUserMaterialId();

    void repairCadModelUserMaterialId2();

    /**
     * Returns a whole UserMaterial for the request.
     */
    UserMaterial getUserMaterialId(GetUserMaterialIdReq req);

    /**
     * 导入 式样单位材料
     * @param req
     */
    UserMaterial importUserMaterial(UserMaterial req);
}
