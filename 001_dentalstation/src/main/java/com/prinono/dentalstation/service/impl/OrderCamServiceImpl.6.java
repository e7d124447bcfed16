package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.dto.SimpleUserMaterialDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamDetail;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.request.CompletelyDeleteReq;
import com.prinono.dentalstation.entity.request.RecommendEmbReq;
import com.prinono.dentalstation.entity.request.ToCamPageReq;
import com.prinono.dentalstation.entity.response.CamDigitalModelResp;
import com.prinono.dentalstation.entity.response.ModelCamRecordItemResp;
import com.prinono.dentalstation.entity.response.ModelColorGroup;
import com.prinono.dentalstation.entity.response.ModelHeightGroup;
import com.prinono.dentalstation.entity.response.ModelMaterialGroup;
import com.prinono.dentalstation.entity.response.OrderCamModelResp;
import com.prinono.dentalstation.entity.response.OrderCamResp;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.repository.BlankRepository;
import com.prinono.dentalstation.service.MaterialService;
import com.prinono.dentalstation.service.OrderCamDetailService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.MongoHelper;
import com.prinono.dentalstation.util.PathUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.Decimal128;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Service
public class OrderCamServiceImpl extends ServiceImpl<OrderCam> implements OrderCamService {

    @Autowired
    private OrderCamDetailService orderCamDetailService;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private OrderCamNcFileService orderCamNcFileService;

    @Autowired
    private MongoHelper mongoHelper;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private UserMaterialService userMaterialService;

    @Autowired
    private BlankRepository blankRepository;

    @Autowired
    private MaterialService materialService;

    @Autowired
    private MinioService minioService;

    @Override
    public List<ModelMaterialGroup> getModelMaterialGroup(Boolean camType) {
        Criteria criteria = new Criteria();
        criteria.and("type").is(ModelTypeEnum.CAD_MODEL.code);
        // A null or true camType selects models with camStatus 0; false selects every other
        // status.
        if (camType == null || camType) {
            criteria.and("camStatus").is(0);
        } else {
            criteria.and("camStatus").ne(0);
        }
        criteria.and("path").ne("").ne(null);
        criteria.and("isDelete").is(false);
        // One row per user material name with its model count, sorted by name descending.
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(criteria),
                Aggregation.group("userMaterialName")
                        .first("userMaterialName").as("materialName")
                        .count().as("count"),
                Aggregation.sort(Sort.by(Sort.Order.desc("materialName")))
        );
        AggregationResults<ModelMaterialGroup> deviceGroupByResults = mongoTemplate.aggregate(aggregation, "orderModel", ModelMaterialGroup.class);
        return deviceGroupByResults.getMappedResults();
    }

    @Override
    public List<ModelColorGroup> getModelColorGroupCondition(ToCamPageReq req) {
        Query query = getOrderModelQuery(req);
        // Only colorName is projected; models with a blank color are dropped, and group order
        // follows the map, not the data.
        query.fields().include("colorName");
        List<OrderModel> modelList = mongoTemplate.find(query, OrderModel.class);
        return modelList.stream()
                .filter(m -> StringUtils.hasText(m.getColorName()))
                .collect(Collectors.groupingBy(OrderModel::getColorName))
                .entrySet().stream().map(e -> {
                    ModelColorGroup cg = new ModelColorGroup();
                    cg.setColorName(e.getKey());
                    cg.setCount(e.getValue().size());
                    return cg;
                }).collect(Collectors.toList());
    }

    @Override
    public List<ModelHeightGroup> getModelHeightGroupCondition(ToCamPageReq req) {
        Query query = getOrderModelQuery(req);
        List<OrderModel> modelList = mongoTemplate.find(query, OrderModel.class);
        return getGroupHeight(modelList);
    }


    @Override
    public List<ModelMaterialGroup> getModelMaterialGroupCondition(ToCamPageReq req) {
        Query query = getOrderModelQuery(req);
        query.fields().include("userMaterialName");
        // userMaterialId must be projected, since both the material lookup and the per-material
        // counts match on it.
        query.fields().include("userMaterialId");
        query.fields().include("materialName");
        List<OrderModel> modelList = mongoTemplate.find(query, OrderModel.class);
        List<ModelMaterialGroup> list = new ArrayList<>();
        Set<String> userMaterialIds = modelList.stream().map(OrderModel::getUserMaterialId).collect(Collectors.toSet());
        List<SimpleUserMaterialDto> userMaterialList = userMaterialService.getSimpleMaterialList(userMaterialIds);
        // group key is "<materialName>@<shapeType>"
        Map<String, List<SimpleUserMaterialDto>> userMaterialMap = userMaterialList.stream()
                .collect(Collectors.groupingBy(s -> s.getMaterialName() + "@" + s.getShapeType()));

        for (Map.Entry<String, List<SimpleUserMaterialDto>> entry : userMaterialMap.entrySet()) {

            // The key is rebuilt from its string form, so a material name must not contain "@" and
            // the shape type must parse as an integer.
            String[] split = entry.getKey().split("@");
            String material = split[0];
            Integer shapeType = Integer.valueOf(split[1]);

            ModelMaterialGroup modelMaterialGroup = new ModelMaterialGroup();
            modelMaterialGroup.setMaterialName(material);
            modelMaterialGroup.setShapeType(shapeType);
            modelMaterialGroup.setIcon(materialService.getIcon(material, shapeType));

            List<ModelMaterialGroup.UserMaterialBrandCount> userMaterialBrandCounts = new ArrayList<>();

            Map<String, List<SimpleUserMaterialDto>> brandMap = entry.getValue().stream()
                    .collect(Collectors.groupingBy(SimpleUserMaterialDto::getBrand));
            for (Map.Entry<String, List<SimpleUserMaterialDto>> brandMapEntry : brandMap.entrySet()) {
                ModelMaterialGroup.UserMaterialBrandCount userMaterialBrandCount = new ModelMaterialGroup.UserMaterialBrandCount();
                List<SimpleUserMaterialDto> value = brandMapEntry.getValue();
                Set<String> ids = value.stream().map(SimpleUserMaterialDto::getId).collect(Collectors.toSet());
                userMaterialBrandCount.setBrand(brandMapEntry.getKey());
                userMaterialBrandCount.setUserMaterialCounts(getUserMaterialCounts(value, modelList));
                int count = 0;
                for (ModelMaterialGroup.UserMaterialCount userMaterialCount : userMaterialBrandCount.getUserMaterialCounts()) {
                    // A brand's count is the sum of its user materials' model counts.
                    count += userMaterialCount.getCount();
                }
                userMaterialBrandCount.setCount(count);
                userMaterialBrandCount.setUserMaterialIds(new ArrayList<>(ids));
                userMaterialBrandCounts.add(userMaterialBrandCount);
            }
            modelMaterialGroup.setUserMaterialBrandCounts(userMaterialBrandCounts);
            // Material-level counts cover every user material in the group regardless of brand;
            // the brand counts above split the same models by brand.
            List<ModelMaterialGroup.UserMaterialCount> userMaterialCounts = getUserMaterialCounts(entry.getValue(), modelList);
            modelMaterialGroup.setUserMaterialCounts(userMaterialCounts);
            list.add(modelMaterialGroup);
        }
        return list;
    }

    @NotNull
    private static List<ModelMaterialGroup.UserMaterialCount> getUserMaterialCounts(List<SimpleUserMaterialDto> value, List<OrderModel> modelList) {
        List<ModelMaterialGroup.UserMaterialCount> userMaterialCounts = new ArrayList<>();
        for (SimpleUserMaterialDto userMaterial : value) {
            ModelMaterialGroup.UserMaterialCount userMaterialCount = new ModelMaterialGroup.UserMaterialCount();
            long count = modelList.stream().filter(m -> userMaterial.getId().equals(m.getUserMaterialId())).count();
            userMaterialCount.setUserMaterialId(userMaterial.getId());
            userMaterialCount.setUserMaterialName(userMaterial.getUserMaterialName());
            userMaterialCount.setCategory(userMaterial.getCategory());
            userMaterialCount.setCount((int) count);
            userMaterialCounts.add(userMaterialCount);
        }
        return userMaterialCounts;
    }

    @Override
    public List<OrderCamModelResp> getCadModel(String orderId) {
        List<OrderModel> cadModels = orderModelService.getCadModel(orderId);
        return getOrderCamModelResps(cadModels);
    }

    @Override
    public List<CamDigitalModelResp> getModelCam(List<String> modelIds) {
        List<OrderModel> cadModels = orderModelService.getByIds(modelIds);
        List<CamDigitalModelResp> digitalModels = BeanCopierUtil.copyList(cadModels, CamDigitalModelResp.class);
        modelCamExtracted(digitalModels);
        return digitalModels;
    }

    @Override
    public List<OrderCamModelResp> getModel(List<String> modelIds) {
        List<OrderModel> cadModels = orderModelService.getByIds(modelIds);
        return getOrderCamModelResps(cadModels);
    }

    @NotNull
    private List<OrderCamModelResp> getOrderCamModelResps(List<OrderModel> cadModels) {
        List<OrderCamModelResp> list = new ArrayList<>();
        List<UserMaterial> allList = userMaterialService.list();
        // Collectors.toMap needs user material ids to be unique across all stored user materials.
        Map<String, UserMaterial> materialBooleanMap = allList.stream().collect(Collectors.toMap(UserMaterial::getId, t -> t));

        // Models without a user material name are grouped by system material name, which must be
        // non-null for groupingBy.
        List<OrderModel> userMaterialNull = cadModels.stream().filter(e -> ObjectUtils.isEmpty(e.getUserMaterialName())).toList();
        Map<String, List<OrderModel>> userMaterialNullMap = userMaterialNull.stream().collect(Collectors.groupingBy(OrderModel::getMaterialName));
        for (Map.Entry<String, List<OrderModel>> material : userMaterialNullMap.entrySet()) {
            OrderCamModelResp orderCamModelResp = new OrderCamModelResp();
            orderCamModelResp.setMaterialName(material.getKey());
            List<CamDigitalModelResp> digitalModels = BeanCopierUtil.copyList(material.getValue(), CamDigitalModelResp.class);
            modelCamExtracted(digitalModels);
            orderCamModelResp.setList(digitalModels);
            orderCamModelResp.setSysMaterialName(material.getKey());
            // groupingBy never yields an empty group, so getFirst always finds a model; brand and
            // category come from that first model.
            orderCamModelResp.setBrand(digitalModels.getFirst().getBrand());
            orderCamModelResp.setCategory(digitalModels.getFirst().getCategory());
            list.add(orderCamModelResp);
        }
        List<OrderModel> userMaterial = cadModels.stream().filter(e -> !ObjectUtils.isEmpty(e.getUserMaterialName())).toList();
        Map<String, List<OrderModel>> materialMap = userMaterial.stream().collect(Collectors.groupingBy(OrderModel::getUserMaterialName));
        for (Map.Entry<String, List<OrderModel>> material : materialMap.entrySet()) {
            OrderCamModelResp orderCamModelResp = new OrderCamModelResp();
            orderCamModelResp.setMaterialName(material.getKey());
            List<CamDigitalModelResp> digitalModels = BeanCopierUtil.copyList(material.getValue(), CamDigitalModelResp.class);
            // System material name and shape type are taken from the group's first model only.
            orderCamModelResp.setSysMaterialName(digitalModels.getFirst().getMaterialName());
            UserMaterial firstUserMaterial = materialBooleanMap.get(digitalModels.getFirst().getUserMaterialId());
            if (firstUserMaterial != null) {
                orderCamModelResp.setType(firstUserMaterial.getShapeType());
            }
            modelCamExtracted(digitalModels);
            // Runs after the shape type was read above, so the type still uses the original id;
            // ids that match no existing user material are then cleared on the response only.
            userMaterialIdExtracted(materialBooleanMap, digitalModels);
            orderCamModelResp.setList(digitalModels);
            orderCamModelResp.setBrand(digitalModels.getFirst().getBrand());
            orderCamModelResp.setCategory(digitalModels.getFirst().getCategory());
            list.add(orderCamModelResp);
        }
        return list;
    }

    /**
     * Clears the user material id of models that carry a user material name but whose id matches
     * no entry in the map.
     */
    private static void userMaterialIdExtracted(Map<String, UserMaterial> materialBooleanMap, List<CamDigitalModelResp> digitalModels) {
        digitalModels.forEach(e -> {
            UserMaterial userMaterial = materialBooleanMap.get(e.getUserMaterialId());
            if ((e.getUserMaterialName() != null) && (userMaterial == null)) {
                e.setUserMaterialId(null);
            }
        });
    }

    private void modelCamExtracted(List<CamDigitalModelResp> digitalModels) {
        for (CamDigitalModelResp e : digitalModels) {
            // Tooth count is the number of comma-separated entries, e.g. "11,12,21" gives 3; it is
            // taken before the "-1" replacement below, so "-1" still counts as 1.
            e.setToothNum(e.getTooth().split(",").length);
            // Two decimals, half up, e.g. 12.345 becomes 12.35; both heights must be non-null
            // here.
            e.setCadModelHeight(e.getCadModelHeight().setScale(2, RoundingMode.HALF_UP));
            e.setRecommendHeight(e.getRecommendHeight().setScale(2, RoundingMode.HALF_UP));

            if (e.getTooth().contains("-1")) {
                e.setTooth("-");
            }

            // A scale already on the model is kept; the defaults below only fill a missing one.
            if (e.getEnlargeScale() != null) {
                continue;
            }

            // Zirconia defaults to "1.2500", every other or missing material to "1.0000".
            if (e.getMaterialName() != null && e.getMaterialName().equals("Zirconia")) {
                e.setEnlargeScale("1.2500");
            } else {
                e.setEnlargeScale("1.0000");
            }
        }
        getcamIds(digitalModels);
    }

    /**
     * Attaches cam ids and a summed cam count to each model that has cam details; models without
     * details are left unchanged.
     */
    private void getcamIds(List<CamDigitalModelResp> digitalModels) {
        if (ObjectUtils.isEmpty(digitalModels)) {
            return;
        }
        List<String> modelIds = digitalModels.stream().map(CamDigitalModelResp::getId).collect(Collectors.toList());
        List<OrderCamDetail> orderCamDetails = orderCamDetailService.getByModelIds(modelIds);
        if (ObjectUtils.isEmpty(orderCamDetails)) {
            return;
        }
        Map<String, List<OrderCamDetail>> modelMap = orderCamDetails.stream().collect(Collectors.groupingBy(OrderCamDetail::getModelId));
        for (CamDigitalModelResp digitalModel : digitalModels) {
            List<OrderCamDetail> orderCamDetailList = modelMap.get(digitalModel.getId());
            if (orderCamDetailList == null) {
                continue;
            }
            List<String> camIds = orderCamDetailList.stream().map(OrderCamDetail::getCamId).collect(Collectors.toList());
            digitalModel.setCamIds(camIds);
            int count = 0;

            // a detail without a count counts once
            for (OrderCamDetail orderCamDetail : orderCamDetailList) {
                int detailCount = orderCamDetail.getCount() == null ? 1 : orderCamDetail.getCount();
                count += detailCount;
            }
            digitalModel.setCount(count);
        }
    }

    @Override
    public void updateIsExhaustedAndBlank(String id, Boolean isExhausted) {
        // The cam flag is written first, then the same flag is mirrored onto the blanks of this
        // cam.
        lambdaUpdate()
                .set(OrderCam::getIsExhausted, isExhausted)
                .eq(OrderCam::getId, id)
                .update();
        blankRepository.updateIsExhaustedByCamId(id, isExhausted);
    }

    @Override
    public void deleteCamAndBlank(String id) {
        // The cam is only flagged as deleted; its blanks are removed through the repository.
        lambdaUpdate()
                .set(OrderCam::getIsDelete, true)
                .eq(OrderCam::getId, id)
                .update();
        blankRepository.deleteByCamId(id);
    }

    @Override
    public List<String> completelyDelete(CompletelyDeleteReq req) {
        // An empty id list changes nothing and returns no paths.
        if (ObjectUtils.isEmpty(req.getIds())) {
            return List.of();
        }
        // Cams are read before being flagged so each one's order file is known for removal.
        List<OrderCam> orderCams = getByIds(req.getIds());
        lambdaUpdate()
                .set(OrderCam::getCompletelyDelete, true)
                .in(OrderCam::getId, req.getIds())
                .update();
        for (OrderCam orderCam : orderCams) {
            if (orderCam.getCamOrderFile() == null) {
                continue;
            }
            // Removal runs asynchronously, one call per cam that has an order file.
            minioService.removeAsyncSneakyThrow(List.of(orderCam.getCamOrderFile()));
        }
        List<String> deletePath = new ArrayList<>();
        // A workspace path is returned for every requested id, whether or not a cam was found for
        // it.
        for (String id : req.getIds()) {
            deletePath.add(PathUtil.camOrderWork(req.getWorkspace(), id));
        }
        return deletePath;
    }

    @Override
    public void restoreByIds(List<String> ids) {
        // Only the isDelete flag is reset here; the completelyDelete flag is left as is.
        lambdaUpdate()
                .set(OrderCam::getIsDelete, false)
                .in(OrderCam::getId, ids)
                .update();
        blankRepository.restoreByCamIds(ids);
    }

    @Override
    public void releaseCam(String id) {
        // After the soft delete, the cam's models go back to camStatus 0 and so reappear in the
        // camType true grouping.
        this.deleteCamAndBlank(id);
        List<OrderCamDetail> orderCamDetails = orderCamDetailService.getByCamId(id);
        if (ObjectUtils.isEmpty(orderCamDetails)) {
            return;
        }
        List<String> modelIds = orderCamDetails.stream().map(OrderCamDetail::getModelId).collect(Collectors.toList());
        orderModelService.updateCamStatus(modelIds, 0);
    }

    @Override
    public OrderCamResp getRecommendEmb(RecommendEmbReq req) {
        if (ObjectUtils.isEmpty(req.getCadModelHeights())) {
            return null;
        }
        // The list is non-empty here, so get() always has a value.
        BigDecimal height = req.getCadModelHeights().stream().max(BigDecimal::compareTo).get();
        Query query = new Query();
        Criteria criteria = new Criteria();
        // Height is compared as Decimal128 so the match is numeric. Only a non-deleted cam with
        // isExhausted true and room for the tallest model qualifies; the most recently modified
        // one wins.
        criteria.and("height").gte(new Decimal128(height));
        criteria.and("isDelete").is(false);
        criteria.and("isExhausted").is(true);
        query.with(Sort.by(Sort.Order.desc("gmtModified")));
        query.addCriteria(criteria);
        OrderCam orderCam = mongoTemplate.findOne(query, OrderCam.class);
        if (orderCam == null) {
            return null;
        }
        OrderCamResp orderCamResp = BeanCopierUtil.copy(orderCam, OrderCamResp.class);
        orderCamResp.setIsRecommendEmb(true);

        if (orderCamResp.getArea() != null) {
            // Keeps only the characters at index 2 and 3, e.g. "AB12CD" becomes "12"; a stored
            // area must be at least 4 characters long.
            orderCamResp.setArea(orderCamResp.getArea().substring(2, 4));
        }
        List<OrderCamDetail> orderCamDetails = orderCamDetailService.getByCamId(orderCamResp.getId());

        if (ObjectUtils.isEmpty(orderCamDetails)) {
            return orderCamResp;
        }
        Map<String, List<OrderCamDetail>> camDetailMap = orderCamDetails.stream().collect(Collectors.groupingBy(OrderCamDetail::getCamId));
        Set<String> modelIds = orderCamDetails.stream().map(OrderCamDetail::getModelId).collect(Collectors.toSet());
        List<OrderModel> modelList = mongoHelper.findByIds(new ArrayList<>(modelIds), OrderModel.class);
        // Collectors.toMap needs unique model ids and a non-null tooth on every model.
        Map<String, String> modelToothMap = modelList.stream().collect(Collectors.toMap(OrderModel::getId, OrderModel::getTooth));
        // Every detail was loaded by this cam id, so this entry holds all of them.
        List<OrderCamDetail> camDetails = camDetailMap.get(orderCamResp.getId());
        Integer toothNum = getToothNum(modelToothMap, camDetails);
        orderCamResp.setToothNum(toothNum);
        return orderCamResp;
    }

    @Override
    public BigDecimal getRecommendHeight(RecommendEmbReq req) {
        if (ObjectUtils.isEmpty(req.getCadModelHeights())) {
            return null;
        }
        BigDecimal height = req.getCadModelHeights().stream().max(BigDecimal::compareTo).get();
        // Tallest model times the scale, e.g. 10.00 × "1.2500" gives 12.50; the scale must be a
        // numeric string.
        return height.multiply(new BigDecimal(req.getEnlargeScale())).setScale(2, RoundingMode.HALF_UP);
    }

    @Override
    public List<ModelCamRecordItemResp> getModelCamRecordByModelId(String modelId) {
        // Matches records whose modelIdList contains this model id.
        List<OrderCamNcFile> list = orderCamNcFileService.lambdaQuery()
                .in(OrderCamNcFile::getModelIdList, Collections.singletonList(modelId))
                .list();
        List<ModelCamRecordItemResp> recordList = BeanCopierUtil.copyList(list, ModelCamRecordItemResp.class);
        setCamInfo(recordList);
        return recordList;
    }

}
