package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.dto.CamDetailMaterialDto;
import com.prinono.dentalstation.entity.dto.CamDetailModelDto;
import com.prinono.dentalstation.entity.dto.CamJigDto;
import com.prinono.dentalstation.entity.dto.NcFileDto;
import com.prinono.dentalstation.entity.dto.blank.Embryopiece;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.CamQueue;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamDetail;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamPrintFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.enums.GroupHeightEnum;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.enums.NCStatusEnum;
import com.prinono.dentalstation.entity.response.CamDetailResp;
import com.prinono.dentalstation.entity.response.ModelColorGroup;
import com.prinono.dentalstation.entity.response.ModelHeightGroup;
import com.prinono.dentalstation.entity.response.OrderCamResp;
import com.prinono.dentalstation.repository.BlankRepository;
import com.prinono.dentalstation.repository.OrderCamPrintFileRepository;
import com.prinono.dentalstation.service.BlankService;
import com.prinono.dentalstation.service.CamQueueService;
import com.prinono.dentalstation.service.OrderCamDetailService;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.util.BeanCopierUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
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
    private OrderCamJigService orderCamJigService;

    @Autowired
    private OrderCamDetailService orderCamDetailService;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private OrderCamNcFileService orderCamNcFileService;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private CamQueueService camQueueService;

    @Autowired
    private BlankRepository blankRepository;

    @Autowired
    private BlankService blankService;

    @Autowired
    private OrderCamPrintFileRepository orderCamPrintFileRepository;

    @NotNull
    private static List<CamDetailMaterialDto> getMaterials(List<OrderCamJig> orderCamJigs) {
        // Builds one entry per jig, in the jigs' order.
        List<CamDetailMaterialDto> materials = new ArrayList<>();
        for (OrderCamJig orderCamJig : orderCamJigs) {
            CamDetailMaterialDto camDetailMaterialDto = new CamDetailMaterialDto();
            camDetailMaterialDto.setMaterialName(orderCamJig.getSysMaterialName());
            camDetailMaterialDto.setBrand(orderCamJig.getBrand());
            camDetailMaterialDto.setCategory(orderCamJig.getCategory());
            materials.add(camDetailMaterialDto);
        }
        return materials;
    }

    /**
     * Returns null, not an empty map, when no queue entries exist, so callers must null-check.
     */
    private Map<String, List<CamQueue>> getCamQueueMap(Set<String> orderIds) {
        List<CamQueue> camQueues = camQueueService.getByCamIds(orderIds);
        if (ObjectUtils.isEmpty(camQueues)) {
            return null;
        }
        return camQueues.stream().collect(Collectors.groupingBy(CamQueue::getCamId));
    }

    /**
     * Only porcelain-cube and bar-stock cams have jigs looked up. Entries with a null type are
     * skipped. Returns null when no cam of either type is in the list.
     */
    @Nullable
    private Map<String, List<OrderCamJig>> getJigMap(List<OrderCamResp> list) {
        Map<String, List<OrderCamJig>> jigMap = null;

        List<OrderCamResp> collect = list.stream().filter(e -> e.getType() != null).toList();
        Map<Integer, List<OrderCamResp>> typeMap = collect.stream().
                collect(Collectors.groupingBy(OrderCamResp::getType));

        List<OrderCamResp> orderCams = new ArrayList<>();
        List<OrderCamResp> cubes = typeMap.get(EmbryopieceEnum.PORCELAIN_CUBE.getCode());
        if (!ObjectUtils.isEmpty(cubes)) {
            orderCams.addAll(cubes);
        }
        List<OrderCamResp> bars = typeMap.get(EmbryopieceEnum.BAR_STOCK.getCode());
        if (!ObjectUtils.isEmpty(bars)) {
            orderCams.addAll(bars);
        }

        if (!ObjectUtils.isEmpty(orderCams)) {
            Set<String> ids = orderCams.stream().map(OrderCamResp::getId).collect(Collectors.toSet());
            List<OrderCamJig> orderCamJigs = orderCamJigService.getByCamIds(ids);
            jigMap = orderCamJigs.stream().collect(Collectors.groupingBy(OrderCamJig::getCamId));
        }
        return jigMap;
    }

    @NotNull
    private static Integer getToothNum(Map<String, String> modelToothMap, List<OrderCamDetail> camDetails) {
        int toothNum = 0;
        if (ObjectUtils.isEmpty(camDetails)) {
            return toothNum;
        }
        for (OrderCamDetail camDetail : camDetails) {
            String tooth = modelToothMap.get(camDetail.getModelId());
            if (tooth == null) {
                continue;
            }
            String[] split = tooth.split(",");
            int count = camDetail.getCount() == null ? 1 : camDetail.getCount();
            toothNum += split.length * count;
        }
        return toothNum;
    }

    @Override
    public CamDetailResp getCamDetailById(String camId) {

        OrderCam orderCam = getById(camId);
        if (orderCam == null) {
            return null;
        }

        List<OrderCamDetail> orderCamDetails = orderCamDetailService.getByCamId(camId);

        Set<String> modelIds = orderCamDetails.stream().map(OrderCamDetail::getModelId).collect(Collectors.toSet());
        List<OrderModel> models = orderModelService.getByIds(modelIds);
        // Collectors.toMap throws IllegalStateException on a duplicate key. Each model id may
        // therefore appear only once among this cam's details, and each model id only once in the
        // loaded models.
        Map<String, OrderCamDetail> camDetailMap = orderCamDetails.stream().collect(Collectors.toMap(OrderCamDetail::getModelId, t -> t));
        Map<String, OrderModel> orderModelMap = models.stream().collect(Collectors.toMap(OrderModel::getId, t -> t));
        List<CamDetailModelDto> modelNcDtos = new ArrayList<>();
        // This must run before getModelDtos, because it fills modelNcDtos, which getModelDtos
        // reads to copy each model's NC creation time.
        List<NcFileDto> ncFileDtos = getNcFileDtos(orderCam, camDetailMap, orderModelMap, modelNcDtos);

        List<CamDetailModelDto> modelDtos = getModelDtos(camDetailMap, models, orderModelMap, modelNcDtos);
        modelDtos.forEach(e -> {
            // Heights are rounded to two places, half up, so 12.345 becomes 12.35.
            e.setCadModelHeight(e.getCadModelHeight().setScale(2, RoundingMode.HALF_UP));
            // Any tooth list containing "-1" is shown as just "-1".
            if (e.getTooth().contains("-1")) {
                e.setTooth("-1");
            }
        });

        Map<String, String> modelToothMap = models.stream().collect(Collectors.toMap(OrderModel::getId, OrderModel::getTooth));
        CamDetailResp camDetailResp = BeanCopierUtil.copy(orderCam, CamDetailResp.class);

        camDetailResp.setToothNum(getToothNum(modelToothMap, orderCamDetails));

        camDetailResp.setNcFileDtos(ncFileDtos);
        camDetailResp.setModelDtos(modelDtos);
        camDetailAreaExtracted(camDetailResp);

        camJigDtoExtracted(camId, orderCam, camDetailResp);
        Map<String, List<CamQueue>> camQueueMap = getCamQueueMap(new HashSet<>(Collections.singleton(camId)));
        // A non-dummy cam with no queue entry is flagged for reselection.
        if (!orderCam.getDummy() && (camQueueMap == null || ObjectUtils.isEmpty(camQueueMap.get(orderCam.getId())))) {
            camDetailResp.setIsReSelect(Boolean.TRUE);
        }

        Blank blank = blankRepository.getByCamId(camId);
        CamDetailResp byBlankId = blankService.getByBlankId(blank.getId());
        camDetailResp.setStrategyMachineName(byBlankId.getStrategyMachineName());
        camDetailResp.setStrategyMachineType(byBlankId.getStrategyMachineType());
        camDetailResp.setJigName(byBlankId.getJigName());
        camDetailResp.setColletId(blank.getColletId());
        camDetailResp.setMaterialName(blank.getMaterial());
        camDetailResp.setHeight(blank.getHeight());
        camDetailResp.setLotNumber(blank.getLotNumber());
        return camDetailResp;
    }

    @NotNull
    private List<NcFileDto> getNcFileDtos(OrderCam orderCam, Map<String, OrderCamDetail> camDetailMap, Map<String, OrderModel> orderModelMap, List<CamDetailModelDto> modelNcDtos) {
        // NC files in SUSPENDED status are left out.
        List<OrderCamNcFile> list = orderCamNcFileService.getByCamIdAndNotNcStatus(orderCam.getId(), NCStatusEnum.SUSPENDED.code);
        List<NcFileDto> ncFileDtos = BeanCopierUtil.copyList(list, NcFileDto.class);

        List<OrderCamPrintFile> camPrintFiles = orderCamPrintFileRepository.getByCamId(orderCam.getId());
        // Print files are attached to an NC file by a matching global batch id.
        Map<Long, List<OrderCamPrintFile>> printFileMap = camPrintFiles.stream().collect(Collectors.groupingBy(OrderCamPrintFile::getGlobalBatchId));

        for (NcFileDto ncFileDto : ncFileDtos) {
            ncFileDto.setEquipmentName(orderCam.getEquipmentName());
            ncFileDto.setSilo(orderCam.getSilo());
            List<CamDetailModelDto> modelDtos = new ArrayList<>();
            // modelIds is a comma-separated list. Ids with no loaded model are skipped.
            String[] modelId = ncFileDto.getModelIds().split(",");
            for (String s : modelId) {
                if (!ObjectUtils.isEmpty(orderModelMap.get(s))) {
                    CamDetailModelDto camDetailModelDto = BeanCopierUtil.copy(orderModelMap.get(s), CamDetailModelDto.class);
                    camDetailModelDto.setToothNum(orderModelMap.get(s).getTooth().split(",").length);
                    camDetailModelDto.setGmtCreate(camDetailMap.get(s).getGmtCreate());
                    camDetailModelDto.setSort(camDetailMap.get(s).getSort());
                    camDetailModelDto.setNcGmtModified(ncFileDto.getGmtCreate());
                    camDetailModelDto.setCadModelHeight(camDetailModelDto.getCadModelHeight().setScale(2, RoundingMode.HALF_UP));
                    if (camDetailModelDto.getTooth().contains("-1")) {
                        camDetailModelDto.setTooth("-1");
                    }
                    modelDtos.add(camDetailModelDto);
                    modelNcDtos.addAll(modelDtos);
                }
            }
            ncFileDto.setModelDtos(modelDtos);
            if (printFileMap.get(ncFileDto.getGlobalBatchId()) != null) {
                ncFileDto.setPrintFiles(printFileMap.get(ncFileDto.getGlobalBatchId()));
            }
        }
        return ncFileDtos;
    }

    /**
     * Keeps only characters 2 and 3 of the area string and drops a leading zero, truncating
     * instead of rounding: "0.8567" gives "85%" and "0.0512" gives "5%". A null area, or one of
     * four characters or fewer such as "1.0", gives "100%".
     */
    private static void camDetailAreaExtracted(CamDetailResp camDetailResp) {
        if (camDetailResp.getArea() != null && camDetailResp.getArea().length() > 4) {
            String area = camDetailResp.getArea().substring(2, 4);
            String substring = area.substring(0, 1);
            if (substring.equals("0")) {
                camDetailResp.setArea(area.charAt(1) + "%");
            } else {
                camDetailResp.setArea(area + "%");
            }
        } else {
            camDetailResp.setArea("100%");
        }
    }

    private void camJigDtoExtracted(String camId, OrderCam orderCam, CamDetailResp camDetailResp) {
        //填充cam缩放数据
        if (orderCam.getType() == null) {
            return;
        }
        // Only zirconia round cakes carry scaling data at cam level, read from the cam's own
        // config JSON. The material name is matched case-insensitively and must not be null here.
        if (orderCam.getType().intValue() == EmbryopieceEnum.ROUND_CAKES.getCode() && orderCam.getMaterialName().equalsIgnoreCase("Zirconia")) {
            uniformScalingRound(orderCam, camDetailResp);
        }
        List<OrderCamJig> orderCamJigs = orderCamJigService.getByCamId(camId);
        // 瓷块
        if (orderCam.getType().intValue() == EmbryopieceEnum.PORCELAIN_CUBE.getCode()) {
            List<CamJigDto> camJigs = new ArrayList<>();
            for (OrderCamJig camJig : orderCamJigs) {
                CamJigDto camJigDto = BeanCopierUtil.copy(camJig, CamJigDto.class);
                uniformScalingPorcelain(camJig, camJigDto);
                camJigs.add(camJigDto);
            }
            camDetailResp.setCamJigDtos(camJigs);
        }
        // 棒料
        if (orderCam.getType().intValue() == EmbryopieceEnum.BAR_STOCK.getCode()) {
            // A bar-stock cam takes its material fields from its first jig only. getFirst throws
            // NoSuchElementException if the cam has no jigs.
            camDetailResp.setSpecification(orderCamJigs.getFirst().getSpecification());
            camDetailResp.setColorName(orderCamJigs.getFirst().getColorName());
            camDetailResp.setUserMaterialName(orderCamJigs.getFirst().getUserMaterialName());
            camDetailResp.setBrand(orderCamJigs.getFirst().getBrand());
            camDetailResp.setCategory(orderCamJigs.getFirst().getCategory());
        }
    }

    /**
     * Cube scaling is read per jig from that jig's config JSON. Only zirconia jigs get the uniform
     * flag and the per-axis factors.
     */
    private static void uniformScalingPorcelain(OrderCamJig camJig, CamJigDto camJigDto) {
        Embryopiece.PorcelainCube porcelainCube = JSON.parseObject(camJig.getConfigJson(), Embryopiece.PorcelainCube.class);
        camJigDto.setEnlargeScale(String.valueOf(porcelainCube.getEnlargeScale().getValue()));
        //处理锆块缩放数据
        if (camJigDto.getSysMaterialName().equalsIgnoreCase("Zirconia")) {
            // A missing recommendation defaults to uniform scaling. X, Y and Z factors are copied
            // only when the flag is explicitly false.
            if (porcelainCube.getIsUniformScaling().getValue() == null) {
                camJigDto.setIsUniformScaling(true);
            } else {
                camJigDto.setIsUniformScaling((Boolean) porcelainCube.getIsUniformScaling().getValue());
                if (!camJigDto.getIsUniformScaling()) {
                    camJigDto.setEnlargeScaleX(String.valueOf(porcelainCube.getEnlargeScaleX().getValue()));
                    camJigDto.setEnlargeScaleY(String.valueOf(porcelainCube.getEnlargeScaleY().getValue()));
                    camJigDto.setEnlargeScaleZ(String.valueOf(porcelainCube.getEnlargeScaleZ().getValue()));
                }
            }
        }
    }

    private static void uniformScalingRound(OrderCam orderCam, CamDetailResp camDetailResp) {
        Embryopiece.RoundCake roundCake = JSON.parseObject(orderCam.getConfigJson(), Embryopiece.RoundCake.class);
        // 推荐参数为null
        if (roundCake.getIsUniformScaling().getValue() == null) {
            camDetailResp.setIsUniformScaling(true);
        } else {
            camDetailResp.setIsUniformScaling((Boolean) roundCake.getIsUniformScaling().getValue());
            if (!camDetailResp.getIsUniformScaling()) {
                camDetailResp.setEnlargeScaleX((BigDecimal) roundCake.getEnlargeScaleX().getValue());
                camDetailResp.setEnlargeScaleY((BigDecimal) roundCake.getEnlargeScaleY().getValue());
                camDetailResp.setEnlargeScaleZ((BigDecimal) roundCake.getEnlargeScaleZ().getValue());
            }
        }
    }

    @NotNull
    private static List<CamDetailModelDto> getModelDtos(Map<String, OrderCamDetail> camDetailMap, List<OrderModel> models, Map<String, OrderModel> orderModelMap, List<CamDetailModelDto> modelNcDtos) {
        List<CamDetailModelDto> modelDtos = new ArrayList<>();
        Map<String, List<CamDetailModelDto>> collect = modelNcDtos.stream().collect(Collectors.groupingBy(CamDetailModelDto::getId));
        for (OrderModel model : models) {
            CamDetailModelDto camDetailModelDto = BeanCopierUtil.copy(model, CamDetailModelDto.class);
            // A model that appears in several NC files takes the NC creation time of the first one
            // collected.
            if (camDetailModelDto.getNcGmtModified() == null && !ObjectUtils.isEmpty(collect.get(camDetailModelDto.getId()))) {
                camDetailModelDto.setNcGmtModified(collect.get(camDetailModelDto.getId()).getFirst().getNcGmtModified());
            }
            OrderCamDetail orderCamDetail = camDetailMap.get(camDetailModelDto.getId());
            camDetailModelDto.setSort(orderCamDetail.getSort());
            camDetailModelDto.setToothNum(orderModelMap.get(camDetailModelDto.getId()).getTooth().split(",").length);
            camDetailModelDto.setGmtCreate(orderCamDetail.getGmtCreate());
            camDetailModelDto.setCamStatus(orderCamDetail.getCamStatus());
            // The same instance is added count times, so a later change to one entry shows in
            // every copy of that model.
            for (int i = 0; i < orderCamDetail.getCount(); i++) {
                modelDtos.add(camDetailModelDto);
            }
        }
        return modelDtos;
    }

    @Override
    public List<ModelColorGroup> getModelColorGroup(Boolean camType) {

        Criteria criteria = new Criteria();
        criteria.and("type").is(ModelTypeEnum.CAD_MODEL.code);
        // A null or true camType selects models with camStatus 0. Only an explicit false selects
        // the rest.
        if (camType != null && !camType) {
            criteria.and("camStatus").ne(0);
        } else {
            criteria.and("camStatus").is(0);
        }
        // Excludes models with an empty or null path, so only models with a file are counted.
        criteria.and("path").ne("").ne(null);
        criteria.and("isDelete").is(false);

        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(criteria),
                Aggregation.group("colorName").first("colorName").as("colorName").count().as("count"),
                Aggregation.sort(Sort.by(Sort.Order.asc("colorName")))
        );
        AggregationResults<ModelColorGroup> deviceGroupByResults = mongoTemplate.aggregate(aggregation, "orderModel", ModelColorGroup.class);

        return deviceGroupByResults.getMappedResults();
    }

    @Override
    public List<ModelHeightGroup> getModelHeightGroup(Boolean camType) {

        Query query = new Query();
        Criteria criteria = new Criteria();
        criteria.and("type").is(ModelTypeEnum.CAD_MODEL.code);
        if (camType != null && !camType) {
            criteria.and("camStatus").ne(0);
        } else {
            criteria.and("camStatus").is(0);
        }
        criteria.and("path").ne("").ne(null);
        criteria.and("isDelete").is(false);
        query.addCriteria(criteria);
        // Only recommendHeight is loaded, so other fields of the returned models are left unset.
        query.fields().include("recommendHeight");

        List<OrderModel> orderModelList = mongoTemplate.find(query, OrderModel.class);

        return getGroupHeight(orderModelList);
    }

    private List<ModelHeightGroup> getGroupHeight(List<OrderModel> orderModelList) {
        List<String> heights = new ArrayList<>();
        for (OrderModel orderModel : orderModelList) {
            String height = getGroupHeight(orderModel.getRecommendHeight());
            if (StringUtils.hasText(height)) {
                heights.add(height);
            }
        }
        // Counts how many models fall in each band label. Models without a band were already
        // dropped above.
        Map<String, List<String>> collect = heights.stream().collect(Collectors.groupingBy(t -> t));

        List<ModelHeightGroup> list = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : collect.entrySet()) {
            ModelHeightGroup heightMappedResult = new ModelHeightGroup();
            heightMappedResult.setHeight(entry.getKey());
            heightMappedResult.setCount(entry.getValue().size());
            list.add(heightMappedResult);
        }

        //排序
        list.sort(Comparator.comparing(ModelHeightGroup::getHeight));

        return list;
    }

    /**
     * Maps a height to the first band in GroupHeightEnum's map that holds it. A band with a null
     * upper bound is open-ended and returns only its lower bound. Any other band is half-open,
     * [key, value), and returns "key-value". Both bounds go through intValue, so fractional bounds
     * are cut down. Returns null if no band matches or the height is null.
     */
    private String getGroupHeight(BigDecimal cadModelHeight) {

        if (cadModelHeight == null) {
            return null;
        }

        for (Map.Entry<BigDecimal, BigDecimal> entry : GroupHeightEnum.getMap().entrySet()) {
            if (entry.getValue() == null && cadModelHeight.compareTo(entry.getKey()) > -1) {
                return "" + entry.getKey().intValue();
            }
            if (entry.getValue() != null && cadModelHeight.compareTo(entry.getKey()) > -1 && cadModelHeight.compareTo(entry.getValue()) < 0) {
                return entry.getKey().intValue() + "-" + entry.getValue().intValue();
            }

        }
        return null;
    }
}
