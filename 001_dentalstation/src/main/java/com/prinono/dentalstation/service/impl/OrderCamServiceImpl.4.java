package com.prinono.dentalstation.service.impl;
import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.dto.CamDetailMaterialDto;
import com.prinono.dentalstation.entity.dto.CamDetailSpecificationDto;
import com.prinono.dentalstation.entity.dto.EquipmentModelDto;
import com.prinono.dentalstation.entity.dto.HistoryCamDto;
import com.prinono.dentalstation.entity.entity.mongo.CamQueue;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamDetail;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyJig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.entity.enums.CamQueueStatusEnum;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.request.HistoryCamPageReq;
import com.prinono.dentalstation.entity.response.OrderCamResp;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.SortModel;
import com.prinono.dentalstation.repository.StrategyJigRepository;
import com.prinono.dentalstation.repository.StrategyMachineConfigRepository;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.OrderCamDetailService;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.MongoHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.types.Decimal128;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class OrderCamServiceImpl extends ServiceImpl<OrderCam> implements OrderCamService {
    @Autowired
    private OrderCamJigService orderCamJigService;
    @Autowired
    private OrderCamDetailService orderCamDetailService;
    @Autowired
    private MongoHelper mongoHelper;
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private EquipmentService equipmentService;
    @Autowired
    private StrategyMachineConfigRepository strategyMachineConfigRepository;
    @Autowired
    private StrategyJigRepository strategyJigRepository;

    @Override
    public PageResult<OrderCamResp> historyCamPage(PageQuery<HistoryCamPageReq> pageQuery) {
        List<OrderCamResp> allList = new ArrayList<>();
        int queryType = 1;
        HistoryCamDto historyCamDto = getRecommendList(pageQuery);
        // queryType 0 is used only when the height filter held just the recommended height. The
        // whole paged result is then the recommended set, and every row is flagged as recommended.
        if (historyCamDto != null && ObjectUtils.isEmpty(historyCamDto.getOrderCams())
                && !historyCamDto.getJudgeRecommend())
            queryType = 0;
        Query query = getHistoryCamQuery(pageQuery, queryType);
        PageResult<OrderCam> page = mongoHelper.pageQuery(query, OrderCam.class,
                pageQuery.getSize(), pageQuery.getCurrent());
        List<OrderCamResp> list = BeanCopierUtil.copyList(page.getContentData(), OrderCamResp.class);
        if (queryType == 0) {
            list.forEach(e -> e.setIsRecommendEmb(Boolean.TRUE));
        }
        // On the first page, the unpaged recommended rows go before the paged rows. That page can
        // hold more rows than the requested size, and the totals count only the paged query.
        if (historyCamDto != null && !ObjectUtils.isEmpty(historyCamDto.getOrderCams())) {
            historyCamDto.getOrderCams()
                    .forEach(e -> e.setIsRecommendEmb(Boolean.TRUE));
            allList.addAll(historyCamDto.getOrderCams());
        }
        if (!ObjectUtils.isEmpty(list))
            allList.addAll(list);
        afterQuery(allList, 1);
        machineJigExtracted(allList);
        return new PageResult<>(page.getPageNum(), page.getPageSize(), page.getTotalSize(),
                page.getTotalPages(), allList);
    }

    /**
     * Ids are gathered into sets so each repository is queried once per page, not once per row.
     */
    private void machineJigExtracted(List<OrderCamResp> allList) {
        Set<Integer> jigIds = allList.stream().map(OrderCamResp::getJigId).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Integer, StrategyJig> jigMap = strategyJigRepository.jigMapByIds(jigIds);
        Set<Integer> machineIds = allList.stream().map(OrderCamResp::getStrategyMachineId).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Integer, StrategyMachineConfig> machineMap = strategyMachineConfigRepository.getIdMap(machineIds);

        for (OrderCamResp orderCamResp : allList) {
            // Rows with a null machine id or jig id are left without the names.
            if (orderCamResp.getStrategyMachineId() != null) {
                StrategyMachineConfig strategyMachineConfig = machineMap.get(orderCamResp.getStrategyMachineId());
                orderCamResp.setStrategyMachineName(strategyMachineConfig.getName());
                orderCamResp.setStrategyMachineType(strategyMachineConfig.getType());
                orderCamResp.setStrategyMachineModelCode(strategyMachineConfig.getModeCode());
            }
            if (orderCamResp.getJigId() != null) {
                StrategyJig strategyJig = jigMap.get(orderCamResp.getJigId());
                orderCamResp.setJigName(strategyJig.getName());
                orderCamResp.setJigHeadList(strategyJig.getJigHeadList());
            }
        }
    }

    // Recommended-height results are only looked up for the first page.
    private HistoryCamDto getRecommendList(PageQuery<HistoryCamPageReq> pageQuery) {
        // judgeRecommend starts TRUE and is set FALSE only in the single-height case. A null
        // return means there are no rows to prepend and the normal query runs.
        HistoryCamDto historyCamDto = new HistoryCamDto();
        historyCamDto.setJudgeRecommend(Boolean.TRUE);
        // Recommended rows are looked up only when a recommended height is set.
        if (ObjectUtils.isEmpty(pageQuery.getFilter().getRecommendHeight())
                || pageQuery.getCurrent() > 1)
            return null;
        // If no heights are selected, every row at the recommended height is fetched without
        // paging. An empty result returns null, not an empty dto.
        if (ObjectUtils.isEmpty(pageQuery.getFilter().getCadModelHeights())) {
            Query recommendCamQuery = getHistoryCamQuery(pageQuery, 0);
            List<OrderCam> orderCams = mongoTemplate.find(recommendCamQuery, OrderCam.class);
            if (ObjectUtils.isEmpty(orderCams))
                return null;
            historyCamDto.setOrderCams(BeanCopierUtil.copyList(orderCams, OrderCamResp.class));
            return historyCamDto;
        }
        List<String> cadModelHeights = pageQuery.getFilter().getCadModelHeights();
        if (cadModelHeights.contains(pageQuery.getFilter().getRecommendHeight())
                && cadModelHeights.size() == 1) {
            // This mutates the request: the height list becomes empty, and judgeRecommend=false
            // makes the caller page over the recommended height itself (queryType 0) instead of
            // prepending rows.
            pageQuery.getFilter().getCadModelHeights()
                    .remove(pageQuery.getFilter().getRecommendHeight());
            historyCamDto.setJudgeRecommend(Boolean.FALSE);
            return historyCamDto;
        } else if (cadModelHeights.contains(pageQuery.getFilter().getRecommendHeight())) {
            Query recommendCamQuery = getHistoryCamQuery(pageQuery, 0);
            // The recommended height is removed from the request's own list, so the later paged
            // query leaves it out and those rows are not listed twice. The query above only reads
            // recommendHeight, so building it before the removal does not change it.
            pageQuery.getFilter().getCadModelHeights()
                    .remove(pageQuery.getFilter().getRecommendHeight());
            List<OrderCam> orderCams = mongoTemplate.find(recommendCamQuery, OrderCam.class);
            if (ObjectUtils.isEmpty(orderCams))
                return null;
            historyCamDto.setOrderCams(BeanCopierUtil.copyList(orderCams, OrderCamResp.class));
            return historyCamDto;
        }
        // The selected heights do not include the recommended one, so the normal height filter
        // applies.
        return null;
    }

    @NotNull
    private Query getHistoryCamQuery(PageQuery<HistoryCamPageReq> pageQuery, Integer queryType) {
        Query query = new Query();
        Criteria criteria = new Criteria();
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getIds()))
            criteria.and("id").in(pageQuery.getFilter().getIds());
        // Excluded ids apply only when no explicit id list was given.
        if (ObjectUtils.isEmpty(pageQuery.getFilter().getIds())
                && !ObjectUtils.isEmpty(pageQuery.getFilter().getNoIds()))
            criteria.and("id").nin(pageQuery.getFilter().getNoIds());
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getMaterialNames()))
            criteria.and("materialName").in(pageQuery.getFilter().getMaterialNames());
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getColorNames()))
            criteria.and("colorName").in(pageQuery.getFilter().getColorNames());
        if (queryType == 0) {
            if (!ObjectUtils.isEmpty(pageQuery.getFilter().getRecommendHeight()))
                criteria.and("height").is(new Decimal128(new BigDecimal(pageQuery.getFilter().getRecommendHeight())));
        } else {
            if (!ObjectUtils.isEmpty(pageQuery.getFilter().getCadModelHeights())) {
                // Listed heights are matched with in(), after converting each to Decimal128.
                List<Decimal128> heights = new ArrayList<>();
                pageQuery.getFilter().getCadModelHeights()
                        .forEach(e -> heights.add(new Decimal128(new BigDecimal(e))));
                criteria.and("height").in(heights);
            }
            if (!ObjectUtils.isEmpty(pageQuery.getFilter().getRecommendHeight())
                    && ObjectUtils.isEmpty(pageQuery.getFilter().getCadModelHeights()))
                criteria.and("height").ne(new Decimal128(new BigDecimal(pageQuery.getFilter().getRecommendHeight())));
        }
        // The creation-time range is applied only when both ends are present. A single bound is
        // ignored.
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getTimeStart()) && !ObjectUtils.isEmpty(pageQuery.getFilter().getTimeEnd())) {
            criteria.and("gmtCreate")
                    .gte(pageQuery.getFilter().getTimeStart())
                    .lte(pageQuery.getFilter().getTimeEnd());
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getEquipmentName())) {
            criteria.and("equipmentName").is(pageQuery.getFilter().getEquipmentName());
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getEquipmentId())) {
            criteria.and("equipmentId").is(pageQuery.getFilter().getEquipmentId());
        }
        if (pageQuery.getFilter().getIsExhausted() != null) {
            criteria.and("isExhausted").is(pageQuery.getFilter().getIsExhausted());
        }
        if (pageQuery.getFilter().getType() != null) {
            criteria.and("type").is(pageQuery.getFilter().getType());
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getStrategyMachineNames())) {
            List<StrategyMachineConfig> strategyMachineConfigList =
                    strategyMachineConfigRepository.getByNames(pageQuery.getFilter().getStrategyMachineNames());
            if (!strategyMachineConfigList.isEmpty()) {
                List<Integer> ids = strategyMachineConfigList.stream().map(StrategyMachineConfig::getId).toList();
                criteria.and("strategyMachineId").in(ids);
            }
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getStrategyMachineIds())) {
            criteria.and("strategyMachineId").in(pageQuery.getFilter().getStrategyMachineIds());
        }
        List<Criteria> criteriaList = new ArrayList<>();
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getBatch())) {
            // Pattern.quote makes the input match literally as a substring, so regex characters in
            // it have no special meaning.
            criteriaList.add(Criteria.where("batch")
                    .regex(Pattern.quote(pageQuery.getFilter().getBatch())));
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getCamName())) {
            criteriaList.add(Criteria.where("camName")
                    .regex(Pattern.quote(pageQuery.getFilter().getCamName())));
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getUserMaterialNames())) {
            List<String> camIds = orderCamJigService
                    .getCamIds(pageQuery.getFilter().getUserMaterialNames());
            // When jig lookups find cam ids and no explicit ids were given, a cam matches either
            // by its own material field or through a jig that uses the material. Otherwise only
            // the cam's own field is checked.
            if (!ObjectUtils.isEmpty(camIds)
                    && ObjectUtils.isEmpty(pageQuery.getFilter().getIds())) {
                criteriaList.add(Criteria.where("id").in(camIds));
                criteriaList.add(Criteria.where("userMaterialName").in(pageQuery.getFilter().getUserMaterialNames()));
            } else
                criteria.and("userMaterialName").in(pageQuery.getFilter().getUserMaterialNames());
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getUserMaterialIds())) {
            List<String> camIds = orderCamJigService
                    .getCamIdsByUserMaterialIds(pageQuery.getFilter().getUserMaterialIds());
            if (!ObjectUtils.isEmpty(camIds)
                    && ObjectUtils.isEmpty(pageQuery.getFilter().getIds())) {
                criteriaList.add(Criteria.where("id").in(camIds));
                criteriaList.add(Criteria.where("userMaterialId").in(pageQuery.getFilter().getUserMaterialIds()));
            } else
                criteria.and("userMaterialId").in(pageQuery.getFilter().getUserMaterialIds());
        }
        // The batch, camName and material alternatives are ORed: matching any one is enough. Every
        // other condition is ANDed with that group.
        if (!ObjectUtils.isEmpty(criteriaList))
            criteria.orOperator(criteriaList);
        // Soft-deleted rows are hidden unless isDelete is requested explicitly.
        if (pageQuery.getFilter().getIsDelete() != null) {
            criteria.and("isDelete").is(pageQuery.getFilter().getIsDelete());
        } else {
            criteria.and("isDelete").is(Boolean.FALSE);
        }
        // ne(true) also matches documents that lack the field.
        criteria.and("completelyDelete").ne(Boolean.TRUE);
        criteria.and("ncShow").is(Boolean.FALSE);
        criteria.and("isAutoCamVirtually").is(Boolean.FALSE);
        // The default order is newest first, with gmtCreateSort breaking ties on equal gmtCreate.
        if (ObjectUtils.isEmpty(pageQuery.getSort()))
            query.with(Sort.by(Sort.Order.desc("gmtCreate"), Sort.Order.desc("gmtCreateSort")));
        else {
            List<Sort.Order> list = new ArrayList<>();
            for (SortModel sortModel : pageQuery.getSort()) {
                // Only asc=false sorts descending. A null asc sorts ascending.
                Sort.Order order = Boolean.FALSE.equals(sortModel.getAsc())
                        ? Sort.Order.desc(sortModel.getField())
                        : Sort.Order.asc(sortModel.getField());
                list.add(order);
            }
            query.with(Sort.by(list));
        }
        query.addCriteria(criteria);
        return query;
    }

    @Override
    public void afterQuery(List<OrderCamResp> list, Integer type) {
        for (OrderCamResp orderCamResp : list) {
            if (orderCamResp.getArea() != null) {
                areaExtracted(orderCamResp);
            } else
                orderCamResp.setArea("100");
            if (type == 2) {
                extractedSpecification(orderCamResp);
            }
        }
        Set<String> orderIds = list.stream().map(OrderCamResp::getId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        // Without ids there is nothing to join, so the lookups below are skipped.
        if (orderIds.isEmpty())
            return;
        List<OrderCamDetail> orderCamDetails = orderCamDetailService.getByCamIds(orderIds);
        Map<String, List<OrderCamDetail>> camDetailMap = orderCamDetails.stream()
                .collect(Collectors.groupingBy(OrderCamDetail::getCamId));
        Set<String> modelIds = orderCamDetails.stream()
                .map(OrderCamDetail::getModelId).collect(Collectors.toSet());
        List<OrderModel> modelList = mongoHelper.findByIds(modelIds, OrderModel.class);
        // Models without a tooth are dropped, because Collectors.toMap rejects null values.
        Map<String, String> modelToothMap = modelList.stream()
                .filter(e -> e.getTooth() != null).collect(Collectors
                        .toMap(OrderModel::getId, OrderModel::getTooth));
        Map<String, String> modelNameMap = modelList.stream()
                .collect(Collectors.toMap(OrderModel::getId, OrderModel::getName));
        // Jigs, equipment models and queue entries are each loaded once for the whole list, before
        // the per-row loop.
        Map<String, List<OrderCamJig>> jigMap = getJigMap(list);
        List<EquipmentModelDto> equipmentModels = equipmentService.getAllList();
        Map<String, String> equipmentModelMap = equipmentModels.stream()
                .collect(Collectors.toMap(EquipmentModelDto::getEquipmentId, EquipmentModelDto::getEquipmentModel));
        Map<String, List<CamQueue>> camQueueMap = getCamQueueMap(orderIds);
        for (OrderCamResp orderCamResp : list) {
            List<OrderCamDetail> camDetails = camDetailMap.get(orderCamResp.getId());
            Integer toothNum = getToothNum(modelToothMap, camDetails);
            orderCamResp.setToothNum(toothNum);
            if (camDetails != null) {
                List<String> modelNames = new ArrayList<>();
                camDetails.forEach(e -> {
                    // Each model name is repeated count times. A detail with count 3 adds three
                    // equal names.
                    for (int i = 0; i < e.getCount(); i++) {
                        modelNames.add(modelNameMap.get(e.getModelId()));
                    }
                });
                orderCamResp.setModelNames(modelNames);
            }
            String equipmentModel = equipmentModelMap.get(orderCamResp.getEquipmentId());
            if (!ObjectUtils.isEmpty(equipmentModel))
                orderCamResp.setEquipmentModel(equipmentModel);
            if (camQueueMap != null && !ObjectUtils.isEmpty(camQueueMap.get(orderCamResp.getId()))) {
                List<CamQueue> camQueues = camQueueMap.get(orderCamResp.getId());
                // Only the first queue entry decides the processing flag.
                orderCamResp.setIsProcessing(camQueues.getFirst().getCamQueueStatus().intValue() == CamQueueStatusEnum.IN_PROGRESS.code);
            }
            // Rows without a type keep their own values and get no jig data.
            if (orderCamResp.getType() == null)
                continue;
            if (type == 1)
                embAndColorExtracted(jigMap, orderCamResp);

        }
    }

    /**
     * The scalar values become one-element lists, so clients always get the list form.
     */
    private static void extractedSpecification(OrderCamResp orderCamResp) {
        List<String> specifications = new ArrayList<>();
        specifications.add(orderCamResp.getSpecification());
        orderCamResp.setSpecifications(specifications);
        List<String> colorNames = new ArrayList<>();
        colorNames.add(orderCamResp.getColorName());
        orderCamResp.setColorNames(colorNames);
        List<String> userMaterialNames = new ArrayList<>();
        userMaterialNames.add(orderCamResp.getUserMaterialName());
        orderCamResp.setUserMaterialNames(userMaterialNames);
        List<CamDetailMaterialDto> materials = new ArrayList<>();
        CamDetailMaterialDto camDetailMaterialDto = new CamDetailMaterialDto();
        camDetailMaterialDto.setMaterialName(orderCamResp.getMaterialName());
        camDetailMaterialDto.setBrand(orderCamResp.getBrand());
        camDetailMaterialDto.setCategory(orderCamResp.getCategory());
        materials.add(camDetailMaterialDto);
        orderCamResp.setMaterials(materials);
    }

    /**
     * A value longer than 4 chars keeps chars 2-3, without a leading zero. "0.255" gives "25",
     * "0.055" gives "5" and "0.500" gives "50". Then "1" or "1.0" becomes "100". Shorter values
     * such as "75" pass through unchanged.
     */
    private static void areaExtracted(OrderCamResp orderCamResp) {
        if (orderCamResp.getArea().length() > 4) {
            String area = orderCamResp.getArea().substring(2, 4);
            String substring = area.substring(0, 1);
            if (substring.equals("0")) {
                orderCamResp.setArea(area.substring(1, 2));
            } else
                orderCamResp.setArea(area);
        }
        if (orderCamResp.getArea().equals("1") || orderCamResp.getArea().equals("1.0"))
            orderCamResp.setArea("100");
    }

    /**
     * Round cakes and retention rings first get single-value lists from their own fields. Every
     * type except round cakes is then overwritten from its jigs, when jigs exist.
     */
    private static void embAndColorExtracted(Map<String, List<OrderCamJig>> jigMap, OrderCamResp orderCamResp) {
        if (orderCamResp.getType().intValue() == EmbryopieceEnum.ROUND_CAKES.getCode()
                || orderCamResp.getType().intValue() == EmbryopieceEnum.RETENTION_RING.getCode())
            extractedSpecification(orderCamResp);
        if (orderCamResp.getType().intValue() != EmbryopieceEnum.ROUND_CAKES.getCode()
                && jigMap != null) {
            List<OrderCamJig> orderCamJigs = jigMap.get(orderCamResp.getId());
            // A cam without jigs keeps the values it already has.
            if (orderCamJigs == null)
                return;
            List<CamDetailSpecificationDto> CamDetailSpecifications = BeanCopierUtil
                    .copyList(orderCamJigs, CamDetailSpecificationDto.class);
            List<String> specifications = orderCamJigs.stream().map(OrderCamJig::getSpecification)
                    .collect(Collectors.toList());
            orderCamResp.setSpecifications(specifications);
            // The first jig's values also become the scalar fields.
            orderCamResp.setSpecification(specifications.getFirst());
            orderCamResp.setCamDetailSpecifications(CamDetailSpecifications);
            List<String> colorNames = orderCamJigs.stream().map(OrderCamJig::getColorName)
                    .collect(Collectors.toList());
            orderCamResp.setColorNames(colorNames);
            orderCamResp.setColorName(colorNames.getFirst());
            List<String> userMaterialNames = orderCamJigs.stream().map(OrderCamJig::getUserMaterialName)
                    .collect(Collectors.toList());
            orderCamResp.setUserMaterialNames(userMaterialNames);
            orderCamResp.setUserMaterialName(userMaterialNames.getFirst());
            List<CamDetailMaterialDto> materials = getMaterials(orderCamJigs);
            orderCamResp.setMaterials(materials);
        }
    }

}
