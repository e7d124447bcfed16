package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.dto.ExeStartDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.prinono.dentalstation.entity.dto.StartCamParamDto;
import com.prinono.dentalstation.entity.dto.autocam.FunctionControlDto;
import com.prinono.dentalstation.entity.dto.strategy.StartCamStrategyMachineDto;
import com.prinono.dentalstation.entity.entity.mongo.AutoCamConfig;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.OrderAutoCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamDetail;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;
import com.prinono.dentalstation.entity.enums.AutoCamConfigEnum;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.entity.enums.ToothEnum;
import com.prinono.dentalstation.entity.request.OrderCamDownloadReq;
import com.prinono.dentalstation.entity.request.StartCamReq;
import com.prinono.dentalstation.entity.response.CamTempDownloadRes;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.repository.BlankRepository;
import com.prinono.dentalstation.service.AutoCamConfigService;
import com.prinono.dentalstation.service.EmbryopieceService;
import com.prinono.dentalstation.service.LocalFileService;
import com.prinono.dentalstation.service.OrderAutoCamService;
import com.prinono.dentalstation.service.OrderCamDetailService;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.StrategyService;
import com.prinono.dentalstation.service.StyleUnitService;
import com.prinono.dentalstation.service.WavySheetService;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.PathUtil;
import com.prinono.dentalstation.util.RegistryUtil;
import com.prinono.dentalstation.util.TransLanguageUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * Cam order service implementation.
 */
@Service
public class OrderCamServiceImpl extends ServiceImpl<OrderCam> implements OrderCamService {
    @Autowired
    private OrderCamJigService orderCamJigService;

    @Autowired
    private OrderCamDetailService orderCamDetailService;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private EmbryopieceService embryopieceService;

    @Autowired
    private LocalFileService localFileService;

    @Autowired
    private StyleUnitService styleUnitService;

    @Autowired
    private OrderAutoCamService orderAutoCamService;

    @Autowired
    private AutoCamConfigService autoCamConfigService;

    @Autowired
    private BlankRepository blankRepository;

    @Autowired
    private StrategyService strategyService;

    @Autowired
    private WavySheetService wavySheetService;

    /**
     * 获取开始CAM参数
     */
    @Override
    public StartCamParamDto getStartCamParams(OrderCam orderCam, StartCamReq startCamReq, String language) {
        StartCamParamDto startCamParams = new StartCamParamDto();
        //获取自动CAM信息
        autoCamInfo(orderCam, startCamReq, startCamParams);
        // The client downloads the CAM task. Both the NC callback and the close callback report
        // back as CAM upload.
        startCamParams.setTaskType(TaskTypeEnum.CAM_DOWNLOAD.getCode());
        startCamParams.setNcCallBackType(TaskTypeEnum.CAM_UPLOAD.getCode());
        startCamParams.setCloseCallBackType(TaskTypeEnum.CAM_UPLOAD.getCode());
        // A missing staff id fails here with NullPointerException. A non-numeric one fails with
        // NumberFormatException.
        startCamParams.setStaffId(Integer.valueOf(Objects.requireNonNull(startCamReq.getStaffId())));
        startCamParams.setStartupType(startCamReq.getStartupType());
        // The request id must be numeric.
        startCamParams.setOrderId(Integer.parseInt(startCamReq.getId()));
        startCamParams.setOrderName(orderCam.getCamName());
        startCamParams.setLanguage(TransLanguageUtil.languageTrans(language));
        startCamParams.setSilo(orderCam.getSilo());
        startCamParams.setStrategy(PathUtil.camStrategy(startCamReq.getWorkspace()));

        // 获取毛坯信息
        blankInfo(orderCam, startCamParams);

        startCamParams.setStrategyPavilionInfo(strategyService.getStartCamStrategyDto(startCamReq.getWorkspace(), orderCam.getId()));
        // Must stay after the pavilion info is set, since the machine id is read back from it.
        startCamParams.setStrategyMachines(this.getStrategyMachines(startCamReq, startCamParams.getStrategyPavilionInfo().getLocalServerMachineId()));

        // Scale defaults to 1.0 and is replaced only when the cam order has its own value.
        startCamParams.setEnlargeScale(new BigDecimal("1.0"));
        if (orderCam.getEnlargeScale() != null) {
            startCamParams.setEnlargeScale(new BigDecimal(orderCam.getEnlargeScale()));
        }
        //本地路径
        if (startCamReq.getStartupType() == 1) {
            // Only for startup type 1, the last character of the local path is dropped, e.g.
            // "D:/cache/" becomes "D:/cache". The path must be non-empty, or substring(0, -1)
            // throws StringIndexOutOfBoundsException.
            startCamParams.setLocalCachePath(startCamReq.getLocalPath().substring(0, startCamReq.getLocalPath().length() - 1));
        }
        if (startCamReq.getIp() != null) {
            // Port 10600 and a trailing slash are appended to the bare IP.
            startCamParams.setRequestAddress(startCamReq.getIp() + ":10600/");
        }

        if (startCamReq.getRequestWebAddress() != null) {
            startCamParams.setRequestWebAddress(startCamReq.getRequestWebAddress());
        }

        startCamParams.setWorkSpace(PathUtil.camOrderWork(startCamReq.getWorkspace(), orderCam.getId()));

        List<StartCamParamDto.model> modelInfoList = getModelInfoList(startCamReq, orderCam);
        startCamParams.setModelInfoList(modelInfoList);

        startCamParams.setFunctionControl(new FunctionControlDto());

        // A wavy sheet is added only for startup type 0. It uses the first requested model id, so
        // fileModelIds must be non-empty.
        if (orderCam.getWavySheetId() != null && startCamReq.getStartupType() == 0) {
            startCamParams.setWavySheetPath(wavySheetService.getWavySheetPath(orderCam.getWavySheetId(), startCamReq.getFileModelIds().getFirst(),startCamReq.getWavySheetPath()));
        }

        return startCamParams;
    }

    /**
     * Creates an already-saved cam order for a 98 mm round blank. The name and batch are the
     * current time as yyyyMMddHHmmss, so two orders made in the same second share both. For
     * example, height 20 gives specification "D98mm-H20mm".
     */
    @Override
    public OrderCam saveDentureCadCam(UserMaterial material, String equipmentId, Integer height) {
        OrderCam orderCam = new OrderCam();
        orderCam.setNcShow(true);
        orderCam.setGmtCreate(DateUtil.nowByStamp());
        // Modified time starts equal to the creation time.
        orderCam.setGmtModified(orderCam.getGmtCreate());
        orderCam.setCamStatus(2);
        orderCam.setSilo(1);
        orderCam.setIsDelete(false);
        orderCam.setIsExhausted(true);
        orderCam.setDummy(false);
        orderCam.setEquipmentId(equipmentId);
        orderCam.setCamName(DateUtil.stampToDate(DateUtil.nowByStamp(), "yyyyMMddHHmmss"));
        orderCam.setBatch(orderCam.getCamName());
        orderCam.setMaterialName(material.getMaterialName());
        orderCam.setUserMaterialName(material.getMaterialName());
        orderCam.setColorName("Default");
        orderCam.setType(EmbryopieceEnum.ROUND_CAKES.getCode());
        orderCam.setSpecification("D98mm-H" + height + "mm");
        orderCam.setDiam("98");
        orderCam.setHeight(new BigDecimal(height));
        orderCam.setStaffName(SecurityContext.getStaffName());
        this.save(orderCam);
        return orderCam;
    }

    /**
     * Returns the workspace machine list only if it already holds the given machine id. If the
     * list is empty or lacks that id, the list is fetched again with the machine id.
     */
    private List<StartCamStrategyMachineDto> getStrategyMachines(StartCamReq startCamReq, Integer machineId) {
        List<StartCamStrategyMachineDto> strategyMachines = strategyService.getStrategyMachines(startCamReq.getWorkspace());
        if (strategyMachines.isEmpty()) {
            return strategyService.getStrategyMachines(startCamReq.getWorkspace(), machineId);
        } else {
            // toMap throws IllegalStateException if two workspace machines share a local server
            // machine id.
            Map<Integer, StartCamStrategyMachineDto> collect = strategyMachines.stream().collect(Collectors.toMap(StartCamStrategyMachineDto::getLocalServerMachineId, t -> t));
            if (collect.get(machineId) == null) {
                return strategyService.getStrategyMachines(startCamReq.getWorkspace(), machineId);
            } else {
                return strategyMachines;
            }
        }
    }

    /**
     * The order of steps decides the NC flag. Virtual auto CAM turns it off, the
     * confirm-before-milling config turns it off, and a milling confirmation turns it back on
     * last. Outside auto CAM none of these flags are set.
     */
    private void autoCamInfo(OrderCam orderCam, StartCamReq startCamReq, StartCamParamDto startCamParams) {
        if (startCamReq.getIsStartAutoCam()) {
            startCamParams.setIsCheckModelValid(orderCam.getIsAutoCamVirtually() ? Boolean.FALSE : Boolean.TRUE);
            startCamParams.setIsGenerateNC(orderCam.getIsAutoCamVirtually() ? Boolean.FALSE : Boolean.TRUE);
            //自动铣削确认
            AutoCamConfig autoCamConfig = autoCamConfigService.getAutoCamConfig();
            if (autoCamConfig.getAutoMilling() == AutoCamConfigEnum.AUTO_MILLING_CONFIRM.getStatus()) {
                startCamParams.setIsGenerateNC(Boolean.FALSE);
            }
            //确认铣削
            if (startCamReq.getMillingConfirm()) {
                startCamParams.setIsGenerateNC(Boolean.TRUE);
            }
            //强制生成
            startCamParams.setIsForceGenerateNC(Boolean.FALSE);
            //使用旧模型
            startCamParams.setIsUseOldModel(startCamReq.getIsUseOldModel());
        }

        //旧模型
        if (startCamReq.getIsObsolete()) {
            List<Integer> modelIds = getModelIds(startCamReq);
            startCamParams.setDeleteModelIds(modelIds);
        }
        //确认铣削
        if (startCamReq.getMillingConfirm()) {
            // The map is keyed by selection: true holds the chosen model ids, false holds the
            // cancelled ones.
            Map<Boolean, List<Integer>> map = orderAutoCamService.getMillingConfirmModelIds(startCamReq.getOrderAutoCamId());
            //选中的模型id
            startCamParams.setAppointModelIds(map.get(true) == null ? null : map.get(true));
            List<Integer> list = map.get(false);
            //取消的模型id
            startCamParams.setDeleteModelIds(ObjectUtils.isEmpty(list) ? null : list);
            // Cancelled models force a re-run of auto CAM. Their cam status is reset to 0 and
            // their NC output is removed from the order.
            if (!ObjectUtils.isEmpty(list)) {
                startCamParams.setIsReAutoCam(Boolean.TRUE);
                List<String> fileModelIds = list.stream().map(String::valueOf).collect(Collectors.toList());
                //更新模型加工状态
                updateModelCamStatus(fileModelIds, 0);
                //删除模型nc
                orderCamDetailService.deleteModel(startCamReq.getId(), fileModelIds);
            }
        }
        startCamParams.setOrderAutoCamId(startCamReq.getOrderAutoCamId() == null ? null : startCamReq.getOrderAutoCamId());
        startCamParams.setIsStartAutoCam(startCamReq.getIsStartAutoCam() ? Boolean.TRUE : Boolean.FALSE);
    }

    @NotNull
    private List<Integer> getModelIds(StartCamReq startCamReq) {
        OrderAutoCam orderAutoCam = orderAutoCamService.getById(startCamReq.getOrderAutoCamId());
        // Stored model ids are strings and are parsed here. A non-numeric id throws
        // NumberFormatException.
        return orderAutoCam.getModelIds().stream().map(Integer::valueOf).collect(Collectors.toList());
    }

    /**
     * A cam order with jigs gets one blank entry per jig. Without jigs it gets a single blank
     * record.
     */
    private void blankInfo(OrderCam orderCam, StartCamParamDto startCamParams) {
        List<OrderCamJig> orderCamJigs = orderCamJigService.getByCamId(orderCam.getId());
        if (!ObjectUtils.isEmpty(orderCamJigs)) {
            List<SysEmbryopiece> sysEmbryopieces = new ArrayList<>();
            for (OrderCamJig orderCamJig : orderCamJigs) {
                // The batch is cleared first so that a jig whose blank has no lot number carries
                // no batch.
                orderCamJig.setBatch(null);
                Blank blank = blankRepository.getByCamIdAndColletId(orderCamJig.getCamId(), orderCamJig.getColletId());
                if (!ObjectUtils.isEmpty(blank) && !ObjectUtils.isEmpty(blank.getLotNumber())) {
                    orderCamJig.setBatch(blank.getLotNumber());
                }
                sysEmbryopieces.add(embryopieceService.getSysEmbryopieceByJig(orderCamJig, blank));
            }
            startCamParams.setBlankInfoList(sysEmbryopieces);
        } else {
            // Cleared for the same reason: with no lot number on the blank, the order's batch
            // stays null.
            orderCam.setBatch(null);
            Blank blank = blankRepository.getByCamId(orderCam.getId());
            if (!ObjectUtils.isEmpty(blank) && !ObjectUtils.isEmpty(blank.getLotNumber())) {
                orderCam.setBatch(blank.getLotNumber());
            }
            startCamParams.setBlankData(embryopieceService.getSysEmbryopiece(orderCam, blank));
        }
    }

    /**
     * Returns null, not an empty list, when the request names no models. The result follows the
     * order of the request's model ids.
     */
    private List<StartCamParamDto.model> getModelInfoList(StartCamReq startCamReq, OrderCam orderCam) {
        List<String> modelIds = startCamReq.getFileModelIds();
        if (ObjectUtils.isEmpty(modelIds)) {
            return null;
        }
        List<OrderCamDetail> orderCamDetails = orderCamDetailService.getByCamId(startCamReq.getId());
        // toMap throws on a duplicate model id, and also on a null sort value, in a cam order's
        // details.
        Map<String, Integer> sortMap = orderCamDetails.stream().collect(Collectors.toMap(OrderCamDetail::getModelId, OrderCamDetail::getSort));
        List<OrderModel> orderModels = orderModelService.getByIds(modelIds);
        Map<String, List<StyleUnit>> styleUnitOrderMap = getStyleUnitOrderMap(orderModels);
        Map<String, OrderModel> digitalModelMap = orderModels.stream().collect(Collectors.toMap(OrderModel::getId, t -> t));
        List<StartCamParamDto.model> modelInfoList = new ArrayList<>();
        for (String id : modelIds) {
            OrderModel orderModel = digitalModelMap.get(id);
            StartCamParamDto startCamNewParams = new StartCamParamDto();
            StartCamParamDto.model startCamModel = startCamNewParams.new model();
            // Every requested id must resolve to an order model; otherwise orderModel is null
            // here.
            startCamModel.setModelId(Integer.valueOf(orderModel.getId()));
            startCamModel.setModelPath(PathUtil.camModelZip(startCamReq.getWorkspace(), id));
            //如果是自动加工并且没有通过模型加工
            if (startCamReq.getIsStartAutoCam() && !startCamReq.getIsStartAutoCamByModel()) {
                // Auto CAM that was not started per model reads the model's cached zip instead of
                // the workspace zip.
                startCamModel.setModelPath(orderModel.getCachePath() + ".zip");
            }
            // Must run before the cam style type is read, because it may rewrite the model's style
            // type in place.
            StyleTypeExtracted(styleUnitOrderMap, orderModel);

            startCamModel.setModelType(orderModel.getCamStyleType());
            startCamModel.setModelHeight(orderModel.getCadModelHeight());
            // A model missing from the cam order details gives the box number "null".
            startCamModel.setBoxNumber(String.valueOf(sortMap.get(id)));
            if (!ObjectUtils.isEmpty(orderModel.getMainDir())) {
                startCamModel.setMainDir(orderModel.getMainDir());
            }
            startCamModel.setMachiningProcess(orderModel.getMachiningProcess());
            startCamModel.setHasHole(orderModel.getHasHole());
            modelInfoList.add(startCamModel);
        }
        return modelInfoList;
    }

    /**
     * Style units are grouped by their tooth string, and the model's tooth is looked up by its
     * whole value. A bridge tooth string such as "11,12,13" only matches a unit stored with that
     * same string.
     */
    private static void StyleTypeExtracted(Map<String, List<StyleUnit>> styleUnitOrderMap, OrderModel orderModel) {

        List<StyleUnit> styleUnitList = styleUnitOrderMap.get(orderModel.getOrderId());
        if(ObjectUtils.isEmpty(styleUnitList)){
            return;
        }
        Map<String, List<StyleUnit>> styleUnitToothMap = styleUnitList.stream().collect(Collectors.groupingBy(StyleUnit::getTooth));
        List<StyleUnit> styleUnits = styleUnitToothMap.get(orderModel.getTooth());
        if (ObjectUtils.isEmpty(styleUnits)) {
            return;
        }
        if(styleUnits.isEmpty()){
            return;
        }
        Set<Integer> styleTypes = styleUnits.stream().map(StyleUnit::getStyleType).collect(Collectors.toSet());
        //桥包含螺丝固位则变成 种植桥
        if (judgeImplantBridge(orderModel, styleTypes, styleUnitToothMap)) {
            orderModel.setStyleType(ToothEnum.IMPLANT_BRIDGE.code);
            orderModel.setCamStyleType("ImplantBridge");
        } else {//单冠 只要包含基台则变为基台冠
            // A crown-like model whose tooth also has an abutment or screw-retained unit is sent
            // as "AbutmentCrown", with style type -1.
            if ((orderModel.getStyleType() == ToothEnum.TOOTH_FULL_CROWN_TYPE.code
                    || orderModel.getStyleType() == ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_MANUAL_POSITIONING_TYPE.code
                    || orderModel.getStyleType() == ToothEnum.TOOTH_SCREW_RETAINED_TYPE.code
                    || orderModel.getStyleType() == ToothEnum.TOOTH_SCREW_RETAINED_MANUAL_POSITIONING_TYPE.code
                    || orderModel.getStyleType() == ToothEnum.TOOTH_CROWN_BACK_CUT_TYPE.code) &&
                    (styleTypes.contains(ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_TYPE.code)
                            || styleTypes.contains(ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_MANUAL_POSITIONING_TYPE.code)
                            || styleTypes.contains(ToothEnum.TOOTH_SCREW_RETAINED_TYPE.code)
                            || styleTypes.contains(ToothEnum.TOOTH_SCREW_RETAINED_MANUAL_POSITIONING_TYPE.code))) {
                orderModel.setStyleType(-1);
                orderModel.setCamStyleType("AbutmentCrown");
            }
        }
    }

    /**
     * True only when the tooth's units include a bridge and at least one tooth of the
     * comma-separated list has a screw-retained unit. Each listed tooth must have units in the
     * map.
     */
    private static Boolean judgeImplantBridge(OrderModel orderModel,
                                      Set<Integer> styleTypes,
                                      Map<String, List<StyleUnit>> styleUnitToothMap) {
        if (styleTypes.contains(ToothEnum.TOOTH_BRIDGE_TYPE.code)) {
            String[] split = orderModel.getTooth().split(",");
            for (String t : split) {
                List<StyleUnit> styleUnits = styleUnitToothMap.get(t);
                Set<Integer> styleTypesNew = styleUnits.stream().map(StyleUnit::getStyleType).collect(Collectors.toSet());
                if (styleTypesNew.contains(ToothEnum.TOOTH_SCREW_RETAINED_TYPE.code)
                        || styleTypesNew.contains(ToothEnum.TOOTH_SCREW_RETAINED_MANUAL_POSITIONING_TYPE.code)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Map<String, List<StyleUnit>> getStyleUnitOrderMap(List<OrderModel> orderModels) {
        List<String> orderIds = orderModels.stream().map(OrderModel::getOrderId).collect(Collectors.toList());
        List<StyleUnit> styleUnits = styleUnitService.getListByOrderIds(orderIds);
        return styleUnits.stream().collect(Collectors.groupingBy(StyleUnit::getOrderId));
    }

    /**
     * The start parameters come from the registry entries' path and app name, plus fixed launch
     * arguments. The language is translated to the client's code.
     */
    public ExeStartDto getExeStartRes(Boolean isStartAutoCam, List<RegistryDto> registryList, String name, String startVersion) {
        String language = SecurityContext.getLanguage();
        Map<String, String> map = RegistryUtil.getInfo(registryList);
        String softPath = map.get(RegistryUtil.PATH);
        String app = map.get(RegistryUtil.APP);
        ExeStartDto exeStartRes = new ExeStartDto();
        exeStartRes.setName(app);
        exeStartRes.setPath(PathUtil.getPath(softPath));
        List<String> params = new ArrayList<>();
        params.add("netcall");
        params.add("UPlinkStartUp/" + name);
        params.add("uplinkLanguage=" + TransLanguageUtil.languageTrans(language));
        params.add("startVersion=" + startVersion);
        // The leading space is part of the argument as sent.
        params.add(" --offline");
        exeStartRes.setExtraParamList(params);
        return exeStartRes;
    }

    @Override
    public LocalFileDto camTempDownloadFile(OrderCamDownloadReq req) {
        OrderCam orderCam = this.getById(req.getOrderId());
        // A missing order fails before any file lookup.
        if (ObjectUtils.isEmpty(orderCam)) {
            throw GlobalException.except(StateCode.ORDER_NOT_EXISTS);
        }
        return localFileService.camTempDownloadFile(orderCam, req.getWorkspace());
    }

    @Override
    public CamTempDownloadRes camTempDownloadFileV2(OrderCamDownloadReq req) {
        CamTempDownloadRes res = new CamTempDownloadRes();
        OrderCam orderCam = this.getById(req.getOrderId());
        if (ObjectUtils.isEmpty(orderCam)) {
            throw GlobalException.except(StateCode.ORDER_NOT_EXISTS);
        }
        res.setIsSync(orderCam.getIsSync());
        res.setOldOrderLocalPath(orderCam.getOldOrderLocalPath());
        // A cam order in status 1 that belongs to another staff member is reported as being
        // typeset, along with that owner's name. The order's staff id must be set in that state.
        if (orderCam.getCamStatus() == 1
                && !orderCam.getStaffId().equals(SecurityContext.getStaffId())) {
            res.setTypesetting(Boolean.TRUE);
            res.setStaffName(orderCam.getStaffName());
            res.setIsAutoCam(orderCam.getIsAutoCam());
        }

        LocalFileDto file = localFileService.camTempDownloadFile(orderCam, req.getWorkspace());
        res.setTempFile(file);
        return res;
    }

}
