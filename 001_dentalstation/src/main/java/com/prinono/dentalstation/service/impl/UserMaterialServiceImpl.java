/*
 * Keeps user material records (material name, shape type, brand, category, scale factors and
 * flags) in MongoDB through the mongo-plus ServiceImpl base, with their dimension specifications
 * stored as separate rows that reference the material id. Create, update, merge and import paths
 * first check for an existing undeleted record with the same material name, shape type, brand and
 * category, then write the material and afterwards its specifications, because the rows need the
 * saved id. Queries can add specification lists, encoded specification strings and icon URLs to
 * DTOs. Sync and repair routines copy system brand data into user records and back-fill missing
 * userMaterialId links on style units and CAD models. The default flag per material name and shape
 * is cleared group-wide before one record is set.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.dao.MaterialBrandMapper;
import com.prinono.dentalstation.dao.MaterialMapper;
import com.prinono.dentalstation.entity.dto.IconMaterialDto;
import com.prinono.dentalstation.entity.dto.SimpleUserMaterialDto;
import com.prinono.dentalstation.entity.dto.UserMaterialDto;
import com.prinono.dentalstation.entity.dto.UserMaterialMapDto;
import com.prinono.dentalstation.entity.dto.UserMaterialSpecificationDto;
import com.prinono.dentalstation.entity.entity.mongo.MaterialClass;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterialSpecification;
import com.prinono.dentalstation.entity.entity.sys.Material;
import com.prinono.dentalstation.entity.entity.sys.MaterialBrand;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.enums.I18nTypeEnum;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.request.GetUserMaterialIdReq;
import com.prinono.dentalstation.entity.request.SaveUserMaterialReq;
import com.prinono.dentalstation.entity.request.UserMaterialPageReq;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.repository.MaterialClassRepository;
import com.prinono.dentalstation.repository.WavySheetRepository;
import com.prinono.dentalstation.service.I18nService;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.StyleUnitService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.service.UserMaterialSpecificationService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.BlankUtil;
import com.prinono.dentalstation.util.DataUtils;
import com.prinono.dentalstation.util.DateUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class UserMaterialServiceImpl extends ServiceImpl<UserMaterial> implements UserMaterialService {

    /**
     * Monitor for logicDelete only, so the check for the last undeleted record and the soft delete
     * run as one step for callers of this bean instance.
     */
    private final Object lock = new Object();
    @Autowired
    private StyleUnitService styleUnitService;
    @Autowired
    private OrderModelService orderModelService;
    @Autowired
    private OrderCamService orderCamService;
    @Autowired
    private OrderCamJigService orderCamJigService;
    @Autowired
    private UserMaterialSpecificationService userMaterialSpecificationService;
    @Autowired
    private MaterialBrandMapper materialBrandMapper;
    @Autowired
    private MaterialMapper materialMapper;
    @Autowired
    private MaterialClassRepository materialClassRepository;
    @Autowired
    private I18nService i18nService;
    /**
     * Used for raw criteria queries and single-field updates on StyleUnit and OrderModel documents
     * in the repair routines, outside the UserMaterial lambda queries.
     */
    @Autowired
    private MongoTemplate mongoTemplate;
    /**
     * Cleared for a material id when that material is soft-deleted in logicDelete.
     */
    @Autowired
    private WavySheetRepository wavySheetRepository;


    /**
     * Creates a record from the request and returns the new id; throws USER_MATERIAL_NAME_EXISTS
     * if getExistsUserMaterialName finds an undeleted match by name, shape, brand and category,
     * including a system default whose translated name equals the category.
     */
    @Override
    public String saveMaterial(SaveUserMaterialReq req) {
        //判断钻坯名称是否存在，存在则不能添加
        UserMaterial exists = getExistsUserMaterialName(req.getMaterialName(), req.getShapeType(), req.getBrand(), req.getCategory());
        if (exists != null) {
            throw GlobalException.except(StateCode.USER_MATERIAL_NAME_EXISTS);
        }
        // The copied request may carry an id or sysId; both are cleared so save inserts a fresh,
        // non-system record.
        UserMaterial userMaterial = BeanCopierUtil.copy(req, UserMaterial.class);
        //确保新增的钻坯id为空
        userMaterial.setId(null);
        userMaterial.setSysId(null);
        userMaterial.setMaterialClassId(materialClassRepository.getId(req.getMaterialName(), req.getShapeType()));
        userMaterial.setIsSysDefault(false);
        userMaterial.setIsCommonUse(Boolean.TRUE.equals(req.getIsCommonUse()));
        userMaterial.setGmtCreate(DateUtil.nowByStamp());
        userMaterial.setGmtModified(userMaterial.getGmtCreate());
        userMaterial.setIsDelete(false);
        // The combined name replaces the request's userMaterialName only when it has text; with a
        // blank brand and a filled category it is null and the request value stays.
        String userMaterialName = getUserMaterialName(req.getBrand(), req.getCategory());
        if (StringUtils.hasText(userMaterialName)) {
            //钻坯名称：如果同时填写了品牌与品种，则以“-”拼接在一起显示，否则仅显示选中的品牌名称
            userMaterial.setUserMaterialName(userMaterialName);
        }

        // A caller-supplied scale is kept; a blank one becomes 1.2500 for Zirconia (any letter
        // case) and 1.0000 otherwise. req.getMaterialName() must be non-null here or
        // equalsIgnoreCase throws.
        if (!StringUtils.hasText(userMaterial.getEnlargeScale())) {
            userMaterial.setEnlargeScale("1.0000"); //默认放大系数 （非Zirconia）
            if (req.getMaterialName().equalsIgnoreCase("Zirconia")) {
                userMaterial.setEnlargeScale("1.2500");
            }
        }
        if (userMaterial.getIsUniformScaling() == null) {
            userMaterial.setIsUniformScaling(Boolean.TRUE);
        }
        //保存钻坯信息
        save(userMaterial);

        // Specifications are stored only after save has assigned the id, and each request row is
        // stamped with it before saveBatch.
        if (!CollectionUtils.isEmpty(req.getSpecificationList())) {
            //保存钻坯规格
            req.getSpecificationList().forEach(s -> s.setUserMaterialId(userMaterial.getId()));
            userMaterialSpecificationService.saveBatch(req.getSpecificationList());
        }
        return userMaterial.getId();
    }

    /**
     * Overwrites an existing record with the request fields, replaces all its specifications, then
     * pushes the changed material into style units, order models, CAM and CAM jig data through
     * their services.
     */
    @Override
    public void updateMaterial(SaveUserMaterialReq req) {

        UserMaterial exists = getExistsUserMaterialName(req.getMaterialName(), req.getShapeType(), req.getBrand(), req.getCategory());
        // A match with the same id is the record being edited and is allowed; a match with another
        // id means the name combination is taken.
        if (exists != null && !exists.getId().equals(req.getId())) {
            throw GlobalException.except(StateCode.USER_MATERIAL_NAME_EXISTS);
        }
        // A fresh object holding only the listed fields is passed to updateById, so gmtCreate and
        // sysId are not set here; isSysDefault is forced to false even for records created from
        // system data.
        UserMaterial userMaterial = new UserMaterial();

        userMaterial.setId(req.getId());

        userMaterial.setMaterialClassId(materialClassRepository.getId(req.getMaterialName(), req.getShapeType()));

        userMaterial.setShapeType(req.getShapeType());
        userMaterial.setMaterialName(req.getMaterialName());
        userMaterial.setUserMaterialName(req.getUserMaterialName());
        userMaterial.setBrand(req.getBrand());
        userMaterial.setCategory(req.getCategory());
        userMaterial.setHardness(req.getHardness());

        userMaterial.setEnlargeScale(req.getEnlargeScale());
        userMaterial.setIsUniformScaling(req.getIsUniformScaling());
        userMaterial.setEnlargeScaleX(req.getEnlargeScaleX());
        userMaterial.setEnlargeScaleY(req.getEnlargeScaleY());
        userMaterial.setEnlargeScaleZ(req.getEnlargeScaleZ());

        userMaterial.setHasSteps(req.getHasSteps());
        userMaterial.setDensity(req.getDensity());
        userMaterial.setIsCommonUse(Boolean.TRUE.equals(req.getIsCommonUse()));
        userMaterial.setHeightList(req.getHeightList());

        //更新钻坯信息
        userMaterial.setGmtModified(DateUtil.nowByStamp());
        userMaterial.setIsSysDefault(false);
        userMaterial.setIsDelete(false);
        updateById(userMaterial);
        //清空当前钻坯下的规格
        userMaterialSpecificationService.clearByUserMaterialId(req.getId());
        if (!CollectionUtils.isEmpty(req.getSpecificationList())) {
            //保存新的规格
            req.getSpecificationList().forEach(s -> s.setUserMaterialId(userMaterial.getId()));
            userMaterialSpecificationService.saveBatch(req.getSpecificationList());
        }

        //单元
        styleUnitService.updateMaterial(userMaterial);
        //模型
        orderModelService.updateMaterial(userMaterial);
        //CAM
        orderCamService.updateMaterial(userMaterial);
        //CamJig
        orderCamJigService.updateMaterial(userMaterial);
    }

    /**
     * Merge-style save: a new material goes through saveMaterial; for an existing one only request
     * specifications whose key is not already stored are added, and the existing id is returned.
     */
    @Override
    public String saveMaterialMw(SaveUserMaterialReq req) {
        //判断钻坯名称是否存在
        UserMaterial userMaterial = getExistsUserMaterialName(req.getMaterialName(), req.getShapeType(),
                req.getBrand(), req.getCategory());
        if (userMaterial == null) {
            //不存在则新增
            return saveMaterial(req);
        }
        //存在，则根据规格中的 长&宽&高&直径  验证，若同一钻坯不同规格则补充新规格
        List<UserMaterialSpecification> specifications = userMaterialSpecificationService
                .getByUserMaterialId(userMaterial.getId());
        // Round cakes are keyed by height and diameter, e.g. a stored height 14 and diameter 98
        // give key "14_98", so a request row with the same values is skipped. Keys use the
        // BigDecimal string form, so 14 and 14.0 give different keys.
        if (userMaterial.getShapeType() == EmbryopieceEnum.ROUND_CAKES.getCode()) {
            Map<String, List<UserMaterialSpecification>> map = specifications.stream().collect(Collectors.groupingBy(
                    t -> t.getHeight() + "_" + t.getDiameter()));
            if (!CollectionUtils.isEmpty(req.getSpecificationList())) {
                List<UserMaterialSpecification> specificationList = new ArrayList<>();
                for (UserMaterialSpecification userMaterialSpecification : req.getSpecificationList()) {
                    if (!ObjectUtils.isEmpty(map.get(userMaterialSpecification.getHeight() + "_"
                            + userMaterialSpecification.getDiameter()))) {
                        continue;
                    }
                    userMaterialSpecification.setUserMaterialId(userMaterial.getId());
                    specificationList.add(userMaterialSpecification);
                }
                if (!specificationList.isEmpty()) {
                    userMaterialSpecificationService.saveBatch(specificationList);
                }
            }

        }
        // Porcelain cubes are keyed by height, length and width, e.g. "15_40_20"; other shape
        // types add no specifications at all in this method.
        if (userMaterial.getShapeType() == EmbryopieceEnum.PORCELAIN_CUBE.getCode()) {
            Map<String, List<UserMaterialSpecification>> map = specifications.stream().collect(Collectors.groupingBy(
                    t -> t.getHeight() + "_" + t.getLength() + "_" + t.getWidth()));
            if (!CollectionUtils.isEmpty(req.getSpecificationList())) {
                List<UserMaterialSpecification> specificationList = new ArrayList<>();
                for (UserMaterialSpecification userMaterialSpecification : req.getSpecificationList()) {
                    if (!ObjectUtils.isEmpty(map.get(userMaterialSpecification.getHeight() + "_"
                            + userMaterialSpecification.getLength() + "_"
                            + userMaterialSpecification.getWidth()))) {
                        continue;
                    }
                    userMaterialSpecification.setUserMaterialId(userMaterial.getId());
                    specificationList.add(userMaterialSpecification);
                }
                if (!specificationList.isEmpty()) {
                    userMaterialSpecificationService.saveBatch(specificationList);
                }
            }
        }
        return userMaterial.getId();
    }

    /**
     * Pages undeleted materials with optional shape, name and common-use filters, sorted
     * common-use first and then newest modified first, and returns DTOs with specifications filled
     * in.
     */
    @Override
    public PageResult<UserMaterialDto> userMaterialPage(PageQuery<UserMaterialPageReq> req) {
        UserMaterialPageReq filter = req.getFilter();

        // The material name in the filter is rewritten in place by DataUtils.corMaterial before it
        // is used as an exact-match value.
        extractedQueryMaterialName(filter);

        PageResult<UserMaterial> page = lambdaQuery()
                .eq(UserMaterial::getIsDelete, Boolean.FALSE)
                .eq(filter.getShapeType() != null, UserMaterial::getShapeType, filter.getShapeType())
                //钻坯名称
                .eq(StringUtils.hasText(filter.getMaterialName()), UserMaterial::getMaterialName,
                        filter.getMaterialName())

                //是否常用钻坯
                .eq(filter.getIsCommonUse() != null, UserMaterial::getIsCommonUse, filter.getIsCommonUse())
                //常用钻坯倒序
                .orderByDesc(UserMaterial::getIsCommonUse)
                //然后根据最近修改时间倒序
                .orderByDesc(UserMaterial::getGmtModified).page(req.getCurrent(), req.getSize());

        // An empty page returns a new PageResult with default values rather than copying page
        // number and totals from the query result.
        if (CollectionUtils.isEmpty(page.getContentData())) {
            return new PageResult<>();
        }
        List<UserMaterialDto> list = BeanCopierUtil.copyList(page.getContentData(), UserMaterialDto.class);
        //补充钻坯的规格数据
        setSpecificationInfo(list);
        return new PageResult<>(page.getPageNum(), page.getPageSize(), page.getTotalSize(),
                page.getTotalPages(), list);
    }

    private static void extractedQueryMaterialName(UserMaterialPageReq filter) {
        //根据钻坯名特殊处理
        if (filter.getMaterialName() != null) {
            filter.setMaterialName(DataUtils.corMaterial(filter.getMaterialName()));
        }
    }

    /**
     * Lists only undeleted, common-use materials whose material class is among
     * materialClassRepository.getUsableIds(), with optional exact filters, adding specifications
     * and icon URLs.
     */
    @Override
    public List<UserMaterialDto> userMaterialList(UserMaterialPageReq req) {
        List<UserMaterial> materialList = lambdaQuery()
                .eq(UserMaterial::getIsDelete, Boolean.FALSE)
                .eq(req.getShapeType() != null, UserMaterial::getShapeType, req.getShapeType())
                //钻坯名称精确查询
                .eq(StringUtils.hasText(req.getMaterialName()), UserMaterial::getMaterialName, req.getMaterialName())
                .eq(StringUtils.hasText(req.getBrand()), UserMaterial::getBrand, req.getBrand())
                .eq(StringUtils.hasText(req.getCategory()), UserMaterial::getCategory, req.getCategory())
                //只查常用钻坯
                .eq(UserMaterial::getIsCommonUse, Boolean.TRUE)
                .in(UserMaterial::getMaterialClassId, materialClassRepository.getUsableIds())
                .orderByDesc(UserMaterial::getGmtModified).list();
        if (CollectionUtils.isEmpty(materialList)) {
            return Collections.emptyList();
        }
        List<UserMaterialDto> list = BeanCopierUtil.copyList(materialList, UserMaterialDto.class);
        //补充钻坯的规格数据
        setSpecificationInfo(list);
        setIconInfo(list);
        return list;
    }

    /**
     * Builds each icon URL from the request's local address, e.g. material "Zirconia" with shape
     * type 1 gives "<localAddr>/img/material/Zirconia-1.svg"; getIconMaterialList uses the same
     * pattern.
     */
    private void setIconInfo(List<UserMaterialDto> list) {
        for (UserMaterialDto material : list) {
            String icon = SecurityContext.getLocalAddr() + "/img/material/"
                    + material.getMaterialName() + "-"
                    + material.getShapeType() + ".svg";
            material.setIcon(icon);
        }
    }

    /**
     * Loads the specifications of all listed materials in one query, groups them by material id,
     * and sets each DTO's specification list, so the cost is one query for the whole list.
     */
    @Override
    public void setSpecificationInfo(List<UserMaterialDto> list) {
        List<String> userMaterialIds = list.stream().map(UserMaterial::getId).collect(Collectors.toList());
        List<UserMaterialSpecification> specificationList = userMaterialSpecificationService.getByUserMaterialIds(userMaterialIds);
        Map<String, List<UserMaterialSpecification>> map = specificationList.stream().collect(Collectors.groupingBy(UserMaterialSpecification::getUserMaterialId));
        for (UserMaterialDto material : list) {
            List<UserMaterialSpecification> specifications = map.get(material.getId());
            List<UserMaterialSpecificationDto> dtoList = BeanCopierUtil.copyList(specifications, UserMaterialSpecificationDto.class);
            // A round-cake material with no stored specifications gets the fixed defaults from
            // setRoundSpecification instead of an empty list; other shapes always use what is
            // stored.
            if (material.getShapeType() == EmbryopieceEnum.ROUND_CAKES.getCode() && ObjectUtils.isEmpty(specifications)) {
                //圆饼特殊处理，需要给默认的规格数据
                setRoundSpecification(material);
            } else {
                //拼装显示规格
                for (UserMaterialSpecificationDto dto : dtoList) {
                    // Each stored row's dimensions are packed into a Specification and turned into
                    // a display string by BlankUtil.encodeSpecification for the material's shape
                    // type.
                    BlankUtil.Specification s = BlankUtil.Specification.builder()
                            .length(dto.getLength())
                            .width(dto.getWidth())
                            .height(dto.getHeight())
                            .diameter(dto.getDiameter())
                            .holeDiameter(dto.getHoleDiameter()).build();
                    dto.setSpecification(BlankUtil.encodeSpecification(material.getShapeType(), s));
                }
                //设置规格列表
                material.setSpecificationList(dtoList);
            }
        }

    }

    /**
     * Fills a round-cake DTO with default specifications at diameter 98 and heights 10 to 30 (nine
     * entries); a material named BicolorPMMA, in any letter case, gets a tenth entry at height 35.
     */
    private static void setRoundSpecification(UserMaterialDto material) {
        List<UserMaterialSpecificationDto> dtoList = new ArrayList<>();
        Integer[] heights = {10, 12, 14, 16, 18, 20, 22, 25, 30};
        if (material.getMaterialName().equalsIgnoreCase("BicolorPMMA")) {
            heights = new Integer[]{10, 12, 14, 16, 18, 20, 22, 25, 30, 35};
        }
        for (Integer height : heights) {
            UserMaterialSpecificationDto userMaterialSpecificationDto = new UserMaterialSpecificationDto();
            BlankUtil.Specification s = BlankUtil.Specification.builder().diameter(new BigDecimal(98)).height(new BigDecimal(height)).build();
            userMaterialSpecificationDto.setSpecification(BlankUtil.encodeSpecification(material.getShapeType(), s));
            userMaterialSpecificationDto.setHeight(new BigDecimal(height));
            userMaterialSpecificationDto.setDiameter(new BigDecimal(98));
            dtoList.add(userMaterialSpecificationDto);
        }
        material.setSpecificationList(dtoList);
    }

    /**
     * Soft-deletes a material; an unknown or already deleted id and a record whose isDefault is
     * true return without change.
     */
    @Override
    public void logicDelete(String userMaterialId) {
        synchronized (lock) {
            UserMaterial userMaterial = lambdaQuery()
                    .eq(UserMaterial::getId, userMaterialId)
                    .eq(UserMaterial::getIsDelete, false)
                    .one();
            if (userMaterial == null) {
                return;
            }
            if (userMaterial.getIsDefault() != null && userMaterial.getIsDefault()) {
                return;
            }
            //删除钻坯
            List<UserMaterial> materialList = lambdaQuery()
                    .eq(UserMaterial::getMaterialName, userMaterial.getMaterialName())
                    .eq(UserMaterial::getShapeType, userMaterial.getShapeType())
                    .eq(UserMaterial::getIsDelete, false)
                    .list();
            if (materialList != null && materialList.size() == 1) {
                throw GlobalException.except(StateCode.MATERIAL_LEAST_ONE);
            }
            // The isDelete=false condition makes a repeated call match nothing; the linked wax
            // sheet settings are removed afterwards.
            lambdaUpdate()
                    .set(UserMaterial::getIsDelete, Boolean.TRUE)
                    .eq(UserMaterial::getIsDelete, Boolean.FALSE)
                    .eq(UserMaterial::getId, userMaterialId)
                    .update();
            //删除关联的蜡片设置信息
            wavySheetRepository.deleteByUserMaterialId(userMaterialId);
        }
    }

    /**
     * Exact lookup by material name and userMaterialName among undeleted records; .one() expects
     * at most one match.
     */
    @Override
    public UserMaterial getByUserMaterialName(String materialName, String userMaterialName) {
        return lambdaQuery().eq(UserMaterial::getMaterialName, materialName)
                .eq(UserMaterial::getUserMaterialName, userMaterialName)
                .eq(UserMaterial::getIsDelete, Boolean.FALSE)
                .one();
    }

    /**
     * All undeleted common-use materials, most recently modified first.
     */
    @Override
    public List<UserMaterial> getList() {
        return lambdaQuery()
                .eq(UserMaterial::getIsDelete, Boolean.FALSE)
                .eq(UserMaterial::getIsCommonUse, Boolean.TRUE)
                .orderByDesc(UserMaterial::getGmtModified)
                .list();
    }

    /**
     * Returns null, not an empty list, when no material class is usable; otherwise undeleted
     * common-use materials in usable classes, newest modified first.
     */
    @Override
    public List<UserMaterial> getMaterialClassUsableList() {
        List<MaterialClass> usableMaterialClassList = materialClassRepository.getUsableMaterialClassList();
        if (usableMaterialClassList.isEmpty()) {
            return null;
        }
        Set<String> materialClassIds = usableMaterialClassList.stream().map(MaterialClass::getId).collect(Collectors.toSet());
        return lambdaQuery()
                .in(UserMaterial::getMaterialClassId, materialClassIds)
                .eq(UserMaterial::getIsDelete, Boolean.FALSE)
                .eq(UserMaterial::getIsCommonUse, Boolean.TRUE)
                .orderByDesc(UserMaterial::getGmtModified)
                .list();
    }

    /**
     * Groups usable materials by material name, then by shape type in the order of
     * EmbryopieceEnum.EmbryopieceEnums(), and finally sorts the flat result by shape type.
     */
    @Override
    public List<UserMaterialMapDto> getUserMaterialDtos() {
        List<UserMaterialMapDto> list = new ArrayList<>();
        List<UserMaterial> materialClassUsableList = getMaterialClassUsableList();
        // ObjectUtils.isEmpty covers both the null and the empty result of
        // getMaterialClassUsableList.
        if (ObjectUtils.isEmpty(materialClassUsableList)) {
            return list;
        }

        Map<String, List<UserMaterial>> map = materialClassUsableList.stream().collect(Collectors.groupingBy(UserMaterial::getMaterialName));
        //根据名称逐个处理
        for (Map.Entry<String, List<UserMaterial>> entry : map.entrySet()) {
            getMaterialShapeMaps(entry.getKey(), entry.getValue(), list);
        }

        // The sort is stable, so entries with equal shape type keep the order they were added in;
        // toList gives an unmodifiable list.
        return list.stream().sorted(Comparator.comparing(UserMaterialMapDto::getShapeType)).toList();
    }

    /**
     * Adds one DTO per shape type that has materials under this name, holding the materials and a
     * map of them by brand.
     */
    private void getMaterialShapeMaps(String material, List<UserMaterial> userMaterials, List<UserMaterialMapDto> list) {
        Map<Integer, List<UserMaterial>> shapeMap = userMaterials.stream().collect(Collectors.groupingBy(UserMaterial::getShapeType));
        for (EmbryopieceEnum embryopieceEnum : EmbryopieceEnum.EmbryopieceEnums()) {
            List<UserMaterial> userMaterialList = shapeMap.get(embryopieceEnum.getCode());
            if (userMaterialList == null) {
                continue;
            }
            UserMaterialMapDto userMaterialMapDto = new UserMaterialMapDto();
            userMaterialMapDto.setMaterialName(material);
            userMaterialMapDto.setShapeType(embryopieceEnum.getCode());
            userMaterialMapDto.setUserMaterials(userMaterialList);
            // Collectors.groupingBy rejects a null key, so every material reaching this line needs
            // a non-null brand.
            Map<String, List<UserMaterial>> brandMap = userMaterialList.stream().collect(Collectors.groupingBy(UserMaterial::getBrand));
            userMaterialMapDto.setBrandMap(brandMap);
            list.add(userMaterialMapDto);
        }
    }


    /**
     * 获取Cad Cam可以自动生成的钻坯数据
     *
     * @return 钻坯列表
     */
    @Override
    public List<UserMaterial> getCadCamMaterialList() {
        // Only porcelain-cube records named Glass or CompositedPMMA are returned, and the query
        // sets no isDelete condition.
        List<String> list = new ArrayList<String>();
        list.add("Glass");
        list.add("CompositedPMMA");
        return lambdaQuery().eq(UserMaterial::getShapeType, EmbryopieceEnum.PORCELAIN_CUBE.getCode())
                .in(UserMaterial::getMaterialName, list)
                .list();
    }

    /**
     * Copies system brand rows returned by materialBrandMapper.getUsableNew() into user materials:
     * brands whose id already appears as a sysId are skipped apart from the two spec resets, and
     * all others become new system-default records with parsed specifications.
     */
    @Override
    public void initSysMaterial() {
        //1、获取未同步的钻坯数据
        List<MaterialBrand> list = materialBrandMapper.getUsableNew();
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        //2、获取钻坯中间的钻坯类型
        Map<String, String> classMap = materialClassRepository.getMaterialAtShapeMap();
        //3、获取用户目前所有的钻坯数据关联的系统钻坯id
        List<UserMaterial> userMaterialList = lambdaQuery()
                .ne(UserMaterial::getSysId, null)
                .projectDisplay(UserMaterial::getSysId, UserMaterial::getMaterialClassId)
                .list();
        Set<Integer> sysIds = userMaterialList.stream().map(UserMaterial::getSysId).collect(Collectors.toSet());
        //4、同步新的钻坯数据
        for (MaterialBrand brand : list) {
            if (sysIds.contains(brand.getId())) {
                // Brand id 59 refills its linked record's specifications only when it has none,
                // and brand id 61 refills them when the first height is not 20; both still skip
                // creation.
                if (brand.getId() == 59) {
                    //重设艾思波片规格
                    resetWavySpecification(brand);
                }
                if (brand.getId() == 61) {
                    //重设钛牙冠默认钻坯规格
                    resetShape5TiSpecification(brand);
                }
                continue;
            }
            UserMaterial user = new UserMaterial();
            user.setShapeType(brand.getShapeType());
            user.setMaterialName(brand.getMaterial());
            user.setMaterialClassId(classMap.get(brand.getMaterial() + "@" + brand.getShapeType()));
            String userMaterialName = getUserMaterialName(brand.getBrand(), brand.getCategory());
            user.setUserMaterialName(userMaterialName);
            user.setBrand(brand.getBrand());
            user.setCategory(brand.getCategory());
            user.setHardness(brand.getHardness());
            user.setIsCommonUse(Boolean.TRUE.equals(brand.getIsCommonUse()));

            // Both "Zirconia" and "Zi" (exact case here) get 1.2500; any other material gets
            // 1.0000.
            if (!"Zirconia".equals(brand.getMaterial()) && !"Zi".equals(brand.getMaterial())) {
                user.setEnlargeScale("1.0000"); //默认放大系数 （非Zirconia）
            } else {
                user.setEnlargeScale("1.2500");
            }
            // Shape type 1 records are marked with hasSteps; other shapes leave it unset.
            if (brand.getShapeType() == 1) {
                user.setHasSteps(Boolean.TRUE);
            }
            user.setIsUniformScaling(Boolean.TRUE);
            user.setSysId(brand.getId());
            user.setIsSysDefault(Boolean.TRUE);
            user.setGmtCreate(DateUtil.nowByStamp());
            user.setGmtModified(user.getGmtCreate());
            user.setIsDelete(Boolean.FALSE);

            // Parsing happens before save, so the rows carry a null material id until they are
            // stamped after save.
            List<UserMaterialSpecification> specificationList = parseSpecification(user, brand.getSpecification(), brand.getSpecName());
            //保存钻坯信息
            save(user);
            if (!CollectionUtils.isEmpty(specificationList)) {
                //保存规格数据
                specificationList.forEach(s -> s.setUserMaterialId(user.getId()));
                userMaterialSpecificationService.saveBatch(specificationList);
            }
        }
    }

    /**
     * 首个规格高度不为20时，重设钛牙冠默认钻坯的规格，先清空，再保存
     *
     * @param brand 系统钛钻坯
     */
    private void resetShape5TiSpecification(MaterialBrand brand) {
        // Looks up the undeleted record linked to system id 61; .one() expects at most one such
        // record.
        UserMaterial userMaterial = lambdaQuery()
                .eq(UserMaterial::getSysId, 61)
                .eq(UserMaterial::getIsDelete, Boolean.FALSE)
                .one();
        if (ObjectUtils.isEmpty(userMaterial)) {
            return;
        }
        List<UserMaterialSpecification> specifications = userMaterialSpecificationService.getByUserMaterialId(userMaterial.getId());
        // An empty spec list is treated as outdated and gets refilled. A first height
        // equal to 20 means the specs are already current.
        if (!specifications.isEmpty() && specifications.getFirst().getHeight().compareTo(new BigDecimal(20)) == 0) {
            return;
        }
        //更新钛牙冠钻坯规格数据
        userMaterialSpecificationService.clearByUserMaterialId(userMaterial.getId());
        List<UserMaterialSpecification> specificationList = parseSpecification(userMaterial, brand.getSpecification(), brand.getSpecName());
        if (CollectionUtils.isEmpty(specificationList)) {
            return;
        }
        specificationList.forEach(s -> s.setUserMaterialId(userMaterial.getId()));
        userMaterialSpecificationService.saveBatch(specificationList);

    }

    /**
     * 艾思波片钻坯没有规格时，按系统钻坯补充规格
     *
     * @param brand 系统钻坯
     */
    private void resetWavySpecification(MaterialBrand brand) {
        // Only the undeleted record linked to system id 59 is touched, and only while it has no
        // specifications, so existing rows are never replaced.
        UserMaterial userMaterial = lambdaQuery()
                .eq(UserMaterial::getSysId, 59)
                .eq(UserMaterial::getIsDelete, Boolean.FALSE)
                .one();
        if (userMaterial == null) {
            return;
        }
        List<UserMaterialSpecification> specifications = userMaterialSpecificationService.getByUserMaterialId(userMaterial.getId());
        if (!specifications.isEmpty()) {
            return;
        }
        List<UserMaterialSpecification> specificationList = parseSpecification(userMaterial, brand.getSpecification(), brand.getSpecName());
        if (CollectionUtils.isEmpty(specificationList)) {
            return;
        }

        specificationList.forEach(s -> s.setUserMaterialId(userMaterial.getId()));
        userMaterialSpecificationService.saveBatch(specificationList);
    }


    /**
     * For each material class without a record flagged isDefault, the first undeleted record of
     * that material and shape is flagged, and all such changes are written in one batch.
     */
    @Override
    public void initDefaultMaterial() {
        List<UserMaterial> list = new ArrayList<>();
        for (MaterialClass materialClass : materialClassRepository.list()) {
            //1、验证默认钻坯是否存在
            UserMaterial material = getDefaultUserMaterial(materialClass.getMaterial(), materialClass.getShapeType());
            // getDefaultUserMaterial sets no isDelete condition, so a deleted record that still
            // has isDefault true counts as existing and the class is skipped.
            if (material != null) {
                continue;
            }
            //2、设置默认的钻坯
            UserMaterial update = getFirstMaterial(materialClass.getMaterial(), materialClass.getShapeType());
            if (update != null) {
                update.setIsDefault(Boolean.TRUE);
                list.add(update);
            }
        }
        //更新默认钻坯
        if (!list.isEmpty()) {
            updateBatchByIds(list);
        }
    }

    /**
     * Maps ids to records; an empty or null id collection returns an empty map without a query.
     */
    @Override
    public Map<String, UserMaterial> getIdMap(Collection<String> mIds) {
        if (CollectionUtils.isEmpty(mIds)) {
            return new HashMap<>();
        }
        return getByIds(mIds).stream().collect(Collectors.toMap(UserMaterial::getId, u -> u));
    }

    /**
     * Undeleted common-use materials grouped by material name, each group ordered newest modified
     * first.
     */
    @Override
    public Map<String, List<UserMaterial>> getUserMaterialGroup() {
        return lambdaQuery().eq(UserMaterial::getIsDelete, Boolean.FALSE)
                .eq(UserMaterial::getIsCommonUse, Boolean.TRUE)
                .orderByDesc(UserMaterial::getGmtModified)
                .list()
                .stream().collect(Collectors.groupingBy(UserMaterial::getMaterialName));
    }

    /**
     * Uses userMaterialList with an empty filter, so the groups hold only common-use materials in
     * usable classes, with specifications and icons filled in.
     */
    @Override
    public Map<String, List<UserMaterialDto>> getUserMaterialSpecificationGroup() {
        List<UserMaterialDto> userMaterials = userMaterialList(new UserMaterialPageReq());
        if (ObjectUtils.isEmpty(userMaterials)) {
            return Map.of();
        }
        return userMaterials.stream().collect(Collectors.groupingBy(UserMaterialDto::getMaterialName));
    }

    /**
     * Exact lookup by shape type, material name and userMaterialName among undeleted records.
     */
    @Override
    public UserMaterial getByOne(Integer shapeType, String materialName, String userMaterialName) {
        return lambdaQuery()
                .eq(UserMaterial::getShapeType, shapeType)
                .eq(UserMaterial::getMaterialName, materialName)
                .eq(UserMaterial::getUserMaterialName, userMaterialName)
                .eq(UserMaterial::getIsDelete, Boolean.FALSE)
                .one();
    }

    /**
     * Exact lookup by shape type, material name, brand and category among undeleted records; the
     * same four keys as the existence check, without its translated fallback.
     */
    @Override
    public UserMaterial getByOne(Integer shapeType, String materialName, String brand, String category) {
        return lambdaQuery()
                .eq(UserMaterial::getShapeType, shapeType)
                .eq(UserMaterial::getMaterialName, materialName)
                .eq(UserMaterial::getBrand, brand)
                .eq(UserMaterial::getCategory, category)
                .eq(UserMaterial::getIsDelete, Boolean.FALSE)
                .one();
    }


    @Override
    public List<UserMaterial> getList(Integer shapeType, String materialName) {
        return lambdaQuery()
                .eq(UserMaterial::getShapeType, shapeType)
                .eq(UserMaterial::getMaterialName, materialName)
                .eq(UserMaterial::getIsDelete, Boolean.FALSE)
                .list();
    }

    /**
     * Unlike the two-argument overload, this one sets no isDelete condition, so deleted records
     * are returned too.
     */
    @Override
    public List<UserMaterial> getList(Integer shapeType, String materialName, String brand) {
        return lambdaQuery()
                .eq(UserMaterial::getShapeType, shapeType)
                .eq(UserMaterial::getMaterialName, materialName)
                .eq(UserMaterial::getBrand, brand)
                .list();
    }

    /**
     * 规格数据转对象
     *
     * @param user          钻坯信息
     * @param specification 规格数据
     * @param specName      规格别名
     */
    private List<UserMaterialSpecification> parseSpecification(UserMaterial user, List<String> specification, List<String> specName) {
        // Returns null for a null or empty input; callers check with CollectionUtils.isEmpty
        // before saving.
        if (CollectionUtils.isEmpty(specification)) {
            return null;
        }
        List<UserMaterialSpecification> list = new ArrayList<>(specification.size());
        int index = 0;
        for (String s : specification) {
            UserMaterialSpecification sp = new UserMaterialSpecification();
            sp.setUserMaterialId(user.getId());
            //设置规格
            if (user.getShapeType() == 2) {
                //瓷块的存储格式：长:宽:高
                String[] split = s.split(":");
                sp.setLength(new BigDecimal(split[0]));
                sp.setWidth(new BigDecimal(split[1]));
                sp.setHeight(new BigDecimal(split[2]));
            } else if (user.getShapeType() == 4) {
                String[] split = s.split(":");
                sp.setDiameter(new BigDecimal(split[0]));
                sp.setHoleDiameter(new BigDecimal(split[1]));
                sp.setHeight(new BigDecimal(split[2]));
            } else if (user.getShapeType() == 1 || user.getShapeType() == 5) {
                //存储格式：直径:高度
                String[] split = s.split(":");
                sp.setDiameter(new BigDecimal(split[0]));
                sp.setHeight(new BigDecimal(split[1]));
            }
            // Aliases are taken by position, so a non-empty specName needs at least as many
            // entries as specification or get(index) throws.
            if (!CollectionUtils.isEmpty(specName)) {
                sp.setAlias(specName.get(index));
            }
            list.add(sp);
            index++;
        }
        return list;
    }

    /**
     * 获取钻坯名称(=品牌-类别)
     *
     * @param brand    品牌
     * @param category 类别
     * @return 钻坯名称
     */
    private String getUserMaterialName(String brand, String category) {
        if (!StringUtils.hasText(category)) {
            return brand;
        }
        if (!StringUtils.hasText(brand)) {
            return null;
        }
        return brand + "-" + category;
    }

    /**
     * Maps material ids to their enlargeScale strings from a two-field projection;
     * Collectors.toMap throws on a null value, so each matched record needs a scale.
     */
    @Override
    public Map<String, String> getEnlargeMap(Collection<String> materialIds) {
        if (CollectionUtils.isEmpty(materialIds)) {
            return new HashMap<>();
        }

        List<UserMaterial> materialList = lambdaQuery()
                .in(UserMaterial::getId, materialIds)
                .projectDisplay(UserMaterial::getId, UserMaterial::getEnlargeScale)
                .list();
        return materialList.stream().collect(Collectors.toMap(UserMaterial::getId, UserMaterial::getEnlargeScale));
    }


    /**
     * Builds one icon entry per material and shape type from the material table, ordered by its
     * sort field, using the same URL pattern as setIconInfo.
     */
    @Override
    public List<IconMaterialDto> getIconMaterialList() {
        List<Material> syslist = materialMapper.getAll();
        syslist.sort(Comparator.comparing(Material::getSort));
        List<IconMaterialDto> list = new ArrayList<>();
        for (Material material : syslist) {
            for (Integer embType : material.getEmbTypes()) {
                IconMaterialDto iconMaterial = new IconMaterialDto();
                iconMaterial.setMaterialName(material.getMaterialName());
                iconMaterial.setShapeType(embType);
                String icon = SecurityContext.getLocalAddr() + "/img/material/" + material.getMaterialName() + "-" + embType + ".svg";
                iconMaterial.setIcon(icon);
                list.add(iconMaterial);
            }
        }
        return list;
    }

    /**
     * Maps ids to records without an isDelete condition, so deleted records are included.
     */
    @Override
    public Map<String, UserMaterial> getUserMaterialMap(Collection<String> userMaterialIds) {
        List<UserMaterial> materialList = lambdaQuery()
                .in(UserMaterial::getId, userMaterialIds).list();
        return materialList.stream().collect(Collectors.toMap(UserMaterial::getId, t -> t));
    }

    /**
     * Loads a projection of id, names, shape type, brand and category and copies it into
     * lightweight DTOs; an empty result returns an immutable empty list.
     */
    @Override
    public List<SimpleUserMaterialDto> getSimpleMaterialList(Collection<String> userMaterialIds) {
        List<UserMaterial> materialList = lambdaQuery()
                .in(UserMaterial::getId, userMaterialIds)
                .projectDisplay(UserMaterial::getId, UserMaterial::getMaterialName)
                .projectDisplay(UserMaterial::getUserMaterialName, UserMaterial::getShapeType)
                .projectDisplay(UserMaterial::getBrand, UserMaterial::getBrand)
                .projectDisplay(UserMaterial::getCategory, UserMaterial::getCategory)
                .list();
        if (CollectionUtils.isEmpty(materialList)) {
            return Collections.emptyList();
        }

        return materialList.stream().map(m -> {
            SimpleUserMaterialDto material = new SimpleUserMaterialDto();
            material.setId(m.getId());
            material.setMaterialName(m.getMaterialName());
            material.setUserMaterialName(m.getUserMaterialName());
            material.setShapeType(m.getShapeType());
            material.setBrand(m.getBrand());
            material.setCategory(m.getCategory());
            return material;
        }).collect(Collectors.toList());
    }

    /**
     * Optional name and shape filters applied within the given ids; deleted records are included.
     */
    @Override
    public List<UserMaterial> getUserMaterialList(UserMaterialPageReq req, Collection<String> ids) {
        return lambdaQuery()
                .eq(StringUtils.hasText(req.getMaterialName()), UserMaterial::getMaterialName, req.getMaterialName())
                .eq(req.getShapeType() != null, UserMaterial::getShapeType, req.getShapeType())
                .in(UserMaterial::getId, ids).list();
    }

    /**
     * Finds the record flagged isDefault for a material name and shape type; .one() expects at
     * most one.
     */
    @Override
    public UserMaterial getDefaultUserMaterial(String materialName, Integer shapeType) {
        return lambdaQuery()
                .eq(UserMaterial::getMaterialName, materialName)
                .eq(UserMaterial::getShapeType, shapeType)
                .eq(UserMaterial::getIsDefault, true)
                .one();
    }

    /**
     * Moves the default flag: all records of the material's name and shape are cleared first, then
     * this one is set, so this order leaves exactly this record flagged; an unknown id changes
     * nothing.
     */
    @Override
    public void updateMaterialDefault(String userMaterialId) {
        UserMaterial material = getById(userMaterialId);
        if (material == null) {
            return;
        }
        updateMaterialAllDefaultFalse(material.getMaterialName(), material.getShapeType());
        updateMaterialDefaultTrue(material.getId());
    }

    /**
     * Ids for a material name, with brand and category filters applied only when their lists are
     * non-empty; deleted records are included.
     */
    @Override
    public List<String> getIds(String material, List<String> brands, List<String> categories) {
        List<UserMaterial> list = lambdaQuery()
                .eq(UserMaterial::getMaterialName, material)
                .in(!CollectionUtils.isEmpty(brands), UserMaterial::getBrand, brands)
                .in(!CollectionUtils.isEmpty(categories), UserMaterial::getCategory, categories)
                .projectDisplay(UserMaterial::getId)
                .list();
        return list.stream().map(UserMaterial::getId).toList();
    }

    /**
     * Links style units that have brand, category, material name and shape type but no
     * userMaterialId to the user material matching all four values; units without a match are
     * logged and left unchanged.
     */
    @Override
    public void repairStyleUnitUserMaterialId() {
        Query query = new Query();
        query.addCriteria(Criteria.where("brand").ne(null)
                .and("category").ne(null)
                .and("materialName").ne(null)
                .and("materialShapeType").ne(null)
                .andOperator(Criteria.where("userMaterialId").exists(false), Criteria.where("userMaterialId").is(null)));
        List<StyleUnit> units = mongoTemplate.find(query, StyleUnit.class);
        if (CollectionUtils.isEmpty(units)) {
            return;
        }
        log.info("需要修复设计个数：{}", units.size());
        for (StyleUnit unit : units) {
            // No isDelete condition applies here, so a unit can be linked to a soft-deleted
            // material.
            UserMaterial material = lambdaQuery()
                    .eq(UserMaterial::getMaterialName, unit.getMaterialName())
                    .eq(UserMaterial::getShapeType, unit.getMaterialShapeType())
                    .eq(UserMaterial::getBrand, unit.getBrand())
                    .eq(UserMaterial::getCategory, unit.getCategory())
                    .one();
            if (material == null) {
                log.warn("无法修复的设计单元：{}", unit);
                continue;
            }
            // Only the userMaterialId field is written, through a direct single-document update.
            Query q = Query.query(Criteria.where("id").is(unit.getId()));
            Update u = Update.update("userMaterialId", material.getId());
            mongoTemplate.updateFirst(q, u, StyleUnit.class);
        }

    }

    /**
     * Copies the userMaterialId of each CAD model's style unit onto the model; models whose style
     * unit is not found are logged and skipped.
     */
    @Override
    public void repairCadModelUserMaterialId() {
        Query query = new Query();
        query.addCriteria(Criteria.where("type").is(ModelTypeEnum.CAD_MODEL.code)
                .and("styleUnitId").ne(null)
                .andOperator(Criteria.where("userMaterialId").exists(false), Criteria.where("userMaterialId").is(null)));
        List<OrderModel> models = mongoTemplate.find(query, OrderModel.class);
        if (CollectionUtils.isEmpty(models)) {
            return;
        }
        log.info("修复Cad模型个数：{}", models.size());
        for (OrderModel model : models) {
            StyleUnit unit = styleUnitService.getById(model.getStyleUnitId());
            if (unit == null) {
                log.warn("修复Cad模型失败：{}", model);
                continue;
            }
            Query q = Query.query(Criteria.where("id").is(model.getId()));
            // The unit's userMaterialId is copied as it is, so a unit that also lacks the link
            // writes null.
            Update u = Update.update("userMaterialId", unit.getUserMaterialId());
            mongoTemplate.updateFirst(q, u, OrderModel.class);
        }
    }


    /**
     * 通过MaterialName；brand；category修复 缺少userMaterial模型
     */
    @Override
    public void repairCadModelUserMaterialId2() {
        Query query = new Query();
        query.addCriteria(Criteria.where("type").is(ModelTypeEnum.CAD_MODEL.code)
                .and("materialName").ne(null)
                .and("brand").ne(null)
                .and("category").ne(null)
                .andOperator(Criteria.where("userMaterialId").exists(false), Criteria.where("userMaterialId").is(null)));
        List<OrderModel> models = mongoTemplate.find(query, OrderModel.class);
        if (CollectionUtils.isEmpty(models)) {
            return;
        }
        log.info("修复Cad模型个数V2：{}", models.size());
        for (OrderModel model : models) {
            UserMaterial material = lambdaQuery()
                    .eq(UserMaterial::getMaterialName, model.getMaterialName())
                    .eq(UserMaterial::getBrand, model.getBrand())
                    .eq(UserMaterial::getCategory, model.getCategory())
                    .one();
            if (material == null) {
                log.warn("修复Cad模型V2失败：{}", model);
                continue;
            }
            Query q = Query.query(Criteria.where("id").is(model.getId()));
            Update u = Update.update("userMaterialId", material.getId());
            mongoTemplate.updateFirst(q, u, OrderModel.class);
        }
    }

    /**
     * Same existence lookup used by saveMaterial, exposed for callers that need the matching
     * record.
     */
    @Override
    public UserMaterial getUserMaterialId(GetUserMaterialIdReq req) {
        return getExistsUserMaterialName(req.getMaterialName(), req.getShapeType(), req.getBrand(), req.getCategory());
    }

    /**
     * Returns the undeleted record with the same name, shape, brand and category if one exists;
     * otherwise the given object is changed in place (id cleared, class id resolved, isDefault
     * false), saved and returned.
     */
    @Override
    public UserMaterial importUserMaterial(UserMaterial userMaterial) {
        if (userMaterial == null) {
            return null;
        }
        UserMaterial material = lambdaQuery()
                .eq(UserMaterial::getMaterialName, userMaterial.getMaterialName())
                .eq(UserMaterial::getShapeType, userMaterial.getShapeType())
                .eq(UserMaterial::getBrand, userMaterial.getBrand())
                .eq(UserMaterial::getCategory, userMaterial.getCategory())
                .eq(UserMaterial::getIsDelete, Boolean.FALSE)
                .one();
        if (material != null) {
            return material;
        }
        userMaterial.setId(null);
        userMaterial.setMaterialClassId(materialClassRepository.getId(userMaterial.getMaterialName(), userMaterial.getShapeType()));
        userMaterial.setIsDefault(false);
        save(userMaterial);
        return userMaterial;
    }

    private void updateMaterialDefaultTrue(String materialId) {
        lambdaUpdate()
                .set(UserMaterial::getIsDefault, Boolean.TRUE)
                .eq(UserMaterial::getId, materialId)
                .update();

    }

    /**
     * Clears the default flag on every record of this name and shape, deleted ones included.
     */
    private void updateMaterialAllDefaultFalse(String materialName, Integer shapeType) {
        lambdaUpdate()
                .set(UserMaterial::getIsDefault, Boolean.FALSE)
                .eq(UserMaterial::getMaterialName, materialName)
                .eq(UserMaterial::getShapeType, shapeType)
                .update();
    }

    /** 获取某个钻坯，形状的第一个钻坯 */
    private UserMaterial getFirstMaterial(String material, Integer shapeType) {
        List<UserMaterial> list = lambdaQuery()
                .eq(UserMaterial::getMaterialName, material)
                .eq(UserMaterial::getShapeType, shapeType)
                .eq(UserMaterial::getIsDelete, Boolean.FALSE)
                .list();
        return CollectionUtils.isEmpty(list) ? null : list.getFirst();
    }

    /**
     * The name parameter is compared against the category field. The first query is an exact match
     * on all four values among undeleted records; without one, each undeleted system-default
     * record of the same material and shape is checked.
     */
    private UserMaterial getExistsUserMaterialName(String material, Integer shape, String brand,
                                                   String name) {
        //验证钻坯是否存在
        List<UserMaterial> list = lambdaQuery()
                .eq(UserMaterial::getMaterialName, material)
                .eq(UserMaterial::getShapeType, shape)
                .eq(UserMaterial::getBrand, brand)
                .eq(UserMaterial::getCategory, name)
                .eq(UserMaterial::getIsDelete, Boolean.FALSE)
                .list();
        if (!list.isEmpty()) {
            return list.getFirst();
        }
        //系统默认钻坯需将名称翻译后再比较
        List<UserMaterial> sysList = lambdaQuery()
                .eq(UserMaterial::getMaterialName, material)
                .eq(UserMaterial::getShapeType, shape)
                .eq(UserMaterial::getIsDelete, Boolean.FALSE)
                .eq(UserMaterial::getIsSysDefault, Boolean.TRUE)
                .list();
        if (sysList.isEmpty()) {
            return null;
        }
        for (UserMaterial userMaterial : sysList) {
            //默认钻坯
            String result = i18nService.translation(I18nTypeEnum.MATERIAL_BRAND, userMaterial.getUserMaterialName());
            if (StringUtils.hasText(result) && result.equals(name)) {
                return userMaterial;
            }
        }
        return null;
    }
}
