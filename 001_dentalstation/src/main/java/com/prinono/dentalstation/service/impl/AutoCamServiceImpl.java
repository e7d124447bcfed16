/*
 * Plans and starts automatic CAM jobs for order models, choosing a milling blank (a round disc or
 * a cube) for each group of models and passing the result to the order-CAM service. Round-disc
 * models are grouped by material, colour and lab order, then split by area into groups that fit
 * one disc. Each group is attached to a leftover blank, merged into space already reserved in this
 * run, or given a newly reserved blank. Cube models get one blank each and are packed into cams by
 * collet. A per-request StartAutoCamDto collects models rejected for material or height, and these
 * plus blank shortages are written to the batch at the end.
 */
package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.prinono.dentalstation.dao.AutoCamDefaultEquipmentMapper;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.OnlineAuthDto;
import com.prinono.dentalstation.entity.dto.OrderModelDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamChooseCountDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamLockBlankDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamNoFoundModelDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamOrderModelDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamOverallModel;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamPushDto;
import com.prinono.dentalstation.entity.dto.autocam.PorcelainCubeBlankDto;
import com.prinono.dentalstation.entity.dto.autocam.PorcelainCubeCamDto;
import com.prinono.dentalstation.entity.dto.autocam.StartAutoCamDto;
import com.prinono.dentalstation.entity.dto.autocam.StartAutoCamModelDto;
import com.prinono.dentalstation.entity.dto.blank.Embryopiece;
import com.prinono.dentalstation.entity.entity.mongo.AutoCamBatch;
import com.prinono.dentalstation.entity.entity.mongo.AutoCamConfig;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.Color;
import com.prinono.dentalstation.entity.entity.mongo.MaterialClass;
import com.prinono.dentalstation.entity.entity.mongo.OrderAutoCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;
import com.prinono.dentalstation.entity.enums.AutoCamConfigEnum;
import com.prinono.dentalstation.entity.enums.AutoCamNoFoundModelTypeEnum;
import com.prinono.dentalstation.entity.enums.CamAuthMatarialEnum;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.enums.OrderAutoCamStatusEnum;
import com.prinono.dentalstation.entity.request.AddCamReq;
import com.prinono.dentalstation.entity.request.AddCamSysEmbryopieceReq;
import com.prinono.dentalstation.entity.request.CamAuthReq;
import com.prinono.dentalstation.entity.request.OrderCamDownloadReq;
import com.prinono.dentalstation.entity.request.OrderModelDownloadReq;
import com.prinono.dentalstation.entity.request.StartAutoCamByCamIdReq;
import com.prinono.dentalstation.entity.request.StartCamReq;
import com.prinono.dentalstation.entity.request.StartSemiAutoCamByCamIdReq;
import com.prinono.dentalstation.entity.request.StartVirtuallyAutoCamReq;
import com.prinono.dentalstation.entity.request.UpdateCamReq;
import com.prinono.dentalstation.entity.response.CamAuthResp;
import com.prinono.dentalstation.entity.response.StartAutoCamNewResp;
import com.prinono.dentalstation.entity.response.StartCamRes;
import com.prinono.dentalstation.entity.response.StrategyMachineShapeMaterialResp;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.repository.BlankRepository;
import com.prinono.dentalstation.repository.ColorRepository;
import com.prinono.dentalstation.repository.MaterialClassRepository;
import com.prinono.dentalstation.repository.OnlineSysEquipmentRepository;
import com.prinono.dentalstation.service.AutoCamBatchService;
import com.prinono.dentalstation.service.AutoCamConfigService;
import com.prinono.dentalstation.service.AutoCamService;
import com.prinono.dentalstation.service.BlankService;
import com.prinono.dentalstation.service.CamQueueService;
import com.prinono.dentalstation.service.EmbryopieceService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.EquipmentSiloService;
import com.prinono.dentalstation.service.OnlineAuthService;
import com.prinono.dentalstation.service.OrderAutoCamService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.StrategyService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DataUtils;
import com.prinono.dentalstation.util.DateUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * The bean keeps no per-call state in fields. Everything for one run lives in the request object
 * (its StartAutoCamDto, batch id and file model ids) and in lists passed between helpers, so
 * startAutoCamDtoInit must set that DTO before the helpers run.
 */
@Slf4j
@Service
public class AutoCamServiceImpl implements AutoCamService {


    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private AutoCamConfigService autoCamConfigService;

    @Autowired
    private UserMaterialService userMaterialService;

    @Autowired
    private OrderCamService orderCamService;

    /**
     * Together with equipmentSiloService, this supplies the cam id sets that getBlank uses to rank
     * leftover blanks: a blank whose cam sits in an equipment silo wins over one whose cam is only
     * queued.
     */
    @Autowired
    private CamQueueService camQueueService;

    @Autowired
    private OrderAutoCamService orderAutoCamService;

    @Autowired
    private EquipmentService equipmentService;

    @Autowired
    private AutoCamBatchService autoCamBatchService;

    @Autowired
    private AutoCamDefaultEquipmentMapper autoCamDefaultEquipmentMapper;

    @Autowired
    private BlankService blankService;

    /**
     * Used for blank queries and for the "-1" cam-id marker that reserves a blank for this run,
     * written by getBlankId and lockUnUseBlank.
     */
    @Autowired
    private BlankRepository blankRepository;

    @Autowired
    private EquipmentSiloService equipmentSiloService;

    @Autowired
    private MaterialClassRepository materialClassRepository;

    @Autowired
    private OnlineAuthService onlineAuthService;

    @Autowired
    private ColorRepository colorRepository;

    @Autowired
    private EmbryopieceService embryopieceService;

    @Autowired
    private OnlineSysEquipmentRepository onlineSysEquipmentRepository;

    @Autowired
    private StrategyService strategyService;

    @Override
    public AutoCamPushDto getAutoModel(List<String> modelIds) {
        // getAutoCamPushDto drops models whose material shape is bar stock or square. The flag
        // marks that something was dropped: 5 requested ids with 2 bar-stock models leave 3 ids,
        // so isModelFilter becomes TRUE. It stays unset, not FALSE, when nothing was dropped.
        AutoCamPushDto autoCamPushDto = getAutoCamPushDto(modelIds);
        autoCamPushDto.setStaffId(SecurityContext.getStaffId());
        if (modelIds.size() > autoCamPushDto.getOrderModelIds().size()) {
            autoCamPushDto.setIsModelFilter(Boolean.TRUE);
        }
        return autoCamPushDto;
    }


    /**
     * 保存批次和修改模型状态
     * @param modelIds
     */
    @Override
    public String saveAutoCamBatch(List<String> modelIds) {
        log.info("saveAutoCamBatch: {}", JSON.toJSONString(modelIds));
        // The batch is created with no order id and a count of 0 before the models are marked.
        // Status 1 is the value that getStartAutoCamNewResp resets to 0 when a cam turns out to be
        // typeset already.
        String autoCamBatchId = autoCamBatchService.saveAutoCamBatch(modelIds, null, 0);
        orderCamService.updateModelCamStatus(modelIds, 1);
        return autoCamBatchId;
    }

    @Override
    public CamAuthResp camAuth(CamAuthReq req) {
        OnlineAuthDto onlineAuth = req.getOnlineAuth();
        if (onlineAuth == null) {
            throw GlobalException.except(StateCode.NO_CAM_AUTH);
        }
        // Function keys are lowered with Locale.ROOT, and the built keys below are lowered the
        // same way, so the lookup ignores case and does not depend on the default locale.
        Map<String, Long> functionMap = onlineAuth.getFunctionMap();
        Set<String> functionKeys = functionMap.keySet();
        Set<String> functionKeysLow = new HashSet<>();
        for (String functionKey : functionKeys) {
            functionKeysLow.add(functionKey.toLowerCase(Locale.ROOT));
        }
        CamAuthResp camAuthResp = new CamAuthResp();
        List<String> newModelIds = new ArrayList<>();
        // Only models on shapes other than bar stock and square are checked, so the other models
        // never appear in any of the three result sets.
        AutoCamPushDto autoModel = getAutoCamPushDto(req.getModelIds());
        List<OrderModel> orderModels = autoModel.getOrderModels();
        // Collectors.toMap throws IllegalStateException if two models share an id and
        // NullPointerException if a model's cam style type is null.
        Map<String, String> styleTypeMap = orderModels.stream().collect(Collectors.toMap(OrderModel::getId, OrderModel::getCamStyleType));
        Set<String> materialNames = new HashSet<>();
        Set<String> styleTypes = new HashSet<>();
        List<AutoCamPushDto.model> models = autoModel.getModels();
        for (AutoCamPushDto.model model1 : models) {
            // The material key is "materialType." plus the lowered material name mapped through
            // CamAuthMatarialEnum. The restoration key is "restorationType." plus the model type.
            // Because of the continue, a model that fails the material check is reported only
            // under material names, even if its restoration type is also missing.
            String materialType = "materialType." + CamAuthMatarialEnum.getCamAuthName(model1.getMaterialType().toLowerCase(Locale.ROOT));
            String restorationType = "restorationType." + model1.getModelType();
            if (!functionKeysLow.contains(materialType.toLowerCase(Locale.ROOT))) {
                materialNames.add(model1.getMaterialType());
                continue;
            }
            if (!functionKeysLow.contains(restorationType.toLowerCase(Locale.ROOT))) {
                styleTypes.add(styleTypeMap.get(model1.getId()));
                continue;
            }
            // Only models that pass both checks are returned as authorised ids.
            newModelIds.add(model1.getId());
        }
        camAuthResp.setMaterialNames(materialNames);
        camAuthResp.setStyleTypes(styleTypes);
        camAuthResp.setModelIds(newModelIds);
        return camAuthResp;
    }

    /**
     * 虚拟开启自动loop
     * @param req
     * @return
     */
    @Override
    public List<StartAutoCamNewResp> startAutoCam(StartVirtuallyAutoCamReq req) {
        // Order matters: the config is read once, the rejection lists are initialised before any
        // helper adds to them, and the batch id is settled before it is stamped on new cams and
        // OrderAutoCam records.
        log.info("startAutoCam:{}", JSON.toJSONString(req));
        AutoCamConfig autoCamConfig = autoCamConfigService.getAutoCamConfig();
        startAutoCamDtoInit(req);
        updateAutoCamBatchId(req);
        Map<String, List<OrderModel>> modelMap = getModelMap(req);
        List<AutoCamNoFoundModelDto> autoCamNoFoundModels = new ArrayList<>();
        List<StartAutoCamModelDto> startAutoCamModels = getStartAutoCamModelDtos(modelMap, autoCamNoFoundModels, autoCamConfig);
        // When no group survives the blank pre-checks, shortages are still written to the batch,
        // but the batch count is left untouched.
        if (startAutoCamModels.isEmpty()) {
            updateNoFoundModel(req, autoCamNoFoundModels);
            return List.of();
        }
        // Groups are keyed by shape type. Only the round-cake and porcelain-cube keys are
        // processed below, so groups of any other shape type produce no cams.
        Map<Integer, List<StartAutoCamModelDto>> map = startAutoCamModels.stream().collect(Collectors.groupingBy(StartAutoCamModelDto::getShapeType));
        List<StartAutoCamNewResp> autoCams = new ArrayList<>();
        AutoCamBatch autoCamBatch = autoCamBatchService.getById(req.getAutoCamBatchId());
        // The count starts from the batch's stored count, so repeated runs on the same batch keep
        // a running total. Every started cam increments it, and the final value is written back
        // once at the end.
        AtomicInteger count = new AtomicInteger(0);
        if (autoCamBatch.getCount() != null) {
            count = new AtomicInteger(autoCamBatch.getCount());
        }
        getRoundStartAutoCamNews(req, map, autoCamConfig, autoCamNoFoundModels, autoCams, count);
        // Round discs are handled before cubes, and both append to the same autoCams and not-found
        // lists.
        getPorcelainCubeAutoCamNews(req, map, autoCamNoFoundModels, autoCams, count);
        updateNoFoundModel(req, autoCamNoFoundModels);
        autoCamBatchService.updateCount(count.intValue(), req.getAutoCamBatchId());
        return autoCams;
    }

    @Override
    public List<StartAutoCamNewResp> startAutoCamByCamId(StartAutoCamByCamIdReq req) {
        // Fills the leftover space of an existing cam. Returns null, not an empty list, in four
        // cases: the cam area is at or below the residual limit, no model shares its colour and
        // material, no model fits under the cam height, or even the first model's area exceeds the
        // room.
        OrderCam orderCam = orderCamService.getById(req.getCamId());
        BigDecimal area = new BigDecimal(orderCam.getArea());
        AutoCamConfig autoCamConfig = autoCamConfigService.getAutoCamConfig();
        // Area and residual limit are compared in the same unit: an area of 0.6 with a limit of
        // 0.1 leaves 0.5 of room for models.
        if (area.compareTo(DataUtils.getResidualLimitationsPercentage(autoCamConfig)) <= 0) {
            return null;
        }
        List<OrderModel> orderModels = orderModelService.getListByMaterialAndColor(orderCam.getColorName(), orderCam.getUserMaterialId());
        if (ObjectUtils.isEmpty(orderModels)) {//找不到数据
            return null;
        }
        UserMaterial userMaterial = userMaterialService.getById(orderCam.getUserMaterialId());
        List<OrderModelDto> orderModelDtoList = BeanCopierUtil.copyList(orderModels, OrderModelDto.class);
        for (OrderModelDto orderModel : orderModelDtoList) {
            // Each model's height is the ceiling of its CAD height times the material enlarge
            // scale, so 9.2 × 1.25 = 11.5 becomes 12.
            orderModel.setHeight(getMaxRecommendHeight(Collections.singletonList(orderModel), userMaterial));
        }
        //过滤掉大于orderCam的
        List<OrderModelDto> list = orderModelDtoList.stream().filter(e -> new BigDecimal(e.getHeight().intValue()).compareTo(orderCam.getHeight()) <= 0).collect(Collectors.toList());
        //高度低的先开
        if (ObjectUtils.isEmpty(list)) {//找不到数据
            return null;
        }
        // Shortest models come first. The loop stops at the first model that would overflow
        // instead of skipping it, so a smaller later model is not tried. With room 0.5 and
        // fractions 0.2, 0.25, 0.1, the running totals are 0.2, 0.45, 0.55, and only the first two
        // models are taken.
        list.sort(Comparator.comparing(OrderModelDto::getHeight));
        BigDecimal remainderArea = area.subtract(DataUtils.getResidualLimitationsPercentage(autoCamConfig));
        BigDecimal roundCakesArea = DataUtils.get98RoundCakesArea();
        BigDecimal needArea = new BigDecimal("0");
        List<OrderModelDto> orderModelList = new ArrayList<>();
        for (OrderModelDto model : list) {
            BigDecimal camArea = orderModelService.getCamArea(model.getOriginalArea(), model.getOriginalPerimeter(), model.getCamStyleType(), model.getUserMaterialId());
            // Each cam area is converted to a fraction of a full 98 mm disc, with 10 decimal
            // places, before it is added.
            needArea = needArea.add(camArea.divide(roundCakesArea, 10, RoundingMode.HALF_UP));
            if (needArea.compareTo(remainderArea) > 0) {
                break;
            }
            orderModelList.add(model);
        }
        if (orderModelList.isEmpty()) {
            return null;
        }
        return getStartAutoCams(req, orderModelList);
    }

    @Override
    public List<StartAutoCamNewResp> startSemiAutoCam(StartSemiAutoCamByCamIdReq req) {
        // Ensures a batch exists, creating it from the request's file model ids when absent.
        // Starts one cam per wave entry, or one cam for the whole request when the wave list is
        // empty.
        String autoCamBatchId = req.getAutoCamBatchId();
        if (req.getAutoCamBatchId() == null) {
            autoCamBatchId = saveAutoCamBatch(req.getFileModelIds());
        }
        List<StartAutoCamNewResp> list = new ArrayList<>();
        if (!ObjectUtils.isEmpty(req.getCamWaveModelList())) {
            for (StartSemiAutoCamByCamIdReq.CamModel camModel : req.getCamWaveModelList()) {
                // The same request object is rewritten for every wave entry, each with a single
                // model id. After the loop it holds the last entry's cam id, model id and wavy
                // sheet path, and each call reads the values set just before it.
                req.setCamId(camModel.getCamId());
                req.setFileModelIds(List.of(camModel.getModelId()));
                req.setWavySheetPath(camModel.getWavySheetPath());
                list.add(getStartAutoCamNewResp(req, autoCamBatchId));
            }
        } else {

            list.add(getStartAutoCamNewResp(req, autoCamBatchId));
        }

        return list;
    }

    /**
     * 虚拟开启获取最大recommendHeight
     * @param models
     * @param userMaterial
     * @return
     */
    @Override
    public BigDecimal getHeightByAll(List<OrderModel> models, UserMaterial userMaterial) {
        // Rounds the tallest scaled model height up to a stock disc height. 10 or below gives 10,
        // 11 to 22 gives the next even number (15 becomes 16, 12 stays 12), 23 to 25 gives 25, and
        // anything above 25 gives 30.
        int camHeight = 10;
        int height = getMaxRecommendHeight(models, userMaterial);
        if (height <= 22 && height > 10) {
            camHeight = height;
            if (!DataUtils.judgeEvenNumber(height)) {
                camHeight = height + 1;
            }
        } else if (height <= 25 && height > 22) {
            camHeight = 25;
        } else if (height > 25) {
            camHeight = 30;
        }
        return new BigDecimal(camHeight);
    }

    @Override
    public AddCamReq getAddCamReq(String modelId) {
        // Builds a manual add-cam request for one model on a round disc of diameter 98, using the
        // first strategy machine returned for the model's material. Throws MATERIAL_NOT_EXISTS
        // when the material is missing and MACHINE_NOT_EXISTS when no strategy matches.
        OrderModel orderModel = orderModelService.getById(modelId);
        UserMaterial userMaterial = userMaterialService.getById(orderModel.getUserMaterialId());
        if (userMaterial == null) {
            throw GlobalException.except(StateCode.MATERIAL_NOT_EXISTS);
        }
        List<StrategyMachineShapeMaterialResp> list = strategyService.getList(EmbryopieceEnum.ROUND_CAKES.getCode(), userMaterial.getMaterialName(), 0);
        if (list.isEmpty()) {
            throw GlobalException.except(StateCode.MACHINE_NOT_EXISTS);
        }
        StrategyMachineShapeMaterialResp strategyMachine = list.getFirst();
        AddCamReq addCamReq = new AddCamReq();
        addCamReq.setEnlargeScale(userMaterial.getEnlargeScale());
        addCamReq.setMaterialName(userMaterial.getMaterialName());
        addCamReq.setUserMaterialId(userMaterial.getId());
        addCamReq.setUserMaterialName(userMaterial.getUserMaterialName());
        Color color = colorRepository.getByName(orderModel.getColorName());
        addCamReq.setSpecification(
                embryopieceService.getAddCamRoundReq(
                        userMaterial,
                        new BigDecimal(98),
                        getHeightByAll(List.of(orderModel), userMaterial),
                        strategyMachine,
                        color));
        addCamReq.setFileModelIds(List.of(modelId));
        addCamReq.setIsCadCam(Boolean.FALSE);
        // The cam name is the current time formatted as yyyy-MM-dd-HHmmss, a dash, then the model
        // id.
        addCamReq.setCamName(DateUtil.stampToDate(DateUtil.nowByStamp(), "yyyy-MM-dd-HHmmss") + "-" + modelId);
        addCamReq.setAutoFindDisk(Boolean.FALSE);
        return addCamReq;
    }

    @NotNull
    private StartAutoCamNewResp getStartAutoCamNewResp(StartSemiAutoCamByCamIdReq req, String autoCamBatchId) {
        // Startup type 0 means the OrderAutoCam record is saved as new; any other value marks it
        // as not new. The comparison unboxes the value, so startupType must be set.
        Boolean isNew = req.getStartupType() == 0;
        String orderAutoCamId = orderAutoCamService.saveOrderAutoCam(req.getCamId(), null, req.getFileModelIds(), autoCamBatchId, isNew);
        StartCamReq startCamReq = BeanCopierUtil.copy(req, StartCamReq.class);
        startCamReq.setId(req.getCamId());
        startCamReq.setIsStartAutoCam(true);
        startCamReq.setOrderAutoCamId(orderAutoCamId);
        startCamReq.setUpdateCamReq(req.getUpdateCamReq());
        startCamReq.setIsStartAutoCamByModel(true);
        StartCamRes startCamRes = orderCamService.startCam(startCamReq);
        //已排版时清理本次批次和记录，并恢复模型状态
        if (startCamRes.getTypesetting()) {
            //批次垃圾数据清理
            autoCamBatchService.deleteById(autoCamBatchId);
            // The OrderAutoCam record is soft-deleted through its status rather than removed, and
            // the models go back to status 0 so a later run can pick them up.
            orderAutoCamService.lambdaUpdate()
                    .set(OrderAutoCam::getStatus, OrderAutoCamStatusEnum.DELETED.code)
                    .eq(OrderAutoCam::getId, orderAutoCamId)
                    .update();
            orderCamService.updateModelCamStatus(req.getFileModelIds(), 0);

        }
        AutoCamBatch autoCamBatch = autoCamBatchService.getById(autoCamBatchId);
        // The batch count grows by one on every call, and a missing count is treated as 0.
        int count = 0;
        if (autoCamBatch.getCount() == null) {
            count = 1;
        } else {
            count = autoCamBatch.getCount() + 1;
        }
        autoCamBatchService.updateCount(count, autoCamBatchId);
        StartAutoCamNewResp startAutoCamNewResp = new StartAutoCamNewResp();
        startAutoCamNewResp.setCamId(req.getCamId());
        startAutoCamNewResp.setAutoCamBatchId(autoCamBatchId);
        startAutoCamNewResp.setStartCamRes(startCamRes);
        return startAutoCamNewResp;
    }

    private void getRoundStartAutoCamNews(StartVirtuallyAutoCamReq req, Map<Integer, List<StartAutoCamModelDto>> map, AutoCamConfig autoCamConfig,List<AutoCamNoFoundModelDto> autoCamNoFoundModels, List<StartAutoCamNewResp> autoCams, AtomicInteger count) {
        List<StartAutoCamModelDto> startAutoCamModelRounds = map.get(EmbryopieceEnum.ROUND_CAKES.getCode());
        if (startAutoCamModelRounds == null) {
            return;
        }
        List<AutoCamLockBlankDto> autoCamLockBlanks = new ArrayList<>();
        // Tallest groups are handled first, so they get first pick of leftover blanks and of space
        // reserved earlier in this run.
        startAutoCamModelRounds.sort(Comparator.comparing(StartAutoCamModelDto::getHeight).reversed());
        StartAutoCamDto startAutoCamDto = req.getStartAutoCamDto();
        for (StartAutoCamModelDto m : startAutoCamModelRounds) {
            List<OrderModel> orderModels = m.getOrderModels();
            List<AutoCamOverallModel> overallModels = new ArrayList<>();
            // Splits the group by area. Runs that exceed the non-compact disc area become overall
            // models, started at once on fresh blanks. The remainder comes back as at most one
            // AutoCamOrderModelDto for blank matching.
            List<AutoCamOrderModelDto> autoCamOrderModels = getAutoCamOrderModels(orderModels, overallModels, autoCamConfig);
            overallModelStart(req, autoCamNoFoundModels, autoCams, count, overallModels, startAutoCamDto);
            if (ObjectUtils.isEmpty(autoCamOrderModels)) {
                continue;
            }
            String userMaterialId = orderModels.getFirst().getUserMaterialId();
            // Appends to the shared autoCamLockBlanks, so later groups of the same material and
            // colour can merge into space reserved by earlier ones.
            getAutoCamLockBlanks(autoCamOrderModels, m.getColor().getId(), userMaterialId, autoCamConfig, autoCamLockBlanks, req.getStartAutoCamDto());
        }
        if (!autoCamLockBlanks.isEmpty()) {
            for (AutoCamLockBlankDto autoCamLockBlank : autoCamLockBlanks) {
                // isCreate means no existing blank was found during planning. A blank of the
                // planned height is reserved now, and if none is left the models are recorded as
                // Blank_Lack.
                if (autoCamLockBlank.getIsCreate()) {
                    AutoCamOverallModel overallModel = BeanCopierUtil.copy(autoCamLockBlank, AutoCamOverallModel.class);
                    if (judgeMaterial(startAutoCamDto, overallModel)) {
                        continue;
                    }
                    Color color = colorRepository.getById(autoCamLockBlank.getColorId());
                    overallModel.setColorName(color.getName());
                    //判断当前高度的余料是否用完
                    String blankId = getBlankId(overallModel, color);
                    if (blankId == null) {//余料不足
                        autoCamNoFoundModels.add(getAutoCamNoFoundModelDto(overallModel.getModelIds(), AutoCamNoFoundModelTypeEnum.Blank_Lack.code, overallModel.getHeight(), overallModel.getColorName()));
                        continue;
                    }
                    startNewCam(req, autoCams, overallModel, blankId);
                    count.incrementAndGet();
                } else {
                    // A planned blank without a cam gets a new cam on that blank. A blank that
                    // already carries a cam is continued through continueAutoCam, which adds the
                    // models to that cam.
                    if (autoCamLockBlank.getCamId() == null) {
                        AutoCamOverallModel overallModel = BeanCopierUtil.copy(autoCamLockBlank, AutoCamOverallModel.class);
                        if (judgeMaterial(startAutoCamDto, overallModel)) {
                            continue;
                        }
                        overallModel.setColorName(colorRepository.getById(autoCamLockBlank.getColorId()).getName());
                        startNewCam(req, autoCams, overallModel, autoCamLockBlank.getBlankId());
                        count.incrementAndGet();
                        continue;
                    }
                    continueAutoCam(req, autoCamConfig, autoCams, autoCamLockBlank);
                    count.incrementAndGet();
                }
            }
        }
    }

    private void overallModelStart(StartVirtuallyAutoCamReq req, List<AutoCamNoFoundModelDto> autoCamNoFoundModels, List<StartAutoCamNewResp> autoCams, AtomicInteger count, List<AutoCamOverallModel> overallModels, StartAutoCamDto startAutoCamDto) {
        // Each overall model is checked for material usability and height, gets its own freshly
        // reserved blank, and starts a new cam. Failures are recorded rather than thrown, so the
        // remaining models still run.
        if (overallModels.isEmpty()) {
            return;
        }
        for (AutoCamOverallModel overallModel : overallModels) {
            if (judgeMaterial(startAutoCamDto, overallModel)) {
                continue;
            }
            Color color = colorRepository.getByName(overallModel.getColorName());
            String blankId = getBlankId(overallModel, color);
            if (blankId == null) {//余料不足
                autoCamNoFoundModels.add(getAutoCamNoFoundModelDto(overallModel.getModelIds(), AutoCamNoFoundModelTypeEnum.Blank_Lack.code, overallModel.getHeight(), overallModel.getColorName()));
                continue;
            }
            startNewCam(req, autoCams, overallModel, blankId);
            count.incrementAndGet();
        }
    }

    private List<StartAutoCamModelDto> getStartAutoCamModelDtos(Map<String, List<OrderModel>> modelMap, List<AutoCamNoFoundModelDto> autoCamNoFoundModels,  AutoCamConfig autoCamConfig) {
        List<StartAutoCamModelDto> startAutoCamModels = new ArrayList<>();
        for (Map.Entry<String, List<OrderModel>> m : modelMap.entrySet()) {
            List<OrderModel> models = m.getValue();
            // Entries are the material-colour-lab-order groups from getModelMap. The first model's
            // material and colour stand for the whole group, which holds because both are part of
            // the grouping key.
            UserMaterial userMaterial = userMaterialService.getById(models.getFirst().getUserMaterialId());
            Color color = colorRepository.getByName(models.getFirst().getColorName());
            // Porcelain-cube groups skip the disc-height pre-check, because their blanks are
            // matched per model in getPorcelainCubeAutoCamNews.
            if (userMaterial.getShapeType() == EmbryopieceEnum.PORCELAIN_CUBE.getCode()) {
                StartAutoCamModelDto autoCamModelDto = new StartAutoCamModelDto();
                autoCamModelDto.setShapeType(userMaterial.getShapeType());
                autoCamModelDto.setOrderModels(models);
                autoCamModelDto.setUserMaterial(userMaterial);
                autoCamModelDto.setColor(color);
                startAutoCamModels.add(autoCamModelDto);
                continue;
            }

            StartAutoCamModelDto autoCamModelDto = getStartAutoCamModelDto(models, autoCamNoFoundModels, userMaterial, color, autoCamConfig);
            if (autoCamModelDto == null) {
                continue;
            }
            startAutoCamModels.add(autoCamModelDto);
        }
        return startAutoCamModels;
    }

    private void getPorcelainCubeAutoCamNews(StartVirtuallyAutoCamReq req,  Map<Integer, List<StartAutoCamModelDto>> map, List<AutoCamNoFoundModelDto> autoCamNoFoundModels, List<StartAutoCamNewResp> autoCams, AtomicInteger count) {
        List<StartAutoCamModelDto> startAutoCamModelPorcelainCubes = map.get(EmbryopieceEnum.PORCELAIN_CUBE.getCode());
        if (startAutoCamModelPorcelainCubes == null) {
            return;
        }
        List<PorcelainCubeBlankDto> porcelainCubeBlanks = new ArrayList<>();
        // noBlankIds grows as blanks are picked and every later query excludes it, so one cube
        // blank is not handed to two models in this run.
        List<String> noBlankIds = new ArrayList<>();
        List<String> noFoundIds = new ArrayList<>();
        for (StartAutoCamModelDto startAutoCamModel : startAutoCamModelPorcelainCubes) {
            List<OrderModel> orderModels = startAutoCamModel.getOrderModels();
            for (OrderModel orderModel : orderModels) {
                // The blank size query uses length and width passed through
                // calcSafeLengthAndWidth, and the raw CAD height.
                BigDecimal[] lw = DataUtils.calcSafeLengthAndWidth(orderModel.getCadModelLength(), orderModel.getCadModelWidth());
                List<Blank> blanks = blankRepository.getBlanks(
                        lw[0], lw[1],
                        orderModel.getCadModelHeight(),
                        startAutoCamModel.getUserMaterial().getId(), startAutoCamModel.getColor().getId(), noBlankIds);

                if (blanks.isEmpty()) {
                    noFoundIds.add(orderModel.getId());
                    continue;
                }
                PorcelainCubeBlankDto porcelainCubeBlankDto = BeanCopierUtil.copy(blanks.getFirst(), PorcelainCubeBlankDto.class);
                porcelainCubeBlankDto.setModelId(orderModel.getId());
                porcelainCubeBlankDto.setUserMaterial(startAutoCamModel.getUserMaterial());
                porcelainCubeBlankDto.setColor(startAutoCamModel.getColor());
                porcelainCubeBlanks.add(porcelainCubeBlankDto);
                noBlankIds.add(porcelainCubeBlankDto.getId());
            }
        }
        // All cube models without a blank are reported together in one Blank_Lack entry with no
        // height or colour.
        if (!noFoundIds.isEmpty()) {
            autoCamNoFoundModels.add(getAutoCamNoFoundModelDto(noFoundIds, AutoCamNoFoundModelTypeEnum.Blank_Lack.code, null, null));
        }
        if (porcelainCubeBlanks.isEmpty()) {
            return;
        }
        // Blanks are grouped by strategy machine, jig and silo, so a cam never mixes blanks from
        // different machines, jigs or silos.
        Map<String, List<PorcelainCubeBlankDto>> mapPorcelainCube = porcelainCubeBlanks.stream().collect(Collectors.groupingBy(e -> e.getStrategyMachineId() + "_" + e.getJigId() + "_" + e.getSilo()));
        for (Map.Entry<String, List<PorcelainCubeBlankDto>> m : mapPorcelainCube.entrySet()) {
            List<PorcelainCubeBlankDto> porcelainCubeBlankList = m.getValue();
            List<PorcelainCubeCamDto> porcelainCubeCams = new ArrayList<>();
            extractedPorcelainCube(porcelainCubeBlankList, porcelainCubeCams);
            // Each model received at most one blank above, so model ids are unique keys in this
            // map.
            Map<String, PorcelainCubeBlankDto> porcelainCubeBlankDtoMap = porcelainCubeBlankList.stream().collect(Collectors.toMap(PorcelainCubeBlankDto::getModelId, t -> t));
            for (PorcelainCubeCamDto porcelainCubeCam : porcelainCubeCams) {
                startNewPorcelainCubeCam(req, porcelainCubeCam, porcelainCubeBlankDtoMap, autoCams);
                count.incrementAndGet();
            }
        }
    }

    private static void extractedPorcelainCube(List<PorcelainCubeBlankDto> porcelainCubeBlankList, List<PorcelainCubeCamDto> porcelainCubeCams) {
        // First-fit packing by collet: each blank joins the first cam that does not yet use its
        // collet, otherwise it opens a new cam. Collets 1, 2, 1 in that order give cam A with
        // collets 1 and 2, and cam B with collet 1.
        for (PorcelainCubeBlankDto porcelainCubeBlankDto : porcelainCubeBlankList) {
            if (porcelainCubeCams.isEmpty()) {
                addPorcelainCubeCam(porcelainCubeBlankDto, porcelainCubeCams);
                continue;
            }
            //判断是否能加入到已有的Cam
            int added = 0;
            added = addToExistingCam(porcelainCubeCams, porcelainCubeBlankDto, added);
            //如果不能加入到已有Cam中，则创建新的PorcelainCubeCamDto并加入到列表中
            if (added == 0) {
                addPorcelainCubeCam(porcelainCubeBlankDto, porcelainCubeCams);
            }
        }
    }

    private static int addToExistingCam(List<PorcelainCubeCamDto> squareCams, PorcelainCubeBlankDto porcelainCubeBlankDto, int added) {
        // Returns 1 when the blank joined some cam and the passed-in value otherwise. It changes
        // the chosen cam's collet and model lists in place.
        for (PorcelainCubeCamDto squareCam : squareCams) {
            if (!squareCam.getColletIds().contains(porcelainCubeBlankDto.getColletId())) {
                squareCam.getColletIds().add(porcelainCubeBlankDto.getColletId());
                squareCam.getModelIds().add(porcelainCubeBlankDto.getModelId());
                added = 1;
                break;
            }
        }
        return added;
    }

    private StartAutoCamModelDto getStartAutoCamModelDto(List<OrderModel> models, List<AutoCamNoFoundModelDto> autoCamNoFoundModels, UserMaterial userMaterial, Color color, AutoCamConfig autoCamConfig) {
        // Keeps only models whose scaled height fits under the tallest matching blank. With a
        // tallest blank of 20 and enlarge scale 1.2, CAD height 16 scales to 19.2 and is kept,
        // while 17 scales to 20.4 and is reported as Blank_Lack. Returns null when no blank
        // matches or every model is too tall.
        List<Blank> blanks = blankRepository.getBlanks(userMaterial.getId(),
                color.getId(),
                DataUtils.getResidualLimitationsPercentage(autoCamConfig),
                new BigDecimal("98"));

        if (blanks.isEmpty()) {
            Set<String> modelIds = models.stream().map(OrderModel::getId).collect(Collectors.toSet());
            autoCamNoFoundModels.add(getAutoCamNoFoundModelDto(new ArrayList<>(modelIds), AutoCamNoFoundModelTypeEnum.Blank_Lack.code, getHeightByAll(models, userMaterial), color.getName()));
            return null;
        }
        List<BigDecimal> list = blanks.stream().map(Blank::getHeight).toList();
        if (!list.isEmpty()) {
            BigDecimal maxHeight = list.stream().max(BigDecimal::compareTo).get();
            List<OrderModel> modelsNew  = new ArrayList<>();
            List<OrderModel> modelsNoFound  = new ArrayList<>();
            BigDecimal enlargeScale = new BigDecimal(userMaterial.getEnlargeScale());
            for (OrderModel model : models) {
                BigDecimal multiply = model.getCadModelHeight().multiply(enlargeScale);
                // compareTo(...) < 1 means less than or equal, so a model exactly as tall as the
                // blank is kept.
                if (multiply.compareTo(maxHeight) < 1) {
                    modelsNew .add(model);
                    continue;
                }
                modelsNoFound.add(model);
            }
            if (!modelsNoFound.isEmpty()) {
                Set<String> modelIds = modelsNoFound.stream().map(OrderModel::getId).collect(Collectors.toSet());
                autoCamNoFoundModels.add(getAutoCamNoFoundModelDto(new ArrayList<>(modelIds), AutoCamNoFoundModelTypeEnum.Blank_Lack.code, getHeightByAll(modelsNoFound, userMaterial), color.getName()));
            }
            if (!modelsNew .isEmpty()) {
                StartAutoCamModelDto autoCamModelDto = new StartAutoCamModelDto();
                autoCamModelDto.setShapeType(EmbryopieceEnum.ROUND_CAKES.getCode());
                autoCamModelDto.setOrderModels(modelsNew );
                // The group height is the ceiling of the tallest kept model's scaled height;
                // getRoundStartAutoCamNews sorts groups by it.
                autoCamModelDto.setHeight(getMaxRecommendHeight(modelsNew , userMaterial));
                autoCamModelDto.setUserMaterial(userMaterial);
                autoCamModelDto.setColor(color);
                return autoCamModelDto;
            }
        }
        return null;
    }

    private List<String> getModelIds(List<OrderModel> orderModels) {
        List<String> modelIds = new ArrayList<>();
        // Keeps models whose material shape type is neither bar stock nor square, in input order.
        // Shape types come from a single batched material lookup.
        Set<String> userMaterialIds = orderModels.stream().map(OrderModel::getUserMaterialId).collect(Collectors.toSet());
        List<UserMaterial> userMaterials = userMaterialService.getByIds(userMaterialIds);
        Map<String, Integer> shapeTypeMap = userMaterials.stream().collect(Collectors.toMap(UserMaterial::getId, UserMaterial::getShapeType));
        for (OrderModel orderModel : orderModels) {
            if (shapeTypeMap.get(orderModel.getUserMaterialId()) != EmbryopieceEnum.BAR_STOCK.getCode() &&
                    shapeTypeMap.get(orderModel.getUserMaterialId()) != EmbryopieceEnum.SQUARE.getCode()) {
                modelIds.add(orderModel.getId());
            }
        }
        return modelIds;
    }

    /**
     * 构建新建cam的开启参数
     */
    private StartCamReq createNewCam(StartVirtuallyAutoCamReq req, String camId) {
        // Startup type 0 marks a new cam, and isStartAutoCamByModel is TRUE only when the request
        // has no order id. The auto-CAM config is read again here, so each start sees the current
        // auto-milling setting.
        StartCamReq startCamReq = BeanCopierUtil.copy(req, StartCamReq.class);
        startCamReq.setId(camId);
        startCamReq.setStartupType(0);
        startCamReq.setIsStartAutoCam(Boolean.TRUE);
        startCamReq.setRegistrList(req.getRegistrList());
        startCamReq.setIsStartAutoCamByModel(req.getOrderId() == null ? Boolean.TRUE : Boolean.FALSE);
        AutoCamConfig autoCamConfig = autoCamConfigService.getAutoCamConfig();
        if (autoCamConfig.getAutoMilling() == AutoCamConfigEnum.AUTO_MILLING.getStatus()) {//开启自动补铣
            startCamReq.setIsUseOldModel(Boolean.TRUE);//使用上次模型
        }
        return startCamReq;
    }

    private AddCamSysEmbryopieceReq getAddCamVirtuallyEmbryopieceReq(String colorName, String materialName, BigDecimal height, String blankId) {
        // A fixed round-disc template is parsed and then overwritten field by field below. Its
        // remaining fields keep the template values.
        SysEmbryopiece sysEmbryopiece = JSON.parseObject("{\"specification\":\"D98mm-H30mm\",\"type\":1,\"provideCompanyName\":\"samplevendor\",\"height\":\"30.00\",\"diam\":\"98.000000\",\"sysMaterialName\":\"Zirconia\",\"configJson\":\"{\\\"diameter\\\":{\\\"key\\\":\\\"diameter\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":98},\\\"enlargeScale\\\":{\\\"key\\\":\\\"enlargeScale\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":1.30},\\\"hasSteps\\\":{\\\"key\\\":\\\"hasSteps\\\",\\\"unit\\\":\\\"Boolean\\\",\\\"value\\\":true},\\\"thick\\\":30,\\\"thickness\\\":{\\\"key\\\":\\\"thickness\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":30}}\",\"colorName\":\"A1\",\"colorschemeJson\":\"{\\\"items\\\":[{\\\"colorName\\\":\\\"1A223\\\",\\\"colorRgb\\\":\\\"223, 220, 202\\\",\\\"isGradualChange\\\":true,\\\"weight\\\":66},{\\\"colorName\\\":\\\"1A216\\\",\\\"colorRgb\\\":\\\"216, 213, 198\\\",\\\"isGradualChange\\\":true,\\\"weight\\\":34},{\\\"colorName\\\":\\\"1A209\\\",\\\"colorRgb\\\":\\\"209, 207, 195\\\",\\\"isGradualChange\\\":true,\\\"weight\\\":0}],\\\"name\\\":\\\"A1\\\"}\"}", SysEmbryopiece.class);
        Color color = colorRepository.getByName(colorName);
        sysEmbryopiece.setColorName(color.getName());
        // The colour scheme is the colour's rgb value, or a fixed single-white scheme when that
        // value is null.
        sysEmbryopiece.setColorschemeJson(color.getRgb() == null ? "{\"items\":[{\"colorName\":\"none\",\"colorRgb\":\"255, 255, 255\",\"isGradualChange\":false,\"weight\":0}],\"name\":\"W\"}" : color.getRgb());
        sysEmbryopiece.setHeight(height);
        Embryopiece.RoundCake roundCake = JSON.parseObject(sysEmbryopiece.getConfigJson(), Embryopiece.RoundCake.class);
        Blank blank = blankRepository.getById(blankId);
        // The disc config takes the blank's enlarge scale, is adjusted for that blank by the
        // embryopiece service, and gets the requested height as thickness. It is then serialised
        // back and summarised as the specification.
        roundCake.getEnlargeScale().setValue(blank.getEnlargeScale());
        embryopieceService.roundCakeIsNotEnlargeScaleByBlank(blank, roundCake);
        roundCake.getThickness().setValue(height);
        sysEmbryopiece.setConfigJson(JSON.toJSONString(roundCake));
        sysEmbryopiece.setSpecification(roundCake.toSummary());
        // The batch label joins the material name, height, colour name and a yyyyMMddHHmmss
        // timestamp with dashes.
        sysEmbryopiece.setBatch(materialName + "-" + height + "-" + color.getName() + "-" +
                DateUtil.stampToDate(DateUtil.nowByStamp(), "yyyyMMddHHmmss"));
        return BeanCopierUtil.copy(sysEmbryopiece, AddCamSysEmbryopieceReq.class);
    }

    private BigDecimal getHeight(List<OrderModel> models, List<String> modelIds) {
        // Picks a stock height from the material's height list and sets recommendHeight on every
        // model as a side effect. Models scaled above the list's maximum are added to modelIds,
        // the caller's specification-mismatch list, and null is returned if every model is too
        // tall. Example: list [10, 14, 20], scale 1.2, CAD heights 10 and 18 give 12 and 21.6; the
        // second model is recorded, and the first yields 14.
        UserMaterial userMaterial = userMaterialService.getById(models.getFirst().getUserMaterialId());
        BigDecimal enlargeScale = new BigDecimal(userMaterial.getEnlargeScale());
        if (ObjectUtils.isEmpty(userMaterial.getHeightList())) {
            return getHeightByAll(models, userMaterial);
        }

        Integer maxMaterialHeight = userMaterial.getHeightList().stream().max(Comparator.comparing(
                x -> x)).orElse(null);
        BigDecimal bigDecimal = new BigDecimal(maxMaterialHeight == null ? 0 : maxMaterialHeight);
        for (OrderModel model : models) {
            model.setRecommendHeight(model.getCadModelHeight().multiply(enlargeScale));
        }
        List<String> improperModelIds = models.stream().filter(e -> e.getRecommendHeight().compareTo(bigDecimal) > 0).map(OrderModel::getId).collect(Collectors.toList());
        //未超过最大高度
        if (ObjectUtils.isEmpty(improperModelIds)) {
            return getSuitableHeight(models, userMaterial);
        }
        //超过的记录id为不合适模型
        if (!ObjectUtils.isEmpty(improperModelIds)) {
            modelIds.addAll(improperModelIds);
        }
        //都超过最大高度
        if (!ObjectUtils.isEmpty(improperModelIds) && improperModelIds.size() == models.size()) {
            return null;
        }
        //大于当前高度的模型移除
        List<OrderModel> modelList = models.stream().filter(e -> e.getRecommendHeight().compareTo(bigDecimal) <= 0).collect(Collectors.toList());
        return getSuitableHeight(modelList, userMaterial);
    }

    @Nullable
    private static BigDecimal getSuitableHeight(List<OrderModel> models, UserMaterial userMaterial) {
        // The suitable height is looked up for the ceiling of the tallest scaled model height.
        int height = getMaxRecommendHeight(models, userMaterial);
        return getSuitableHeight(userMaterial, height);
    }

    @Nullable
    private static BigDecimal getSuitableHeight(UserMaterial userMaterial, int height) {
        // Sorts the material's own height list in place, then returns the smallest entry that is
        // at least the height. List [14, 10, 20] with height 12 returns 14; height 21 returns
        // null.
        userMaterial.getHeightList().sort(Integer::compareTo);
        for (Integer integer : userMaterial.getHeightList()) {
            if (integer >= height) {
                return new BigDecimal(integer);
            }
        }
        return null;
    }

    private static int getMaxRecommendHeight(List<OrderModel> models, UserMaterial userMaterial) {
        List<BigDecimal> cadModelHeights = models.stream().map(OrderModel::getCadModelHeight).toList();
        // The list must be non-empty, because get() on the max of an empty stream throws. The
        // result rounds up, so 11.01 becomes 12.
        BigDecimal bigDecimal = cadModelHeights.stream().max(BigDecimal::compareTo).get().multiply(new BigDecimal(userMaterial.getEnlargeScale()));
        return bigDecimal.setScale(0, RoundingMode.UP).intValue();
    }

    //获取AutoCamPushDto
    private AutoCamPushDto getAutoCamPushDto(List<String> modelIds) {
        // Models are fetched, filtered by shape, then fetched again by the kept ids, so the
        // returned models and ids both reflect the filtered set.
        List<OrderModel> models = orderModelService.getByIds(modelIds);
        List<String> orderModelIds = getModelIds(models);
        models = orderModelService.getByIds(orderModelIds);
        List<AutoCamPushDto.model> modelList = new ArrayList<>();
        for (OrderModel model : models) {
            AutoCamPushDto.model autoModel = new AutoCamPushDto.model();
            autoModel.setId(model.getId());
            autoModel.setMaterialType(model.getMaterialName());
            autoModel.setModelType(model.getCamStyleType());
            modelList.add(autoModel);
        }

        /**
         * 校验camArea是否为空
         */
        List<String> needAreaModelIds = models.stream().filter(e -> e.getCamArea() == null).map(OrderModel::getId).collect(Collectors.toList());
        AutoCamPushDto autoCamPushDto = new AutoCamPushDto();
        autoCamPushDto.setOrderModels(models);
        autoCamPushDto.setModels(modelList);
        autoCamPushDto.setOrderModelIds(orderModelIds);
        autoCamPushDto.setNeedAreaModelIds(needAreaModelIds);
        return autoCamPushDto;
    }

    //判断是否有丢弃模型
    private boolean judgeMaterial(StartAutoCamDto startAutoCamDto, AutoCamOverallModel overallModel) {
        // Returns true when the group must be skipped, after adding its ids to the matching
        // rejection list. An unusable material class is checked first, then a deleted user
        // material. A material without a height list passes unchanged. Otherwise the group height
        // is raised to the smallest listed height that is at least the current one.
        UserMaterial userMaterial = userMaterialService.getById(overallModel.getUserMaterialId());
        MaterialClass materialClass = materialClassRepository.getById(userMaterial.getMaterialClassId());

        if (!materialClass.getUsable()) {
            startAutoCamDto.getMaterialClassUsableModelIds().addAll(overallModel.getModelIds());
            return true;
        }
        if (userMaterial.getIsDelete()) {
            startAutoCamDto.getUserMaterialDeleteModelIds().addAll(overallModel.getModelIds());
            return true;
        }
        if (ObjectUtils.isEmpty(userMaterial.getHeightList())) {
            return false;
        }
        BigDecimal suitableHeight = getSuitableHeight(userMaterial, overallModel.getHeight().intValue());
        if (suitableHeight != null) {
            overallModel.setHeight(suitableHeight);
            return false;
        }

        //高度在材质高度列表中没有匹配
        if (!userMaterial.getHeightList().contains(overallModel.getHeight().intValue())) {
            startAutoCamDto.getUserMaterialSpecificationModelIds().addAll(overallModel.getModelIds());
            return true;
        }
        return false;
    }

    //更新本次loop不成功的模型
    private void updateNoFoundModel(StartVirtuallyAutoCamReq req, List<AutoCamNoFoundModelDto> autoCamNoFoundModelBlanks) {
        StartAutoCamDto startAutoCamDto = req.getStartAutoCamDto();
        List<AutoCamNoFoundModelDto> autoCamNoFoundModels = new ArrayList<>();
        List<String> improperModelIds = new ArrayList<>();
        if (!autoCamNoFoundModelBlanks.isEmpty()) {
            // Blank-shortage entries are kept as they are, and their ids also go into the flat
            // list of unmatched ids.
            autoCamNoFoundModelBlanks.forEach(e -> improperModelIds.addAll(e.getNoFoundModelIds()));
            autoCamNoFoundModels.addAll(autoCamNoFoundModelBlanks);
        }


        //材质和高度不匹配
        if (!startAutoCamDto.getUserMaterialSpecificationModelIds().isEmpty()) {
            improperModelIds.addAll(startAutoCamDto.getUserMaterialSpecificationModelIds());
            autoCamNoFoundModels.add(getAutoCamNoFoundModelDto(startAutoCamDto.getUserMaterialSpecificationModelIds(), AutoCamNoFoundModelTypeEnum.UserMaterial_Specification.code, null, null));
        }
        //材质已删除
        if (!startAutoCamDto.getUserMaterialDeleteModelIds().isEmpty()) {
            // Deleted-material ids are folded into the unusable-class list, so both kinds are
            // reported under MaterialClass_usable.
            startAutoCamDto.getMaterialClassUsableModelIds().addAll(startAutoCamDto.getUserMaterialDeleteModelIds());
        }
        //材质没有启用
        if (!startAutoCamDto.getMaterialClassUsableModelIds().isEmpty()) {
            improperModelIds.addAll(startAutoCamDto.getMaterialClassUsableModelIds());
            autoCamNoFoundModels.add(getAutoCamNoFoundModelDto(startAutoCamDto.getMaterialClassUsableModelIds(), AutoCamNoFoundModelTypeEnum.MaterialClass_usable.code, null, null));
        }

        // Nothing is written when there is nothing to report, so earlier batch data stays
        // untouched.
        if (!improperModelIds.isEmpty()) {
            autoCamBatchService.updateNoFoundModelIds(req.getAutoCamBatchId(), improperModelIds);
        }
        if (!autoCamNoFoundModels.isEmpty()) {
            autoCamBatchService.updateAutoCamNoFoundModels(req.getAutoCamBatchId(), autoCamNoFoundModels);
        }
    }

    private static AutoCamNoFoundModelDto getAutoCamNoFoundModelDto(List<String> noFoundModelIds, Integer type, BigDecimal height, String colorName) {
        // Height and colour may be null, as they are for cube shortages and material rejections.
        AutoCamNoFoundModelDto autoCamNoFoundModelDto = new AutoCamNoFoundModelDto();
        autoCamNoFoundModelDto.setNoFoundModelIds(noFoundModelIds);
        autoCamNoFoundModelDto.setType(type);
        autoCamNoFoundModelDto.setHeight(height);
        autoCamNoFoundModelDto.setColorName(colorName);
        return autoCamNoFoundModelDto;
    }

    private void startAutoCamDtoInit(StartVirtuallyAutoCamReq req) {
        // Only these three lists are set. Helpers add to them directly and updateNoFoundModel
        // reads them, so this must run before any of those helpers.
        StartAutoCamDto autoCamDto = new StartAutoCamDto();
        autoCamDto.setUserMaterialSpecificationModelIds(new ArrayList<>());
        autoCamDto.setUserMaterialDeleteModelIds(new ArrayList<>());
        autoCamDto.setMaterialClassUsableModelIds(new ArrayList<>());
        req.setStartAutoCamDto(autoCamDto);

    }

    private void continueAutoCam(StartVirtuallyAutoCamReq req, AutoCamConfig autoCamConfig, List<StartAutoCamNewResp> autoCams, AutoCamLockBlankDto autoCamLockBlank) {
        StartAutoCamNewResp startAutoCamNewResp = new StartAutoCamNewResp();
        // Adds models to an existing cam. Records an OrderAutoCam with isNew FALSE and marks the
        // cam as a non-virtual auto cam with a fresh modified time. Downloads its temporary files
        // into the request's workspace, then starts it with startup type 1, a type-1 update
        // request listing the models, and lock start.
        String id = orderAutoCamService.saveOrderAutoCam(autoCamLockBlank.getCamId(), autoCamLockBlank.getOrderId(), autoCamLockBlank.getModelIds(), req.getAutoCamBatchId(), Boolean.FALSE);
        OrderCam startOrderCam = new OrderCam();
        startOrderCam.setId(autoCamLockBlank.getCamId());
        startOrderCam.setIsAutoCamVirtually(Boolean.FALSE);
        startOrderCam.setIsAutoCam(Boolean.TRUE);
        startOrderCam.setGmtModified(DateUtil.nowByStamp());
        startOrderCam.setOrderId(autoCamLockBlank.getOrderId());
        orderCamService.updateById(startOrderCam);
        OrderCamDownloadReq orderCamDownloadReq = new OrderCamDownloadReq();
        orderCamDownloadReq.setOrderId(startOrderCam.getId());
        orderCamDownloadReq.setWorkspace(req.getWorkspace());
        // The download must come before startCam, because its zip target becomes the start
        // request's local path.
        LocalFileDto localFileDto = orderCamService.camTempDownloadFile(orderCamDownloadReq);
        startAutoCamNewResp.setCamTempDown(localFileDto);
        UpdateCamReq updateCamReq = new UpdateCamReq();
        updateCamReq.setFileModelIds(autoCamLockBlank.getModelIds());
        updateCamReq.setType(1);
        updateCamReq.setCamOrderId(autoCamLockBlank.getCamId());
        StartCamReq startCamReq = BeanCopierUtil.copy(req, StartCamReq.class);
        startCamReq.setOrderAutoCamId(id);
        startCamReq.setFileModelIds(autoCamLockBlank.getModelIds());
        startCamReq.setLocalPath(localFileDto.getZipTarget());
        startCamReq.setId(startOrderCam.getId());
        startCamReq.setStartupType(1);
        startCamReq.setIsStartAutoCam(Boolean.TRUE);
        startCamReq.setUpdateCamReq(updateCamReq);
        startCamReq.setIsLockStart(Boolean.TRUE);
        startCamReq.setIsStartAutoCamByModel(req.getOrderId() == null ? Boolean.TRUE : Boolean.FALSE);
        if (autoCamConfig.getAutoMilling() == AutoCamConfigEnum.AUTO_MILLING.getStatus()) {//开启自动补铣
            startCamReq.setIsUseOldModel(Boolean.TRUE);//使用上次模型
        }
        startAutoCamNewResp.setStartCamRes(orderCamService.startCam(startCamReq));
        startAutoCamNewResp.setCamId(startOrderCam.getId());
        autoCams.add(startAutoCamNewResp);
    }

    private String getBlankId(AutoCamOverallModel overallModel, Color color) {
        // Reserves one blank with the group's height, material and colour by setting its cam id to
        // "-1", and returns null when the query finds none. The key string joins height, material
        // id and colour id.
        String key = overallModel.getHeight() + overallModel.getUserMaterialId() + color.getId();
        // The interned key gives one lock object per key, so lookup and marking for the same key
        // are not interleaved between threads in this process.
        synchronized (key.intern()) {
            List<Blank> blanks = blankRepository.getBlanks(overallModel.getHeight(), overallModel.getUserMaterialId(),
                    color.getId(), new BigDecimal("98"));
            String blankId = null;
            if (!blanks.isEmpty()) {
                blankId = blanks.getFirst().getId();
                blankRepository.updateCamId(blankId, "-1");
            }
            return blankId;
        }
    }

    private void startNewPorcelainCubeCam(StartVirtuallyAutoCamReq req, PorcelainCubeCamDto porcelainCubeCam, Map<String, PorcelainCubeBlankDto> porcelainCubeBlankDtoMap, List<StartAutoCamNewResp> autoCams) {

        // A cube cam is created first and then started with its model ids.
        String camId = addPorcelainCubeCam(req, porcelainCubeCam, porcelainCubeBlankDtoMap);
        startCam(req, porcelainCubeCam.getModelIds(), autoCams, camId);

    }

    private String addPorcelainCubeCam(StartVirtuallyAutoCamReq req, PorcelainCubeCamDto porcelainCubeCam, Map<String, PorcelainCubeBlankDto> porcelainCubeBlankDtoMap) {
        AddCamReq addCamReq = new AddCamReq();
        List<AddCamSysEmbryopieceReq> specifications = new ArrayList<>();
        // One specification is built per model from that model's blank; the material fields come
        // from the first model's entry.
        for (String modelId : porcelainCubeCam.getModelIds()) {
            PorcelainCubeBlankDto porcelainCubeBlankDto = porcelainCubeBlankDtoMap.get(modelId);
            AddCamSysEmbryopieceReq addCamSysEmbryopieceReq = blankService.getAddCamSysEmbryopieceReq(porcelainCubeBlankDto, porcelainCubeBlankDto.getUserMaterial());
            specifications.add(addCamSysEmbryopieceReq);
        }
        addCamReq.setSpecifications(specifications);
        addCamReq.setSilo(porcelainCubeCam.getSilo());
        addCamReq.setFileModelIds(porcelainCubeCam.getModelIds());
        addCamReq.setDummy(Boolean.TRUE);
        addCamReq.setIsCadCam(Boolean.FALSE);
        addCamReq.setIsAutoCamVirtually(Boolean.FALSE);
        addCamReq.setIsAutoCam(Boolean.TRUE);

        PorcelainCubeBlankDto porcelainCubeBlankDto = porcelainCubeBlankDtoMap.get(porcelainCubeCam.getModelIds().getFirst());
        UserMaterial userMaterial = porcelainCubeBlankDto.getUserMaterial();
        addCamReq.setMaterialName(userMaterial.getMaterialName());
        addCamReq.setUserMaterialId(userMaterial.getId());
        addCamReq.setUserMaterialName(userMaterial.getUserMaterialName());
        addCamReq.setEnlargeScale(userMaterial.getEnlargeScale());
        addCamReq.setAutoCamBatchId(req.getAutoCamBatchId());
        return orderCamService.addCam(addCamReq);
    }

    private static void addPorcelainCubeCam(PorcelainCubeBlankDto porcelainCubeBlankDto, List<PorcelainCubeCamDto> porcelainCubeCams) {
        // A new cam is seeded from one blank's silo, jig, batch and machine, with mutable lists so
        // addToExistingCam can append to them.
        PorcelainCubeCamDto porcelainCubeCamDto = new PorcelainCubeCamDto();
        porcelainCubeCamDto.setSilo(porcelainCubeBlankDto.getSilo());
        porcelainCubeCamDto.setJigId(porcelainCubeBlankDto.getJigId());
        porcelainCubeCamDto.setBatch(porcelainCubeBlankDto.getBatch());
        porcelainCubeCamDto.setStrategyMachineId(porcelainCubeBlankDto.getStrategyMachineId());
        List<String> modelIds = new ArrayList<>();
        modelIds.add(porcelainCubeBlankDto.getModelId());
        porcelainCubeCamDto.setModelIds(modelIds);
        List<Integer> colletIds = new ArrayList<>();
        colletIds.add(porcelainCubeBlankDto.getColletId());
        porcelainCubeCamDto.setColletIds(colletIds);
        porcelainCubeCams.add(porcelainCubeCamDto);
    }

    private void startNewCam(StartVirtuallyAutoCamReq req, List<StartAutoCamNewResp> autoCams, AutoCamOverallModel overallModel, String blankId) {
        // Creates a dummy auto cam on the given blank, then starts it.
        AddCamReq addCamReq = getAddCamReq(overallModel, req, blankId);
        String camId = orderCamService.addCam(addCamReq);
        startCam(req, overallModel.getModelIds(), autoCams, camId);
    }

    private void startCam(StartVirtuallyAutoCamReq req, List<String> modelIds, List<StartAutoCamNewResp> autoCams, String camId) {
        // The cam is read back to get its order id and batch id for the OrderAutoCam record. The
        // shared request's orderAutoCamId and fileModelIds are overwritten for each cam before
        // createNewCam copies it, so each start sees its own values.
        OrderCam orderCam = orderCamService.getById(camId);
        String id = orderAutoCamService.saveOrderAutoCam(camId, orderCam.getOrderId(), modelIds, orderCam.getAutoCamBatchId(), Boolean.TRUE);
        req.setOrderAutoCamId(id);
        req.setFileModelIds(modelIds);
        StartAutoCamNewResp startAutoCamNewResp = new StartAutoCamNewResp();
        StartCamReq startCamReq = createNewCam(req, camId);
        startCamReq.setIsLockStart(Boolean.TRUE);
        startAutoCamNewResp.setStartCamRes(orderCamService.startCam(startCamReq));
        startAutoCamNewResp.setCamId(orderCam.getId());
        autoCams.add(startAutoCamNewResp);
    }

    //获取addCamReq
    private AddCamReq getAddCamReq(AutoCamOverallModel autoCamOverallModel, StartVirtuallyAutoCamReq req, String blankId) {
        // Builds a dummy, non-CAD, non-virtual auto cam tied to the batch, order and blank. Its
        // disc specification is built for the group's colour, height and blank, plus the
        // material's brand and category.
        AddCamReq addCamReq = new AddCamReq();
        UserMaterial userMaterial = userMaterialService.getById(autoCamOverallModel.getUserMaterialId());
        addCamReq.setAutoCamBatchId(req.getAutoCamBatchId());
        addCamReq.setFileModelIds(autoCamOverallModel.getModelIds());
        addCamReq.setMaterialName(userMaterial.getMaterialName());
        addCamReq.setUserMaterialId(userMaterial.getId());
        addCamReq.setUserMaterialName(userMaterial.getUserMaterialName());
        addCamReq.setEnlargeScale(userMaterial.getEnlargeScale());
        addCamReq.setDummy(Boolean.TRUE);
        addCamReq.setIsCadCam(Boolean.FALSE);
        addCamReq.setIsAutoCamVirtually(Boolean.FALSE);
        addCamReq.setIsAutoCam(Boolean.TRUE);
        addCamReq.setOrderId(autoCamOverallModel.getOrderId());
        addCamReq.setBlankId(blankId);
        AddCamSysEmbryopieceReq addCamVirtuallyReq = getAddCamVirtuallyEmbryopieceReq(autoCamOverallModel.getColorName(), userMaterial.getMaterialName(), autoCamOverallModel.getHeight(), blankId);
        addCamVirtuallyReq.setBrand(userMaterial.getBrand());
        addCamVirtuallyReq.setCategory(userMaterial.getCategory());
        addCamReq.setSpecification(addCamVirtuallyReq);
        return addCamReq;
    }

    //为修复模型分配锁定余料
    private void getAutoCamLockBlanks(List<AutoCamOrderModelDto> autoCamOrderModels,
                                      Long colorId,
                                      String userMaterialId,
                                      AutoCamConfig autoCamConfig,
                                      List<AutoCamLockBlankDto> autoCamLockBlanks,
                                      StartAutoCamDto startAutoCamDto) {
        // Tries these in order until one succeeds: a blank with enough area at this height; a
        // taller stock height if MISFIT_HEIGHT is on; space left in a blank already reserved this
        // run; dropping models from the front until the rest fit; fitting each dropped model
        // alone; and, if MISFIT_CREATE is on, planning a new blank for the leftovers. The list
        // holds at most one group, so each return ends the plan.
        for (AutoCamOrderModelDto autoCamOrderModel : autoCamOrderModels) {
            // The area requested is the group's disc fraction plus the residual limit, so the
            // chosen blank keeps at least that margin; cams in noCamIds are excluded.
            List<Blank> blanks = blankService.getByArea(autoCamOrderModel.getNeedArea().add(DataUtils.getResidualLimitationsPercentage(autoCamConfig)), autoCamOrderModel.getHeight(), userMaterialId, colorId, startAutoCamDto.getNoCamIds());
            if (!blanks.isEmpty()) {//能查到余料
                setLockBlanks(colorId, userMaterialId, autoCamLockBlanks, autoCamOrderModel, blanks, autoCamConfig);
                return;
            }

            // The taller-height search ignores the shortage at the exact height and reserves a
            // blank from the next stock height that has one.
            if (autoCamConfig.getMisfits().contains(AutoCamConfigEnum.MISFIT_HEIGHT.getStatus())) {//开启其它高度匹配
                List<Blank> blanksHeight = getBlanksHeight(autoCamOrderModel, userMaterialId, colorId, startAutoCamDto.getNoCamIds(), autoCamConfig);
                if (blanksHeight != null) {//忽略余料不足，使用其它高度余料
                    setLockBlanks(colorId, userMaterialId, autoCamLockBlanks, autoCamOrderModel, blanksHeight, autoCamConfig);
                    return;
                }
            }

            //判断已锁定余料是否够用
            if (!ObjectUtils.isEmpty(autoCamLockBlanks) && useLockBlank(colorId, userMaterialId, autoCamLockBlanks, autoCamOrderModel, autoCamConfig)) {
                return;
            }
            //逐个移出模型，直到剩余模型能找到余料
            List<OrderModel> orderModels = new ArrayList<>();
            List<OrderModel> orderModelList = autoCamOrderModel.getOrderModelList();
            if (!orderModelList.isEmpty()) {
                // Models are removed from the group's own list through the iterator, so the group
                // object is changed. With models A, B and C, A is removed and B and C are tried
                // together; if they fit, only A is left to place alone.
                for (Iterator<OrderModel> iterator = orderModelList.iterator(); iterator.hasNext();) {
                    orderModels.add(iterator.next());
                    iterator.remove();
                    // When the list empties, every model has been moved out, and each one is tried
                    // on its own next.
                    if (orderModelList.isEmpty() || lessSearching(colorId, userMaterialId, autoCamLockBlanks, autoCamOrderModel, orderModelList, startAutoCamDto.getNoCamIds(), autoCamConfig)) {
                        break;
                    }
                }
            }
            if (orderModels.isEmpty()) {
                return;
            }
            List<OrderModel> orderModelLasts = new ArrayList<>();
            // Dropped models that fit alone, in reserved space or a searched blank, are placed;
            // the rest become leftovers.
            for (OrderModel orderModel : orderModels) {
                if (lessSearching(colorId, userMaterialId, autoCamLockBlanks, autoCamOrderModel, Collections.singletonList(orderModel), startAutoCamDto.getNoCamIds(), autoCamConfig)) {
                    continue;
                }
                orderModelLasts.add(orderModel);
            }
            if (orderModelLasts.isEmpty()) {
                return;
            }
            if (autoCamConfig.getMisfits().contains(AutoCamConfigEnum.MISFIT_CREATE.getStatus())) {//开启新建
                List<String> modelIds =  orderModelLasts.stream().map(OrderModel::getId).collect(Collectors.toList());
                UserMaterial userMaterial = userMaterialService.getById(userMaterialId);
                MaterialClass materialClass = materialClassRepository.getById(userMaterial.getMaterialClassId());

                // These are the same usability checks as judgeMaterial. Rejected leftovers are
                // only recorded here, and no cam is planned for them.
                if (!materialClass.getUsable()) {
                    startAutoCamDto.getMaterialClassUsableModelIds().addAll(modelIds);
                    return;
                }
                if (userMaterial.getIsDelete()) {
                    startAutoCamDto.getUserMaterialDeleteModelIds().addAll(modelIds);
                    return;
                }
                // getHeight also appends too-tall models to the specification-mismatch list. Null
                // means none of the leftovers fits any stock height.
                BigDecimal height = getHeight(orderModelLasts, startAutoCamDto.getUserMaterialSpecificationModelIds());
                if (height == null) {
                    return;
                }
                BigDecimal needArea = new BigDecimal("0");
                for (OrderModel orderModel : orderModelLasts) {
                    // The leftover area sums each model's stored cam area, then converts it to a
                    // fraction of a 98 mm disc.
                    needArea = needArea.add(orderModel.getCamArea());
                }
                BigDecimal area = needArea.divide(DataUtils.get98RoundCakesArea(), 10, RoundingMode.HALF_UP);
                AutoCamOrderModelDto autoCamOrderModelNew = BeanCopierUtil.copy(autoCamOrderModel, AutoCamOrderModelDto.class);
                autoCamOrderModelNew.setHeight(height);
                autoCamOrderModelNew.setNeedArea(area);
                autoCamOrderModelNew.setModelIds(modelIds);
                autoCamOrderModelNew.setOrderModelList(orderModelLasts);
                // A lock entry with no blank has isCreate true and assumes a whole disc of area 1,
                // so its remaining area is 1 minus the need.
                AutoCamLockBlankDto autoCamLockBlankDto = getLockBlankDto(colorId, userMaterialId, autoCamOrderModelNew, null);
                autoCamLockBlanks.add(autoCamLockBlankDto);
                return;
            }

        }
    }

    //设置锁定余料
    private void setLockBlanks(Long colorId, String userMaterialId, List<AutoCamLockBlankDto> autoCamLockBlanks, AutoCamOrderModelDto autoCamOrderModel, List<Blank> blanks, AutoCamConfig autoCamConfig) {
            // Checks first for a candidate whose cam sits in a silo or queue. When there is none
            // and space reserved earlier in this run can take the group, the group is merged there
            // and nothing new is locked.
            Blank blank = getBlank(blanks);
            if (blank == null
                    && useLockBlank(colorId, userMaterialId, autoCamLockBlanks, autoCamOrderModel, autoCamConfig)) {
                return;
            }
            // The blank is then chosen again from the full list. A blank without a cam is
            // remembered and scanning continues, and blanks marked "-1" are skipped. The first
            // blank with a cam for which updateCamStatus returns true is taken at once and wins
            // over any camless blank seen before.
            blank = null;
            for (Blank blankPending : blanks) {
                if (blankPending.getCamId() == null) {
                    blank = blankPending;
                    continue;
                }
                if (blankPending.getCamId().equals("-1")) {
                    continue;
                }
                Boolean aBoolean = orderCamService.updateCamStatus(blankPending.getCamId());
                if (aBoolean) {
                    blank = blankPending;
                    break;
                }
            }
            // The colour id comes from the chosen blank when there is one. With no blank, the lock
            // entry becomes a new-blank plan.
            colorId = blank == null ? colorId : blank.getColorId();
            AutoCamLockBlankDto autoCamLockBlankDto = getLockBlankDto(colorId, userMaterialId, autoCamOrderModel, blank);
            autoCamLockBlanks.add(autoCamLockBlankDto);
            // Only a camless blank is marked "-1", under the same kind of key lock as getBlankId;
            // a blank that already carries a cam keeps its cam id.
            lockUnUseBlank(colorId, autoCamLockBlankDto, blank);
    }

    private void lockUnUseBlank(Long colorId, AutoCamLockBlankDto autoCamLockBlankDto, Blank blank) {
        String key = autoCamLockBlankDto.getHeight() + autoCamLockBlankDto.getUserMaterialId() + colorId;
        synchronized (key.intern()) {
            if (blank != null &&  blank.getCamId() == null) {
                blankRepository.updateCamId(blank.getId(), "-1");
            }
        }
    }
    //获取优先级最高的余料
    private Blank getBlank(List<Blank> blanks) {
        // Blanks whose cam is in an equipment silo are preferred; the queue is consulted only when
        // no silo match exists.
        Set<String> siloCamIds = equipmentSiloService.getCamIds();
        Blank siloBlank = getBlank(blanks, siloCamIds);
        if (siloBlank != null) {
            return siloBlank;
        }
        Set<String> queueCamIds = camQueueService.getCamIds();
        return getBlank(blanks, queueCamIds);
    }

    private Blank getBlank(List<Blank> blanks,  Set<String> camIds) {
        // An empty id set means there are no priority blanks.
        if (camIds.isEmpty()) {
            return null;
        }
        List<Blank> blankList = blanks.stream().filter(e -> camIds.contains(e.getCamId())).toList();
        if (blankList.isEmpty()) {
            return null;
        }
        // Among the matching blanks, the one with the smallest area is chosen.
        return blankList.stream().sorted(Comparator.comparing(Blank::getArea)).toList().getFirst();
    }

    private boolean lessSearching(Long colorId, String userMaterialId, List<AutoCamLockBlankDto> autoCamLockBlanks, AutoCamOrderModelDto autoCamOrderModel, List<OrderModel> orderModelList, Set<String> noCamIds, AutoCamConfig autoCamConfig) {
        // Recomputes the stock height and disc fraction for just the given models and tries to
        // place them, first in space reserved this run, then in a searched blank. Returns true
        // when placed. The copied group keeps the original's order id and lab order number.
        UserMaterial userMaterial = userMaterialService.getById(userMaterialId);
        BigDecimal height = getHeightByAll(orderModelList, userMaterial);
        BigDecimal needArea = new BigDecimal("0");
        for (OrderModel orderModel : orderModelList) {
            needArea = needArea.add(orderModel.getCamArea());
        }
        BigDecimal area = needArea.divide(DataUtils.get98RoundCakesArea(), 10, RoundingMode.HALF_UP);
        List<String> modelIds = orderModelList.stream().map(OrderModel::getId).collect(Collectors.toList());
        AutoCamOrderModelDto autoCamOrderModelNew = BeanCopierUtil.copy(autoCamOrderModel, AutoCamOrderModelDto.class);
        autoCamOrderModelNew.setHeight(height);
        autoCamOrderModelNew.setNeedArea(area);
        autoCamOrderModelNew.setModelIds(modelIds);
        autoCamOrderModelNew.setOrderModelList(orderModelList);
        if (!ObjectUtils.isEmpty(autoCamLockBlanks) && useLockBlank(colorId, userMaterialId, autoCamLockBlanks, autoCamOrderModelNew, autoCamConfig)) {
            return true;
        }
        List<Blank> blankList = blankService.getByArea(autoCamOrderModelNew.getNeedArea().add(DataUtils.getResidualLimitationsPercentage(autoCamConfig)), autoCamOrderModelNew.getHeight(), userMaterialId, colorId, noCamIds);
        if (!ObjectUtils.isEmpty(blankList)) {
            setLockBlanks(colorId, userMaterialId, autoCamLockBlanks, autoCamOrderModelNew, blankList, autoCamConfig);
            return true;
        }
        return false;
    }

    //使用锁定余料
    private static boolean useLockBlank(Long colorId, String userMaterialId, List<AutoCamLockBlankDto> autoCamLockBlanks, AutoCamOrderModelDto autoCamOrderModel, AutoCamConfig autoCamConfig) {
        //找到可用的锁定余料
        List<AutoCamLockBlankDto> lockBlanks = autoCamLockBlanks.stream().filter(e ->
                e.getHeight().compareTo(autoCamOrderModel.getHeight()) >= 0
                        && Objects.equals(e.getColorId(), colorId)
                        && Objects.equals(e.getUserMaterialId(), userMaterialId)
                        && e.getArea().subtract(autoCamOrderModel.getNeedArea()).compareTo(DataUtils.getResidualLimitationsPercentage(autoCamConfig)) > 0).sorted(Comparator.comparing(AutoCamLockBlankDto::getArea)).collect(Collectors.toList());
        // A candidate needs height at least the group's, the same colour and material, and
        // remaining area minus need strictly above the residual limit; the smallest area is used.
        // Area 0.5, need 0.3 and limit 0.1 give 0.2 > 0.1, so the group is merged and the area
        // drops to 0.2.
        if (ObjectUtils.isEmpty(lockBlanks)) {
            return false;
        }
        AutoCamLockBlankDto autoCamLockBlankDto = lockBlanks.getFirst();
        List<String> modelIds = autoCamLockBlankDto.getModelIds();
        // Appends to the lock entry's model id list in place. That list can be the same object as
        // a group's modelIds, set in getLockBlankDto.
        modelIds.addAll(autoCamOrderModel.getModelIds());
        autoCamLockBlankDto.setModelIds(modelIds);
        autoCamLockBlankDto.setArea(autoCamLockBlankDto.getArea().subtract(autoCamOrderModel.getNeedArea()));
        return true;
    }

    private static AutoCamLockBlankDto getLockBlankDto(Long colorId, String userMaterialId, AutoCamOrderModelDto autoCamOrderModel, Blank blank) {
        // The remaining area is the blank's area minus the need, or 1 minus the need when there is
        // no blank (need 0.35 leaves 0.65). Height comes from the blank when present, otherwise
        // from the group. isCreate is true exactly when blank is null.
        AutoCamLockBlankDto autoCamLockBlankDto = new AutoCamLockBlankDto();
        autoCamLockBlankDto.setCamId(blank != null ? blank.getCamId() : null);
        autoCamLockBlankDto.setBlankId(blank != null ? blank.getId() : null);
        BigDecimal allRoundArea = new BigDecimal("1");
        autoCamLockBlankDto.setArea(blank != null ? blank.getArea().subtract(autoCamOrderModel.getNeedArea()) : allRoundArea.subtract(autoCamOrderModel.getNeedArea()));
        autoCamLockBlankDto.setModelIds(autoCamOrderModel.getModelIds());
        autoCamLockBlankDto.setUserMaterialId(userMaterialId);
        autoCamLockBlankDto.setColorId(colorId);
        autoCamLockBlankDto.setHeight(blank != null ? blank.getHeight() : autoCamOrderModel.getHeight());
        autoCamLockBlankDto.setIsCreate(blank == null);
        autoCamLockBlankDto.setOrderId(autoCamOrderModel.getOrderId());
        return autoCamLockBlankDto;
    }

    //忽略高度，寻找其它高度
    private List<Blank> getBlanksHeight(AutoCamOrderModelDto autoCamOrderModel, String userMaterialId, Long colorId, Set<String> noCamIds, AutoCamConfig autoCamConfig) {
        UserMaterial userMaterial = userMaterialService.getById(userMaterialId);
        // The stock height ladder is tried in ascending order; the material name BicolorPMMA,
        // compared ignoring case, adds 35.
        Integer[] heights = {10, 12, 14, 16, 18, 20, 22, 25, 30};
        if (userMaterial.getMaterialName().equalsIgnoreCase("BicolorPMMA")) {
            heights = new Integer[]{10, 12, 14, 16, 18, 20, 22, 25, 30, 35};
        }
        for (Integer integer : heights) {
            BigDecimal bigDecimal = new BigDecimal(integer);
            // The two checks together admit only heights strictly above the group's height, and
            // the first height with a qualifying blank wins. A group height of 14 tries 16, then
            // 18, and so on; null is returned when none qualifies.
            if (bigDecimal.compareTo(autoCamOrderModel.getHeight()) >= 0) {
                if (bigDecimal.compareTo(autoCamOrderModel.getHeight()) > 0) {
                    List<Blank> blanks = blankService.getByArea(autoCamOrderModel.getNeedArea().add(DataUtils.getResidualLimitationsPercentage(autoCamConfig)), bigDecimal, userMaterialId, colorId, noCamIds);
                    if (!blanks.isEmpty()) {
                        return blanks;
                    }
                }
            }
        }
        return null;
    }

    //获取同一批次material color计算最大高度
    private List<AutoCamOrderModelDto> getAutoCamOrderModels(List<OrderModel> models, List<AutoCamOverallModel> overallModels, AutoCamConfig autoCamConfig) {
        UserMaterial userMaterial = userMaterialService.getById(models.getFirst().getUserMaterialId());
        BigDecimal nonCompactRoundCakesArea = DataUtils.getNonCompactRoundCakesArea(autoCamConfig);
        List<AutoCamOrderModelDto> autoCamOrderModels = new ArrayList<>();
        // Sorts the caller's list in place by recommendHeight, tallest first; a null
        // recommendHeight makes the comparator throw.
        models.sort(Comparator.comparing(OrderModel::getRecommendHeight).reversed());
        List<OrderModel> orderModelList = new ArrayList<>();
        BigDecimal needArea = new BigDecimal("0");
        for (OrderModel model : models) {
            BigDecimal camArea = orderModelService.getCamArea(model.getOriginalArea(), model.getOriginalPerimeter(), model.getCamStyleType(), model.getUserMaterialId());
            needArea = needArea.add(camArea);
            // When the running area passes the non-compact disc area, the models collected so far
            // become one overall model, and a new run starts with the current model. With limit
            // 100 and areas 60, 50, 30: 60 plus 50 gives 110, so the first model is split off; the
            // run restarts at 50, reaches 80, and the last two models form the returned group.
            if (needArea.compareTo(nonCompactRoundCakesArea) > 0 && !orderModelList.isEmpty()) {//大于非紧凑，单独开启loop
                overallModels.add(getAutoCamOverallModel(orderModelList, userMaterial));
                needArea = new BigDecimal("0");//初始面积
                needArea = needArea.add(model.getCamArea());
                orderModelList = new ArrayList<>();
            }
            orderModelList.add(model);
        }
        if (ObjectUtils.isEmpty(orderModelList)) {
            return autoCamOrderModels;
        }
        BigDecimal height = getHeightByAll(orderModelList, userMaterial);
        BigDecimal roundCakesArea = DataUtils.get98RoundCakesArea();
        // Only the last run is returned, as one group whose area is a fraction of a 98 mm disc, so
        // the sort below handles at most one element.
        BigDecimal area = needArea.divide(roundCakesArea, 10, RoundingMode.HALF_UP);
        List<String> modelIds = orderModelList.stream().map(OrderModel::getId).collect(Collectors.toList());
        AutoCamOrderModelDto autoCamOrderModelDto = new AutoCamOrderModelDto();
        // The lab order number comes from the first sorted model; the order id comes from the
        // first model of the run.
        autoCamOrderModelDto.setLabOrderNum(models.getFirst().getLabOrderNum());
        autoCamOrderModelDto.setModelIds(modelIds);
        autoCamOrderModelDto.setOrderModelList(orderModelList);
        autoCamOrderModelDto.setNeedArea(area);
        autoCamOrderModelDto.setHeight(height);
        autoCamOrderModelDto.setOrderId(orderModelList.getFirst().getOrderId());
        autoCamOrderModels.add(autoCamOrderModelDto);
        return autoCamOrderModels.stream().sorted(Comparator.comparing(AutoCamOrderModelDto::getHeight).reversed()).collect(Collectors.toList());
    }


    //获取超过非紧凑面积集合
    private AutoCamOverallModel getAutoCamOverallModel(List<OrderModel> orderModelList, UserMaterial userMaterial) {
        // An overall model takes colour, material and order id from its first model, and its
        // height from getHeightByAll.
        AutoCamOverallModel autoCamOverallModel = new AutoCamOverallModel();
        List<String> modelIds = orderModelList.stream().map(OrderModel::getId).collect(Collectors.toList());
        BigDecimal height = getHeightByAll(orderModelList, userMaterial);
        autoCamOverallModel.setModelIds(modelIds);
        autoCamOverallModel.setHeight(height);
        autoCamOverallModel.setColorName(orderModelList.getFirst().getColorName());
        autoCamOverallModel.setUserMaterialId(orderModelList.getFirst().getUserMaterialId());
        autoCamOverallModel.setOrderId(orderModelList.getFirst().getOrderId());
        return autoCamOverallModel;
    }

    private Map<String, List<OrderModel>> getModelMap(StartVirtuallyAutoCamReq req) {
        // With an order id, all requested models are kept; without one, bar-stock and square
        // models are dropped. The group key joins material id, colour name and lab order number
        // with dashes.
        List<OrderModel> orderModels = orderModelService.getByIds(req.getFileModelIds());
        if (req.getOrderId() == null) {
            List<String> modelIds = getModelIds(orderModels);
            orderModels = orderModelService.getByIds(modelIds);
        }
        return orderModels.stream().collect(Collectors.groupingBy(e -> e.getUserMaterialId() + "-" + e.getColorName() + "-" + e.getLabOrderNum()));
    }

    private void updateAutoCamBatchId(StartVirtuallyAutoCamReq req) {
        String autoCamBatchId = req.getAutoCamBatchId();
        // With an order id, a new batch is always created and replaces whatever id the request
        // carried; without one, the request's id is kept.
        if (req.getOrderId() != null) {
            autoCamBatchId = autoCamBatchService.saveAutoCamBatch(req.getFileModelIds(), req.getOrderId(), 0);
            req.setAutoCamBatchId(autoCamBatchId);
        }
    }


    private List<StartAutoCamNewResp> getStartAutoCams(StartAutoCamByCamIdReq req, List<OrderModelDto> orderModelList) {
        // A fresh batch and fresh rejection lists are made for the copied request. A lock entry
        // pointing at the existing cam sends the models through continueAutoCam. Every response
        // then gets the model download for these ids and the batch id.
        List<String> fileModelIds = orderModelList.stream().map(OrderModel::getId).collect(Collectors.toList());
        AutoCamConfig autoCamConfig = autoCamConfigService.getAutoCamConfig();
        StartVirtuallyAutoCamReq startVirtuallyAutoCamReq = BeanCopierUtil.copy(req, StartVirtuallyAutoCamReq.class);
        startAutoCamDtoInit(startVirtuallyAutoCamReq);
        startVirtuallyAutoCamReq.setFileModelIds(fileModelIds);
        String autoCamBatchId = autoCamBatchService.saveAutoCamBatch(fileModelIds, null, 0);
        startVirtuallyAutoCamReq.setAutoCamBatchId(autoCamBatchId);
        AutoCamLockBlankDto autoCamLockBlank = new AutoCamLockBlankDto();
        autoCamLockBlank.setCamId(req.getCamId());
        autoCamLockBlank.setModelIds(fileModelIds);
        autoCamLockBlank.setOrderId(startVirtuallyAutoCamReq.getOrderId());
        List<StartAutoCamNewResp> autoCams = new ArrayList<>();
        continueAutoCam(startVirtuallyAutoCamReq, autoCamConfig, autoCams, autoCamLockBlank);
        OrderModelDownloadReq cadModelDownloadReq = new OrderModelDownloadReq();
        cadModelDownloadReq.setFileModelIds(fileModelIds);
        cadModelDownloadReq.setWorkspace(req.getWorkspace());
        autoCams.forEach(e -> {
            e.setModelDown(orderModelService.camModelDownloadFile(cadModelDownloadReq));
            e.setAutoCamBatchId(autoCamBatchId);
        });
        return autoCams;
    }

    //获取最小片量设备料仓
    private AutoCamChooseCountDto getMin(StartVirtuallyAutoCamReq req, List<String> equipmentIds) {
        // Picks an equipment silo for the next placement and increments its count, restricted to
        // equipmentIds when given. Silos with count 0 are preferred: among equipment owning such
        // silos, the one with the smallest total wins, and its lowest-numbered zero silo is taken.
        // Otherwise the least-loaded equipment's least-used silo is taken.
        List<AutoCamChooseCountDto> autoCamChooseCounts = req.getStartAutoCamDto().getAutoCamChooseCounts();
        if (!ObjectUtils.isEmpty(equipmentIds)) {
            autoCamChooseCounts = req.getStartAutoCamDto().getAutoCamChooseCounts().stream().filter(e -> equipmentIds.contains(e.getEquipmentId())).toList();
        }
        Map<String, Integer> equipmentCountMap = new HashMap<>();
        Map<String, List<AutoCamChooseCountDto>> map = autoCamChooseCounts.stream().collect(Collectors.groupingBy(AutoCamChooseCountDto::getEquipmentId));
        for (Map.Entry<String, List<AutoCamChooseCountDto>> m : map.entrySet()) {
            int count = 0;
            for (AutoCamChooseCountDto autoCamChooseCountDto : m.getValue()) {
                // Sums the silo counts per equipment into equipmentCountMap, which getEquipmentId
                // reads.
                count = count + autoCamChooseCountDto.getCount();
            }
            equipmentCountMap.put(m.getKey(), count);
        }

        Map<Integer, List<AutoCamChooseCountDto>> countMap = autoCamChooseCounts.stream().collect(Collectors.groupingBy(AutoCamChooseCountDto::getCount));
        List<AutoCamChooseCountDto> camChooseCounts = countMap.get(0);
        if (camChooseCounts != null) {
            Map<String, List<AutoCamChooseCountDto>> equipmentCountsMap = camChooseCounts.stream().collect(Collectors.groupingBy(AutoCamChooseCountDto::getEquipmentId));
            String equipmentId = getEquipmentId(equipmentCountMap, equipmentCountsMap);
            List<AutoCamChooseCountDto> collect = equipmentCountsMap.get(equipmentId).stream().sorted(Comparator.comparing(AutoCamChooseCountDto::getSilo)).toList();
            setAutoCamChooseCounts(req, collect.getFirst());
            return collect.getFirst();
        }

        String equipmentId = getEquipmentId(equipmentCountMap, map);
        List<AutoCamChooseCountDto> camChooseCountDtos = map.get(equipmentId);
        int minCountSilo = getMinCountSilo(camChooseCountDtos);
        Map<Integer, AutoCamChooseCountDto> camChooseCountDtoMap = camChooseCountDtos.stream().collect(Collectors.toMap(AutoCamChooseCountDto::getSilo, t -> t));
        setAutoCamChooseCounts(req, camChooseCountDtoMap.get(minCountSilo));
        return camChooseCountDtoMap.get(minCountSilo);
    }

    private static int getMinCountSilo(List<AutoCamChooseCountDto> camChooseCountDtos) {
        // The strict < keeps the first silo on ties; silo 1 is returned when the list is empty.
        int minCount = Integer.MAX_VALUE;
        int minCountSilo = 1;
        for (AutoCamChooseCountDto camChooseCountDto : camChooseCountDtos) {
            int count = camChooseCountDto.getCount();
            if (count < minCount) {
                minCount = count;
                minCountSilo = camChooseCountDto.getSilo();
            }
        }
        return minCountSilo;
    }

    private static String getEquipmentId(Map<String, Integer> equipmentCountMap, Map<String, List<AutoCamChooseCountDto>> map) {
        // Picks the equipment with the smallest total, stopping early at a total of 0, and returns
        // "0" when the map is empty. Every key must have a total in equipmentCountMap.
        int minCount = Integer.MAX_VALUE;
        String equipmentId = "0";
        for (Map.Entry<String, List<AutoCamChooseCountDto>> m : map.entrySet()) {
            Integer count = equipmentCountMap.get(m.getKey());
            if (count < minCount) {
                minCount = count;
                equipmentId = m.getKey();
            }
            if (count == 0) {
                equipmentId = m.getKey();
                break;
            }
        }
        return equipmentId;
    }

    private void setAutoCamChooseCounts(StartVirtuallyAutoCamReq req, AutoCamChooseCountDto camChooseCount) {
        // Increments only the first entry with the same equipment id and silo.
        for (AutoCamChooseCountDto autoCamChooseCount : req.getStartAutoCamDto().getAutoCamChooseCounts()) {
            if (camChooseCount.getEquipmentId().equals(autoCamChooseCount.getEquipmentId())
                    && Objects.equals(camChooseCount.getSilo(), autoCamChooseCount.getSilo())) {
                autoCamChooseCount.setCount(autoCamChooseCount.getCount() + 1);
                break;
            }
        }
    }
}
