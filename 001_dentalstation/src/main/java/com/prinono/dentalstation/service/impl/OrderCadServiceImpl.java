/*
 * Prepares the launch of external CAD programs for an order and keeps per-order CAD state in
 * OrderCad documents. Each start method (startCad, startCadCam, startAiCad, startDentureCad) first
 * records the launch: it resets the OrderCad flags, writes a software-start record, saves a
 * style-unit snapshot in CadCache, and logs the operation and operating staff. It then returns an
 * ExeStartDto (executable folder, name and command-line parameters), a list of WriteFileDto JSON
 * files for the caller to write, and the callback JSON paths to watch. Paths come from PathUtil
 * unless FieldSelectorUtils yields a custom order folder, in which case PathCustomizeUtil is used.
 * Other methods decide which CAD variants an order's style units allow, track change flags and AI
 * CAD status fields, and store uploaded CAD results. For full-mouth dentures they also create
 * materials, CAM entries and NC records and move the order's tech state.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.google.common.collect.Lists;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;
import com.prinono.cnc.networkhandler.operation.OnlineInfoCommandService;
import com.prinono.dentalstation.entity.constants.FileType;
import com.prinono.dentalstation.entity.dto.AiCadPendingRecordDto;
import com.prinono.dentalstation.entity.dto.CadCamDesignInfoDto;
import com.prinono.dentalstation.entity.dto.CadCamToothDto;
import com.prinono.dentalstation.entity.dto.CadPathDto;
import com.prinono.dentalstation.entity.dto.CadStyleUnitCacheDto;
import com.prinono.dentalstation.entity.dto.DentureCadModelDto;
import com.prinono.dentalstation.entity.dto.DentureCadModelUploadPathDto;
import com.prinono.dentalstation.entity.dto.ExeStartDto;
import com.prinono.dentalstation.entity.dto.FullMouthOrderDto;
import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.prinono.dentalstation.entity.dto.StartDentureOrderDto;
import com.prinono.dentalstation.entity.dto.UploadCadModelDto;
import com.prinono.dentalstation.entity.dto.WriteFileDto;
import com.prinono.dentalstation.entity.entity.mongo.CadCache;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderCad;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.OrderScanner;
import com.prinono.dentalstation.entity.entity.mongo.Staff;
import com.prinono.dentalstation.entity.entity.mongo.StartSoftwareRecord;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.enums.FileMethodEnum;
import com.prinono.dentalstation.entity.enums.I18nTypeEnum;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.enums.OrderOptType;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.entity.enums.TechEnum;
import com.prinono.dentalstation.entity.enums.TechnologyProcessEnum;
import com.prinono.dentalstation.entity.enums.ToothEnum;
import com.prinono.dentalstation.entity.request.DentureCadFileDto;
import com.prinono.dentalstation.entity.request.DentureCadModelSaveReq;
import com.prinono.dentalstation.entity.request.DentureCadPathReq;
import com.prinono.dentalstation.entity.request.DentureCadUploadTaskReq;
import com.prinono.dentalstation.entity.request.ShapingModelPathReq;
import com.prinono.dentalstation.entity.request.StartAiCadReq;
import com.prinono.dentalstation.entity.request.StartCadCamReq;
import com.prinono.dentalstation.entity.request.StartCadReq;
import com.prinono.dentalstation.entity.request.StartDentureCadReq;
import com.prinono.dentalstation.entity.request.UploadCadModelReq;
import com.prinono.dentalstation.entity.response.AiCadRecordRes;
import com.prinono.dentalstation.entity.response.CadFlagStatusRes;
import com.prinono.dentalstation.entity.response.CadTypeSupportRes;
import com.prinono.dentalstation.entity.response.LastStartCadDetailRes;
import com.prinono.dentalstation.entity.response.ShapingModelPathRes;
import com.prinono.dentalstation.entity.response.StartAiCadRes;
import com.prinono.dentalstation.entity.response.StartCadCamRes;
import com.prinono.dentalstation.entity.response.StartCadRes;
import com.prinono.dentalstation.entity.response.StartDentureCadRes;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.frame.transfer.Transfer;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.repository.AiCrownOrderRepository;
import com.prinono.dentalstation.repository.EquipmentRepository;
import com.prinono.dentalstation.repository.OrderExtRepository;
import com.prinono.dentalstation.repository.OrderRepository;
import com.prinono.dentalstation.service.AiCrownService;
import com.prinono.dentalstation.service.CadParamBuildService;
import com.prinono.dentalstation.service.CamQueueService;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.DesignParamService;
import com.prinono.dentalstation.service.I18nService;
import com.prinono.dentalstation.service.MessagePushService;
import com.prinono.dentalstation.service.MessageWebSocketService;
import com.prinono.dentalstation.service.OrderCadService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderFileService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.OrderScannerService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.StaffService;
import com.prinono.dentalstation.service.StartSoftwareRecordService;
import com.prinono.dentalstation.service.StrategyService;
import com.prinono.dentalstation.service.StyleUnitService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.service.WavySheetService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.FieldSelectorUtils;
import com.prinono.dentalstation.util.PathCustomizeUtil;
import com.prinono.dentalstation.util.PathUtil;
import com.prinono.dentalstation.util.RegistryUtil;
import com.prinono.dentalstation.util.TransLanguageUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Builds on the inherited ServiceImpl for OrderCad, so lambdaQuery, lambdaUpdate, save and
 * updateById operate on the OrderCad collection. Every WriteFileDto built here carries the
 * TRUNCATE method code and is returned to the caller to write; this class writes no local files
 * itself.
 */
@Slf4j
@Service
public class OrderCadServiceImpl extends ServiceImpl<OrderCad> implements OrderCadService {

    @Autowired
    private OrderFileService orderFileService;
    @Autowired
    private CadParamBuildService cadParamBuildService;
    /**
     * Used directly where a raw Query is needed: saving and reading CadCache snapshots, and
     * removing OrderCad documents by one or many order ids.
     */
    @Autowired
    private MongoTemplate mongoTemplate;
    /**
     * Supplies the order's style units (tooth, style type, repair type, material). They drive the
     * CAD support checks, the CadCache snapshots and the CAM tooth list.
     */
    @Autowired
    private StyleUnitService styleUnitService;
    @Autowired
    private StartSoftwareRecordService startSoftwareRecordService;
    @Autowired
    private OrderModelService orderModelService;
    @Autowired
    private StaffService staffService;
    @Autowired
    private OrderOperationService orderOperationService;
    @Autowired
    private OrderService orderService;
    @Autowired
    private OrderRepository orderRepository;
    @Autowired
    private DesignParamService designParamService;
    @Autowired
    private I18nService i18nService;
    @Autowired
    private UserMaterialService userMaterialService;
    @Autowired
    private MessagePushService messagePushService;
    @Autowired
    private OrderExtRepository orderExtRepository;
    @Autowired
    private OrderScannerService orderScannerService;
    @Autowired
    private AiCrownService aiCrownService;
    @Autowired
    private CloudPathService cloudPathService;
    @Autowired
    private StrategyService strategyService;
    @Autowired
    private OrderCamService orderCamService;
    @Autowired
    private CamQueueService camQueueService;
    @Autowired
    private OrderCamNcFileService orderCamNcFileService;
    @Autowired
    private EquipmentRepository equipmentRepository;
    @Autowired
    private MessageWebSocketService messageWebSocketService;
    @Autowired
    private OnlineInfoCommandService onlineInfoCommandService;
    @Autowired
    private MinioService minioService;
    @Autowired
    private WavySheetService wavySheetService;

    @Autowired
    private AiCrownOrderRepository aiCrownOrderRepository;
    @Autowired
    private Transfer transfer;

    /**
     * Checks for a scan source and records the launch, then assembles the start bundle. The bundle
     * holds the executable parameters, UPLinkDesignInfo.json and PathLocator.json (plus
     * UPLink.json when cadType is 1), the order picture URLs and one callback path. It also
     * carries a flag telling whether any style unit matches judgePlant's filter, the design
     * parameters when an id is given, and the margin-line model path when one exists.
     */
    @Override
    public StartCadRes startCad(StartCadReq req) {
        // Aborts before anything is recorded, so a start without a scan source leaves no OrderCad
        // change, launch record or cache snapshot behind.
        if (!StringUtils.hasText(req.getScanSourcePath()))
            throw GlobalException.except(StateCode.NO_SCAN_RESOURCE);

        // 记录cad类型
        this.safeGetOrUpdateOrderCad(req.getOrderId(), req.getCadType());

        // 记录启动cad
        if (req.getCadType() != null) {
            // With a null cadType no start record is written, but safeGetOrUpdateOrderCad above
            // has already stored the null type on the OrderCad.
            startSoftwareRecordService.startCadRecord(req.getOrderId(), req.getCadType());
        }

        // Snapshots the style units as they are at launch. getCadStyleUnitCache later reads the
        // newest snapshot for this order and staff member.
        this.recordCadCache(req.getOrderId());
        orderOperationService.recordCadStart(req.getOrderId(), req.getDesignParamId());
        orderService.updateOperateStaff(req.getOrderId());

        // One timestamp feeds both the PathLocator outputPath and the callback path. The callback
        // file the client waits for therefore sits inside the output folder the CAD program was
        // told to use. With time t, both resolve under cadOutputPath(workspace, orderId,
        // labOrderNum, "t").
        long time = DateUtil.nowByStamp();
        Order order = orderService.getById(req.getOrderId());
        // Null unless the request list gives a custom order folder. Each path builder that
        // receives it switches from PathUtil to PathCustomizeUtil when it is non-null.
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);

        ExeStartDto exeStart = this.getExeStart(req.getOrderId(), req.getStartVersion(), req.getRegistryList());
        List<WriteFileDto> writeFileList =
                this.getCadWriteFileList(req, time, order.getLabOrderNum(), orderFolderPath);
        List<String> orderPictureList = this.getOrderPictureList(req.getOrderId());
        List<String> callbackJsonList = this.getCadCallbackJsonList(req.getWorkspace(), req.getOrderId(),
                order.getLabOrderNum(), req.getStartVersion(), String.valueOf(time), orderFolderPath);

        StartCadRes startCadRes = new StartCadRes();
        startCadRes.setExeStart(exeStart);
        startCadRes.setWriteFileList(writeFileList);
        startCadRes.setOrderPictureList(orderPictureList);
        startCadRes.setCallBackJsonAbsolutePath(callbackJsonList);
        // Passes the order id and filter value 1 to StyleUnitService. The flag is true when at
        // least one unit comes back.
        startCadRes.setIsPlant(this.judgePlant(req.getOrderId()));
        if (req.getDesignParamId() != null) {
            startCadRes.setDesignParam(designParamService.getById(req.getDesignParamId()));
        }

        // 边界线信息
        OrderModel marginLineModel = orderModelService.getMarginLine(req.getOrderId());
        // The margin line is optional; without a margin-line model the response leaves the field
        // unset.
        if (marginLineModel != null) {
            startCadRes.setMarginLine(marginLineModel.getPath());
        }

        return startCadRes;
    }

    /**
     * Returns true when StyleUnitService.getStyleUnit with argument 1 yields a non-empty list. A
     * null list also counts as empty.
     */
    private Boolean judgePlant(String orderId) {
        List<StyleUnit> list = styleUnitService.getStyleUnit(orderId, 1);
        return !CollectionUtils.isEmpty(list);
    }

    /**
     * Inserts a new CadCache document for every launch rather than updating an earlier one. It
     * holds the order id, the current staff id, the full style-unit list and a System.nanoTime
     * marker. That marker is only comparable within one running JVM, so readers order snapshots by
     * _id instead.
     */
    @Override
    public void recordCadCache(String orderId) {
        List<StyleUnit> list = styleUnitService.getStyleUnitByOrderId(orderId);
        CadCache cadCache = new CadCache();
        cadCache.setOrderId(orderId);
        cadCache.setStaffId(SecurityContext.getStaffId());
        cadCache.setNanoSeconds(System.nanoTime());
        cadCache.setStyleUnitCacheList(list);
        mongoTemplate.save(cadCache);
    }

    /**
     * Returns the latest style-unit snapshot this staff member took for the order, copied into
     * DTOs and enriched from the user-material records. It returns an empty list when no snapshot
     * exists or the snapshot holds no units.
     */
    @Override
    public List<CadStyleUnitCacheDto> getCadStyleUnitCache(String orderId) {
        Query query = new Query();
        Criteria criteria = Criteria.where("orderId").is(orderId)
                .and("staffId").is(SecurityContext.getStaffId());
        query.addCriteria(criteria);
        // Sorting by descending _id makes findOne return the most recently inserted snapshot,
        // since ObjectIds grow with creation time.
        query.with(Sort.by(Sort.Order.desc("_id")));
        CadCache cadCache = mongoTemplate.findOne(query, CadCache.class);
        if (cadCache == null || CollectionUtils.isEmpty(cadCache.getStyleUnitCacheList()))
            return Collections.emptyList();

        List<StyleUnit> list = cadCache.getStyleUnitCacheList();

        // 逻辑兼容没有材料id的情况 如果没有则再判断材料名
        Set<String> mIds = list.stream().map(StyleUnit::getUserMaterialId).collect(Collectors.toSet());
        Map<String, UserMaterial> mMap = userMaterialService.getIdMap(mIds);

        List<CadStyleUnitCacheDto> cacheList = BeanCopierUtil.copyList(list, CadStyleUnitCacheDto.class);
        for (CadStyleUnitCacheDto dto : cacheList) {
            UserMaterial m = mMap.get(dto.getUserMaterialId());
            if (m == null) {
                // Fallback when the material record is missing: the scale depends only on the
                // stored material name. "Zirconia" gives "1.2500" and any other name, including
                // null, gives "1.0000".
                String enlargeScale = "Zirconia".equals(dto.getMaterialName()) ? "1.2500" : "1.0000";
                dto.setEnlargeScale(enlargeScale);
            } else {
                // When the material record exists, its name, brand and category replace whatever
                // the snapshot held, so the DTO reflects the current material data rather than the
                // data at launch.
                dto.setMaterialName(m.getMaterialName());
                dto.setUserMaterialName(m.getUserMaterialName());
                dto.setBrand(m.getBrand());
                dto.setCategory(m.getCategory());
                dto.setEnlargeScale(m.getEnlargeScale());
                // A material record with a blank or null enlargeScale still yields "1.0000", so
                // every returned DTO carries a scale.
                if (!StringUtils.hasText(dto.getEnlargeScale())) {
                    dto.setEnlargeScale("1.0000");
                }
            }
        }

        return cacheList;
    }

    /**
     * Launches the combined CAD/CAM program. It writes five files: design info, PathLocator,
     * UPLink, CAM design info and chair info. It returns three callback paths that are built only
     * from the default workspace layout, whatever custom folder the request names.
     */
    @Override
    public StartCadCamRes startCadCam(StartCadCamReq req) {
        // 如果没有扫描源文件不能启动cadCam
        if (!StringUtils.hasText(req.getScanSourcePath()))
            throw GlobalException.except(StateCode.NO_SCAN_RESOURCE);

        // Stores cadType 4 on the OrderCad while the start record below is written with 0.
        // getCadUPLink handles 0 and 4 the same way.
        this.safeGetOrUpdateOrderCad(req.getOrderId(), 4);

        this.recordCadCache(req.getOrderId());
        startSoftwareRecordService.startCadRecord(req.getOrderId(), 0);
        orderOperationService.recordCadStart(req.getOrderId(), req.getDesignParamId());
        orderService.updateOperateStaff(req.getOrderId());

        // The same timestamp names the CAD output folder, the CAM output folder in
        // getCamDesignInfo and the callback paths, so all of them point at this launch's folders.
        long time = DateUtil.nowByStamp();
        Order order = orderService.getById(req.getOrderId());
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);

        ExeStartDto exeStart = this.getExeStart(req.getOrderId(), req.getStartVersion(), req.getRegistryList());
        List<WriteFileDto> writeFileList = this.getCadCamWriteFileList(req, time, orderFolderPath);
        List<String> callbackJsonPath =
                this.getCadCamCallbackJsonPath(req.getWorkspace(), req.getOrderId(), req.getStartVersion(), String.valueOf(time));

        StartCadCamRes res = new StartCadCamRes();
        res.setExeStart(exeStart);
        res.setWriteFileList(writeFileList);
        res.setOrderPictures(this.getOrderPictureList(req.getOrderId()));
        res.setCallBackJsonAbsolutePath(callbackJsonPath);

        return res;
    }

    /**
     * Launches AI CAD without a scan-source check. It sets cadType 5 and then aiCadStatus 1. That
     * order matters: safeGetOrUpdateOrderCad resets aiCadStatus to 0, so updating the status first
     * would be undone.
     */
    @Override
    public StartAiCadRes startAiCad(StartAiCadReq req) {
        this.safeGetOrUpdateOrderCad(req.getOrderId(), 5);
        this.recordCadCache(req.getOrderId());
        // Status 1 is one of the three values getAiCadPendingRecord treats as in progress, so the
        // order shows up there from this point on.
        this.updateAiCadStatus(req.getOrderId(), 1);
        startSoftwareRecordService.startCadRecord(req.getOrderId(), 0);
        orderOperationService.recordCadStart(req.getOrderId(), req.getDesignParamId());
        orderService.updateOperateStaff(req.getOrderId());

        long time = DateUtil.nowByStamp();

        ExeStartDto exeStart = this.getExeStart(req.getOrderId(), req.getStartVersion(), req.getRegistryList());

        List<WriteFileDto> writeFileList;

        Order order = orderService.getById(req.getOrderId());
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);

        // aiCadType 1 swaps the executable name to OnlineAiCrown.exe and writes the three-file
        // new-design set. Any other value keeps the registry executable and writes the four-file
        // edit set, which adds UPLinkChair.json.
        if (req.getAiCadType() == 1) {
            exeStart.setName("OnlineAiCrown.exe");
            writeFileList = this.getAiCadWriteFile(req, time, orderFolderPath);
        } else {
            writeFileList = this.getAiCadEditWriteFile(req, time, orderFolderPath);
        }

        // The callbacks are built from the default workspace layout, matching the default work
        // folder named in the AI PathLocator and UPLink files.
        List<String> callbackJsonPath =
                this.getAiCadCallbackJsonPath(req.getWorkspace(), req.getOrderId(), req.getStartVersion(),
                        String.valueOf(time));

        StartAiCadRes res = new StartAiCadRes();
        res.setExeStart(exeStart);
        res.setWriteFileList(writeFileList);
        res.setOrderPictures(this.getOrderPictureList(req.getOrderId()));
        res.setCallBackJsonAbsolutePath(callbackJsonPath);

        return res;
    }

    /**
     * Launches the full-mouth denture CAD program. Unlike the other starts it has no scan-source
     * check, passes no design-parameter id to the operation log, and uses its own executable
     * parameters and a four-file set.
     */
    @Override
    public StartDentureCadRes startDentureCad(StartDentureCadReq req) {
        this.safeGetOrUpdateOrderCad(req.getOrderId(), req.getCadType());
        startSoftwareRecordService.startCadRecord(req.getOrderId(), req.getCadType());
        this.recordCadCache(req.getOrderId());
        orderOperationService.recordCadStart(req.getOrderId(), null);
        orderService.updateOperateStaff(req.getOrderId());
        // Normalises the workspace once and stores it back on the request, so every later path
        // builder (PathLocator, CamInfo, wavy sheet, design info) sees the same form.
        req.setWorkspace(PathUtil.getPath(req.getWorkspace()));

        long time = DateUtil.nowByStamp();
        Order order = orderService.getById(req.getOrderId());
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);

        // With timestamp t the design info is written as t.json under the executable's startup
        // folder. The same name is passed on the command line as
        // jsonPath=dentalStationStartUp/t.json so the program can locate it.
        String name = time + ".json";
        // Long.valueOf needs a numeric order id; a non-numeric id throws NumberFormatException
        // before any file list is built.
        ExeStartDto exeStartRes =
                this.getExeStartDenture(req.getRegistryList(), name, req.getStartVersion(), Long.valueOf(order.getId()));

        // callbackjson数组
        List<String> callbackJsonList = this.getDentureCadCallbackJsonList(req.getWorkspace(), req.getOrderId(),
                order.getLabOrderNum(), req.getStartVersion(), orderFolderPath);

        StartDentureCadRes  startDentureCadRes = new StartDentureCadRes();
        // The file list is built after getExeStartDenture because the design info path is derived
        // from exeStartRes.getPath().
        startDentureCadRes.setWriteFileList(getWriteFiles(req, exeStartRes, name, order, orderFolderPath));
        startDentureCadRes.setExeStart(exeStartRes);
        startDentureCadRes.setCallBackJsonAbsolutePath(callbackJsonList);
        return startDentureCadRes;
    }

    /**
     * Returns the custom denture work folder when the request selects one, otherwise the default
     * folder under the workspace for this order and lab order number.
     */
    @Override
    public String getDentureCadPath(DentureCadPathReq req) {
        Order order = orderService.getById(req.getOrderId());
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);
        if (orderFolderPath != null) {
            return PathCustomizeUtil.dentureOrderWork(orderFolderPath);
        }

        return PathUtil.dentureCadWorkPath(req.getWorkspace(), order.getId(), order.getLabOrderNum());
    }

    /**
     * Same selection as getDentureCadPath, but for the denture temp folder. The default branch
     * uses the request's order id rather than the loaded order's id.
     */
    @Override
    public String getDentureCadTempPath(DentureCadPathReq req) {
        Order order = orderService.getById(req.getOrderId());
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);

        if (orderFolderPath != null) {
            return PathCustomizeUtil.dentureTempPath(orderFolderPath);
        }

        return PathUtil.dentureTempPath(req.getWorkspace(), req.getOrderId(), order.getLabOrderNum());
    }

    /**
     * Built from the selected order workspace and folder name rather than from the full custom
     * folder path, so the result is the order folder itself. It falls back to the default
     * workspace layout when no order workspace is selected.
     */
    @Override
    public String getUpCadTempPath(DentureCadPathReq req) {
        // 这里获取的临时目录就是订单目录
        Order order = orderService.getById(req.getOrderId());
        String orderWorkspace = FieldSelectorUtils.getOrderWorkspace(req.getList());
        String folderName = FieldSelectorUtils.getFolderName(req.getList(), order);
        if (orderWorkspace != null) {
            return PathCustomizeUtil.orderPath(orderWorkspace, folderName);
        }
        return PathUtil.orderPath(req.getWorkspace(), order.getId(), order.getLabOrderNum());
    }

    /**
     * Always returns exactly four files in this order: design info, PathLocator, CamInfo and the
     * wavy-sheet config.
     */
    @NotNull
    private List<WriteFileDto> getWriteFiles(StartDentureCadReq req, ExeStartDto exeStartRes, String name, Order order,
                                             String orderFolderPath) {
        List<WriteFileDto> writeFileList = new ArrayList<>();

        writeFileList.add(getDesignInfo(req, exeStartRes, name, order, orderFolderPath));

        writeFileList.add(getPathLocatorDenture(req, order, orderFolderPath));

        // camInfo
        writeFileList.add(getCamInfo(req));

        // 波形片配置
        writeFileList.add(getWavyConfig(req));
        return writeFileList;
    }

    /**
     * Writes every wavy sheet from wavySheetService into config.json. The file goes in the default
     * wavy-sheet folder or, when an order workspace is selected, the custom one, so the program
     * and getStartDentureOrderDto agree on the folder.
     */
    @NotNull
    private WriteFileDto getWavyConfig(StartDentureCadReq req) {
        WriteFileDto writeFileDto = new WriteFileDto();
        String wavySheetPath = PathUtil.getWavySheetPath(req.getWorkspace());
        String orderWorkspace = FieldSelectorUtils.getOrderWorkspace(req.getList());
        if (orderWorkspace != null) {
            wavySheetPath = PathCustomizeUtil.getWavySheetPath(orderWorkspace);
        }
        // The file name is appended straight to the helper's result, which is therefore used as a
        // folder prefix.
        writeFileDto.setFilePath(wavySheetPath + "config.json");
        writeFileDto.setData(wavySheetService.getAll());
        writeFileDto.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFileDto;
    }

    /**
     * CamInfo.json goes next to the normalised scan source. It holds the strategy machines that
     * strategyService returns for this workspace.
     */
    @NotNull
    private WriteFileDto getCamInfo(StartDentureCadReq req) {
        WriteFileDto writeFileDto = new WriteFileDto();
        // 获取camInfo
        writeFileDto.setFilePath(PathUtil.getPath(req.getScanSourcePath()) + "CamInfo.json");
        writeFileDto.setData(strategyService.getStrategyMachinesForDentureCad(req.getWorkspace()));
        writeFileDto.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFileDto;
    }

    /**
     * The default PathLocator path is set first and replaced when a custom order folder exists.
     * Its content comes from pathLocatorDenture with the same folder choice.
     */
    @NotNull
    private WriteFileDto getPathLocatorDenture(StartDentureCadReq req, Order order, String orderFolderPath) {
        WriteFileDto writeFileDto = new WriteFileDto();
        writeFileDto.setFilePath(
                PathUtil.dentureWritePathLocator(req.getWorkspace(), order.getId(), order.getLabOrderNum()));
        if (orderFolderPath != null) {
            writeFileDto.setFilePath(PathCustomizeUtil.dentureWritePathLocator(orderFolderPath));
        }
        writeFileDto.setData(this.pathLocatorDenture(req, order.getId(), order.getLabOrderNum(), orderFolderPath));
        writeFileDto.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFileDto;
    }

    /**
     * The design info path combines the executable folder from exeStartRes with the t.json name
     * that was also passed on the command line.
     */
    @NotNull
    private WriteFileDto getDesignInfo(StartDentureCadReq req, ExeStartDto exeStartRes, String name, Order order,
                                       String orderFolderPath) {
        WriteFileDto writeFileDto = new WriteFileDto();
        writeFileDto.setFilePath(PathUtil.dentureWritePath(exeStartRes.getPath(), name));
        writeFileDto.setData(getStartDentureOrderDto(req, order, orderFolderPath));
        writeFileDto.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFileDto;
    }

    /**
     * inputPath is always the normalised scan source. outputPath and tempPath are first set to
     * default folders and then overwritten under the same keys when a custom order folder exists,
     * so the map holds three entries either way.
     */
    private Object pathLocatorDenture(StartDentureCadReq req, String orderId, String orderNum,
                                      String orderFolderPath) {
        Map<String, String> map = new HashMap<>();
        map.put("inputPath", PathUtil.getPath(req.getScanSourcePath()));
        map.put("outputPath", PathUtil.dentureOrderWork(req.getWorkspace(), orderId, orderNum));
        map.put("tempPath", PathUtil.dentureTempPath(req.getWorkspace(), orderId, orderNum));
        if (orderFolderPath != null) {
            map.put("outputPath", PathCustomizeUtil.dentureOrderWork(orderFolderPath));
            map.put("tempPath", PathCustomizeUtil.dentureTempPath(orderFolderPath));
        }
        return map;
    }

    /**
     * Reads the install folder and executable name from the registry entries. It returns six
     * parameters, for example orderId=42, jsonPath=dentalStationStartUp/t.json,
     * orderSource=DentalStation2025, language=..., startVersion=..., --offline. The folder is
     * normalised with PathUtil.getPath, which getExeStart does not do.
     */
    public ExeStartDto getExeStartDenture(List<RegistryDto> registryList, String name, String startVersion, Long orderId) {
        Map<String, String> map = RegistryUtil.getInfo(registryList);
        String softPath = map.get(RegistryUtil.PATH);
        String app = map.get(RegistryUtil.APP);

        List<String> params = new ArrayList<>();
        params.add("orderId=" + orderId);
        params.add("jsonPath=dentalStationStartUp/" + name);
        params.add("orderSource=DentalStation2025");
        params.add("language=" + TransLanguageUtil.languageTrans(SecurityContext.getLanguage()));
        params.add("startVersion=" + startVersion);
        params.add("--offline");

        ExeStartDto exeStartRes = new ExeStartDto();
        exeStartRes.setName(app);
        exeStartRes.setPath(PathUtil.getPath(softPath));
        exeStartRes.setExtraParamList(params);
        return exeStartRes;
    }

    /**
     * Builds the denture start JSON from the order's fullMouthOrder. fullMouthOrder and its
     * processingMethod, designMethod, occlusalMode and productionProcess must be non-null, since
     * they are unboxed or dereferenced here.
     */
    @NotNull
    private StartDentureOrderDto getStartDentureOrderDto(StartDentureCadReq req, Order order, String orderFolderPath) {
        FullMouthOrderDto fullMouthOrder = order.getFullMouthOrder();
        StartDentureOrderDto startDentureOrderDto = new StartDentureOrderDto();
        // Requires a numeric order id, as the program receives it as a long.
        startDentureOrderDto.setOrderId(Long.valueOf(req.getOrderId()));
        startDentureOrderDto.setVersion("1.0");
        startDentureOrderDto.setResource("PC:DentalStation2025");
        startDentureOrderDto.setWorkSpace(
                PathUtil.dentureCadWorkPath(req.getWorkspace(), order.getId(), order.getLabOrderNum()));
        startDentureOrderDto.setOrderNum(order.getLabOrderNum());

        if (orderFolderPath != null) {
            startDentureOrderDto.setWorkSpace(PathCustomizeUtil.dentureCadWorkPath(orderFolderPath));
        }

        // 全口订单
        startDentureOrderDto.setProductionProcess(convertProductionProcess(fullMouthOrder.getProductionProcess()));
        // processingMethod 2 maps to millMethod 0, and every other value maps to 1.
        startDentureOrderDto.setMillMethod(fullMouthOrder.getProcessingMethod().equals(2) ? 0 : 1);
        // designMethod and occlusalMode are shifted down by one; for example designMethod 2
        // becomes 1 and occlusalMode 1 becomes 0.
        startDentureOrderDto.setDesignMethod(fullMouthOrder.getDesignMethod() - 1);
        startDentureOrderDto.setProductionItem(fullMouthOrder.getOrthoItem());
        startDentureOrderDto.setBiteRimsProcess(fullMouthOrder.getOcclusalMode() - 1);
        // technologyProcess is set only when processType is present. The code is looked up from
        // processType with the cutting and printing sub-types.
        if (fullMouthOrder.getProcessType() != null) {
            Integer technologyProcess =
                    TechnologyProcessEnum.getCode(fullMouthOrder.getProcessType(), fullMouthOrder.getCuttingProcessType(),
                            fullMouthOrder.getPrintingProcessType());
            startDentureOrderDto.setTechnologyProcess(technologyProcess);
        }
        startDentureOrderDto.setOrderInformation(buildOrderInformation(order));
        startDentureOrderDto.setPatientPics(Lists.newArrayList());
        startDentureOrderDto.setExtFiles(Lists.newArrayList());
        // orderRestart carries the request's processFile value unchanged.
        startDentureOrderDto.setOrderRestart(req.getProcessFile());
        // Points the program at this station's HTTP service on port 10600 at the current local IP.
        startDentureOrderDto.setRequestAddress("http://" + SecurityContext.getLocalIP() + ":10600/");

        // 波形片路径
        startDentureOrderDto.setWavySheetPath(PathUtil.getWavySheetPath(req.getWorkspace()));
        // The wavy-sheet folder follows the same override rule as getWavyConfig, so the path sent
        // here matches where config.json is written.
        String orderWorkspace = FieldSelectorUtils.getOrderWorkspace(req.getList());
        if (orderWorkspace != null) {
            startDentureOrderDto.setWavySheetPath(PathCustomizeUtil.getWavySheetPath(orderWorkspace));
        }
        return startDentureOrderDto;
    }

    @NotNull
    private StartDentureOrderDto.OrderInformation buildOrderInformation(Order order) {
        StartDentureOrderDto.OrderInformation orderInformation = new StartDentureOrderDto.OrderInformation();
        orderInformation.setPatientName(order.getPatientName());
        // 医嘱备注 设计说明 主诉
        orderInformation.setNotes("");
        orderInformation.setChiefComplaint("");
        orderInformation.setSchemeDescription("");
        return orderInformation;
    }

    /**
     * Maps productionProcess 1→0, 3→1 and 4→3 and passes any other value through, so 2 stays 2. A
     * null value throws on equals.
     */
    private Integer convertProductionProcess(Integer productionProcess) {
        // 把原来的枚举 转为新枚举
        if (productionProcess.equals(1)) {
            return 0;
        }
        if (productionProcess.equals(3)) {
            return 1;
        }
        if (productionProcess.equals(4)) {
            return 3;
        }
        return productionProcess;
    }

    @Override
    public CadTypeSupportRes getCadTypeSupport(String orderId) {
        CadTypeSupportRes res = new CadTypeSupportRes();
        res.setUpcad(this.judgeUpCad(orderId));
        res.setExocad(1);
        res.setCadcam(this.judgeCadCam(orderId) ? 1 : 0);
        res.setAiCad(this.judgeAiCadV2(orderId));
        res.setAiCadRemaining(aiCrownService.getCacheBalance().getQuantity());
        return res;
    }

    @Override
    public Integer lastStartCadType(String orderId) {
        return startSoftwareRecordService.getLastStartCadType(orderId);
    }

    /**
     * Returns null when no start record exists or its staff id is "-1". softwareValue must parse
     * as an integer. Staff name, job number and logo are filled only when the staff record still
     * exists.
     */
    @Override
    public LastStartCadDetailRes lastStartCadDetail(String orderId) {
        StartSoftwareRecord lastStartCadRecord = startSoftwareRecordService.getLastStartCadRecord(orderId);
        if (lastStartCadRecord == null || "-1".equals(lastStartCadRecord.getStaffId()))
            return null;
        LastStartCadDetailRes detail = new LastStartCadDetailRes();
        detail.setStaffId(lastStartCadRecord.getStaffId());
        detail.setCadType(Integer.valueOf(lastStartCadRecord.getSoftwareValue()));
        Staff staff = staffService.getById(lastStartCadRecord.getStaffId());
        if (staff != null) {
            detail.setStaffName(staff.getStaffName());
            detail.setStaffJobNumber(staff.getJobNumber());
            detail.setStaffLogo(staff.getLogo());
        }
        return detail;
    }

    /**
     * Returns three paths: chairCad and chairCam callbacks inside this run's CAD/CAM output
     * folder, and the scad outLoadJson file in the cadType-0 temp folder. Arrays.asList gives a
     * fixed-size list.
     */
    private List<String> getCadCamCallbackJsonPath(String workspace, String orderId, String startVersion,
                                                   String version) {
        Order order = orderService.getOrderById(orderId);
        return Arrays.asList(
                PathUtil.cadCamOutputPathForCad(workspace, orderId, order.getLabOrderNum(), version) + "chairCad/callBack_" + startVersion + ".json",
                PathUtil.cadCamOutputPathForCad(workspace, orderId, order.getLabOrderNum(), version) + "chairCam/callBack_" + startVersion + ".json",
                PathUtil.cadTempPath(workspace, orderId, order.getLabOrderNum(), 0) + "scad/outLoadJson_" + startVersion + ".json");
    }

    /**
     * Returns the chairCad callback in the timestamped CAD output folder and the scad outLoadJson
     * in the cadType-3 temp folder. List.of makes the result immutable.
     */
    private List<String> getAiCadCallbackJsonPath(String workspace, String orderId, String startVersion,
                                                  String version) {
        Order order = orderService.getOrderById(orderId);
        return List.of(PathUtil.cadOutputPath(workspace, orderId, order.getLabOrderNum(), version) + "chairCad/callBack_" + startVersion + ".json",
                PathUtil.cadTempPath(workspace, orderId, order.getLabOrderNum(), 3) + "scad/outLoadJson_" + startVersion + ".json");
    }

    /**
     * A single callBack_<startVersion>.json inside the timestamped output folder, taken from the
     * custom folder when one is given.
     */
    private List<String> getCadCallbackJsonList(String workspace, String orderId, String labOrderNum,
                                                String startVersion, String version, String orderFolderPath) {
        String cadCallbackJson =
                PathUtil.cadOutputPath(workspace, orderId, labOrderNum, version) + "callBack_" + startVersion + ".json";
        if (orderFolderPath != null) {
            cadCallbackJson =
                    PathCustomizeUtil.cadOutputPath(orderFolderPath, version) + "callBack_" + startVersion + ".json";
        }
        return Collections.singletonList(cadCallbackJson);

    }

    /**
     * Unlike the CAD callbacks this path has no timestamp folder, so every denture launch with the
     * same startVersion watches the same file.
     */
    private List<String> getDentureCadCallbackJsonList(String workspace, String orderId, String labOrderNum,
                                                       String startVersion, String orderFolderPath) {
        String cadCallbackJson =
                PathUtil.dentureCadOutputPath(workspace, orderId, labOrderNum) + "callBack_" + startVersion + ".json";
        if (orderFolderPath != null) {
            cadCallbackJson =
                    PathCustomizeUtil.dentureCadOutputPath(orderFolderPath) + "callBack_" + startVersion + ".json";
        }
        return Collections.singletonList(cadCallbackJson);
    }

    /**
     * Maps the order's ORDER_PICTURE files to their URLs; an order without pictures yields an
     * empty list.
     */
    private List<String> getOrderPictureList(String orderId) {
        List<OrderFile> orderPic = orderFileService.getOrderFile(orderId, FileType.ORDER_PICTURE);
        return orderPic.stream().map(OrderFile::getUrl).collect(Collectors.toList());
    }

    /**
     * Edit-mode AI set. The design info is built as if for cadType 4 with processFile 1, while
     * PathLocator uses the cadType-3 temp folder and UPLink is written with cadType 5. The chair
     * info uses startType "3" and processFile 1, which makes its step "1".
     */
    private List<WriteFileDto> getAiCadEditWriteFile(StartAiCadReq req, long time, String orderFolderPath) {
        Map<String, String> map = RegistryUtil.getInfo(req.getRegistryList());
        String path = map.get(RegistryUtil.PATH);

        List<WriteFileDto> list = new ArrayList<>();

        // The copy lets the AI request reuse cadParamBuildService's StartCadReq-based design info.
        // Only cadType and processFile are overridden afterwards.
        StartCadReq copyReq = BeanCopierUtil.copy(req, StartCadReq.class);
        copyReq.setCadType(4);
        copyReq.setProcessFile(1);
        list.add(this.getCadDesignInfo(copyReq));
        list.add(this.getAiCadPathLocator(req.getWorkspace(), req.getScanSourcePath(), req.getOrderId(),
                String.valueOf(time)));
        // Its PathLocator and callbacks stay in the default work folder, so UPLink names that one.
        list.add(this.getCadUPLink(req.getWorkspace(), path, req.getOrderId(), 5, null));
        list.add(this.getUPLinkChairInfo("3", 1, req.getScanSourcePath()));
        return list;
    }

    /**
     * New-design AI set. UPLink is added before the design info here, and there is no chair info
     * file. The copy carries cadType 5, processFile 0 and the launch timestamp.
     */
    private List<WriteFileDto> getAiCadWriteFile(StartAiCadReq req, long time, String orderFolderPath) {
        Map<String, String> map = RegistryUtil.getInfo(req.getRegistryList());
        String path = map.get(RegistryUtil.PATH);

        List<WriteFileDto> list = new ArrayList<>();
        StartCadReq copyReq = BeanCopierUtil.copy(req, StartCadReq.class);
        copyReq.setProcessFile(0);
        copyReq.setCadType(5);
        copyReq.setTime(time);
        // Its PathLocator and callbacks stay in the default work folder, so UPLink names that one.
        list.add(this.getCadUPLink(req.getWorkspace(), path, req.getOrderId(), 5, null));
        list.add(this.getCadDesignInfo(copyReq));
        list.add(this.getAiCadPathLocator(req.getWorkspace(), req.getScanSourcePath(), req.getOrderId(),
                String.valueOf(time)));
        return list;
    }

    /**
     * Five files for CAD/CAM. The design info is built as cadType 4, UPLink as 0 (which names the
     * CAD/CAM work folder), the CAM design info points at this launch's CAM output, and the chair
     * info uses startType "1" with the request's processFile.
     */
    private List<WriteFileDto> getCadCamWriteFileList(StartCadCamReq req, long time, String orderFolderPath) {
        Map<String, String> map = RegistryUtil.getInfo(req.getRegistryList());
        String path = map.get(RegistryUtil.PATH);

        List<WriteFileDto> list = new ArrayList<>();

        StartCadReq copyReq = BeanCopierUtil.copy(req, StartCadReq.class);
        copyReq.setCadType(4);
        list.add(this.getCadDesignInfo(copyReq));
        list.add(this.getCadCamPathLocator(req.getWorkspace(), req.getScanSourcePath(), req.getOrderId(),
                String.valueOf(time)));
        // Its PathLocator and callbacks stay in the default work folder, so UPLink names that one.
        list.add(this.getCadUPLink(req.getWorkspace(), path, req.getOrderId(),
                0, null));
        list.add(this.getCamDesignInfo(req, time));
        list.add(this.getUPLinkChairInfo("1", req.getProcessFile(), req.getScanSourcePath()));
        return list;
    }

    /**
     * Returns design info plus PathLocator, and adds UPLink.json only for cadType 1, placing it in
     * the CAD software folder from the registry.
     */
    private List<WriteFileDto> getCadWriteFileList(StartCadReq req, long time, String labOrderNum,
                                                   String orderFolderPath) {
        Map<String, String> map = RegistryUtil.getInfo(req.getRegistryList());
        String path = map.get(RegistryUtil.PATH);

        List<WriteFileDto> list = new ArrayList<>();
        list.add(this.getCadDesignInfo(req));
        list.add(this.getCadPathLocator(req.getWorkspace(), req.getScanSourcePath(), req.getOrderId(), labOrderNum,
                String.valueOf(time), req.getCadType(), orderFolderPath));
        if (req.getCadType() == 1) {
            list.add(this.getCadUPLink(req.getWorkspace(), path, req.getOrderId(), req.getCadType(), orderFolderPath));
        }
        return list;
    }

    /**
     * Writes UPLink.json into the CAD software's install folder. cadFilePath and cadVersion are
     * empty and cadType defaults to "0". Types 0 and 4 name the CAD/CAM work folder; type 5 names
     * the CAD work folder with cadType left at "0". Any other type names the CAD work folder and
     * writes its own number, so type 1 gives "1". cadType must be non-null because it is unboxed.
     */
    private WriteFileDto getCadUPLink(String workspace, String cadSoftPath, String orderId, Integer cadType, String orderFolderPath) {
        Order order = orderService.getOrderById(orderId);

        Map<String, String> data = new HashMap<>();
        data.put("cadFilePath", "");
        data.put("cadVersion", "");
        data.put("cadType", "0");
        if (cadType == 0 || cadType == 4) {
            data.put("designPath",
                    orderFolderPath == null ? PathUtil.cadCamWorkPath(workspace, orderId, order.getLabOrderNum()) :
                            PathCustomizeUtil.cadCamWorkPath(orderFolderPath));
        } else {
            if (cadType == 5) {
                data.put("designPath",
                        orderFolderPath == null ? PathUtil.cadWorkPath(workspace, orderId, order.getLabOrderNum()) :
                                PathCustomizeUtil.cadWorkPath(orderFolderPath));
            } else {
                data.put("cadType", String.valueOf(cadType));
                data.put("designPath",
                        orderFolderPath == null ? PathUtil.cadWorkPath(workspace, orderId, order.getLabOrderNum()) :
                                PathCustomizeUtil.cadWorkPath(orderFolderPath));
            }
        }

        WriteFileDto writeFile = new WriteFileDto();
        writeFile.setData(data);
        writeFile.setFilePath(cadSoftPath + "UPLink.json");
        writeFile.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFile;
    }

    /**
     * The scan source path is passed as given. The output folder is keyed by the launch timestamp
     * and the temp folder by cadType, and the file sits in the CAD work folder of the selected
     * layout.
     */
    private WriteFileDto getCadPathLocator(String workspace, String scanSourcePath, String orderId, String labOrderNum
            , String version, Integer cadType, String orderFolderPath) {
        Map<String, String> data = new HashMap<>();
        data.put("inputPath", scanSourcePath);
        data.put("outputPath",
                orderFolderPath == null ? PathUtil.cadOutputPath(workspace, orderId, labOrderNum, version) :
                        PathCustomizeUtil.cadOutputPath(orderFolderPath, version));
        data.put("cadTempPath",
                orderFolderPath == null ? PathUtil.cadTempPath(workspace, orderId, labOrderNum, cadType) :
                        PathCustomizeUtil.cadTempPath(orderFolderPath, cadType));

        WriteFileDto writeFile = new WriteFileDto();
        writeFile.setData(data);
        String cadPath = orderFolderPath == null ? PathUtil.cadWorkPath(workspace, orderId, labOrderNum) :
                PathCustomizeUtil.cadWorkPath(orderFolderPath);
        writeFile.setFilePath(cadPath + "PathLocator.json");
        writeFile.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFile;
    }

    /**
     * Every path is passed through PathUtil.getLocalPath. The temp folder uses cadType 0, and the
     * file goes in the default CAD/CAM work folder whatever custom folder the request names.
     */
    private WriteFileDto getCadCamPathLocator(String workspace, String scanSourcePath, String orderId,
                                              String version) {
        Order order = orderService.getOrderById(orderId);
        Map<String, String> data = new HashMap<>();
        data.put("inputPath", PathUtil.getLocalPath(scanSourcePath));
        data.put("outputPath",
                PathUtil.getLocalPath(PathUtil.cadCamOutputPathForCad(workspace, orderId, order.getLabOrderNum(),
                        version)));
        data.put("cadTempPath",
                PathUtil.getLocalPath(PathUtil.cadTempPath(workspace, orderId, order.getLabOrderNum(),
                        0)));

        WriteFileDto writeFile = new WriteFileDto();
        writeFile.setData(data);
        writeFile.setFilePath(PathUtil.cadCamWorkPath(workspace, orderId, order.getLabOrderNum()) + "PathLocator.json");
        writeFile.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFile;
    }

    /**
     * Like the CAD/CAM locator, but the output goes to the timestamped CAD output folder and the
     * temp folder uses cadType 3. The file is written in the default CAD work folder.
     */
    private WriteFileDto getAiCadPathLocator(String workspace, String scanSourcePath, String orderId, String time) {
        Order order = orderService.getOrderById(orderId);

        Map<String, String> data = new HashMap<>();
        data.put("inputPath", PathUtil.getLocalPath(scanSourcePath));
        data.put("outputPath",
                PathUtil.getLocalPath(PathUtil.cadOutputPath(workspace, orderId, order.getLabOrderNum(), time)));
        data.put("cadTempPath", PathUtil.getLocalPath(PathUtil.cadTempPath(workspace, orderId, order.getLabOrderNum(),
                3)));

        WriteFileDto writeFile = new WriteFileDto();
        writeFile.setData(data);
        writeFile.setFilePath(PathUtil.cadWorkPath(workspace, orderId, order.getLabOrderNum()) + "PathLocator.json");
        writeFile.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFile;
    }

    /**
     * The content depends on the request's cadType and processFile as read by
     * cadParamBuildService. The file is placed by plain concatenation onto the scan source path.
     */
    private WriteFileDto getCadDesignInfo(StartCadReq req) {
        WriteFileDto writeFile = new WriteFileDto();
        writeFile.setData(cadParamBuildService.startCadDesignInfo(req));
        writeFile.setFilePath(req.getScanSourcePath() + "UPLinkDesignInfo.json");
        writeFile.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFile;
    }

    /**
     * step is "0" when processFile is null or 0 and "1" otherwise; for example processFile 2 gives
     * step "1". processFile itself is stored as given, possibly null. The map mixes strings and
     * integers, so the JSON types differ per key.
     */
    private WriteFileDto getUPLinkChairInfo(String startType, Integer processFile, String scanSourcePath) {
        Map<String, Object> data = new HashMap<>();
        data.put("startType", startType);
        data.put("firstStart", "1");

        if (processFile == null || processFile == 0) {
            data.put("step", "0");
        } else {
            data.put("step", "1");
        }

        data.put("processFile", processFile);
        data.put("processCloudFile", 1);

        WriteFileDto writeFile = new WriteFileDto();
        writeFile.setData(data);
        writeFile.setFilePath(scanSourcePath + "UPLinkChair.json");
        writeFile.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFile;
    }

    /**
     * The current staff id must be present and numeric: requireNonNull throws on null and
     * parseLong throws on other text. The CAM output folder is keyed by the launch timestamp, and
     * callbacks are aimed at this station's host and port under /cloudServer/cloud/cadcam/.
     */
    private WriteFileDto getCamDesignInfo(StartCadCamReq req, Long time) {
        Order order = orderService.getOrderById(req.getOrderId());

        CadCamDesignInfoDto data = new CadCamDesignInfoDto();
        data.setStrategy(PathUtil.camStrategy(req.getWorkspace()));
        data.setStaffId(Long.parseLong(Objects.requireNonNull(SecurityContext.getStaffId())));
        data.setOutputCamPath(PathUtil.getLocalPath(PathUtil.cadCamOutputPathForCam(req.getWorkspace(), req.getOrderId()
                , order.getLabOrderNum(), String.valueOf(time))));
        data.setNcCallBackType(TaskTypeEnum.CHAIR_CAM_UPLOAD.getCode());
        data.setOrigin("http://" + SecurityContext.getLocalIP() + ":" + SecurityContext.getLocalPort());
        data.setPath("/cloudServer/cloud/cadcam/");

        List<StyleUnit> unitList = styleUnitService.getStyleUnitByOrderId(req.getOrderId());
        // One tooth entry per style unit. The material name is translated with fallback, and the
        // user-material id must parse as an integer.
        List<CadCamToothDto> toothList = unitList.stream().map(unit -> {
            CadCamToothDto tooth = new CadCamToothDto();
            tooth.setTooth(unit.getTooth());
            tooth.setColor(unit.getColorName());
            tooth.setMaterial(
                    i18nService.translationFallback(I18nTypeEnum.MATERIAL_BRAND, unit.getUserMaterialName()));
            tooth.setMaterialId(Integer.valueOf(unit.getUserMaterialId()));
            return tooth;
        }).collect(Collectors.toList());
        data.setToothList(toothList);

        WriteFileDto writeFile = new WriteFileDto();
        writeFile.setData(data);
        writeFile.setFilePath(req.getScanSourcePath() + "UPLinkCamInfo.json");
        writeFile.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFile;
    }

    /**
     * Uses the registry folder as given, without normalising it. The language is sent twice, under
     * uplinkLanguage and under language, with the same translated value.
     */
    private ExeStartDto getExeStart(String orderId, String startVersion, List<RegistryDto> registryList) {
        Map<String, String> map = RegistryUtil.getInfo(registryList);
        String softPath = map.get(RegistryUtil.PATH);
        String app = map.get(RegistryUtil.APP);

        List<String> extraParamList = new ArrayList<>();
        extraParamList.add("ordersId=" + orderId);
        extraParamList.add("orderSource=UPLink");
        extraParamList.add("uplinkLanguage=" + TransLanguageUtil.languageTrans(SecurityContext.getLanguage()));
        extraParamList.add("startVersion=" + startVersion);
        extraParamList.add("--offline");
        extraParamList.add("language=" + TransLanguageUtil.languageTrans(SecurityContext.getLanguage()));

        ExeStartDto exeStart = new ExeStartDto();
        exeStart.setPath(softPath);
        exeStart.setName(app);
        exeStart.setExtraParamList(extraParamList);

        return exeStart;
    }

    /**
     * Creates the order's OrderCad or resets the existing one at each launch. It clears the
     * scan-source, order-info, AI status, AI error and reset flags to 0 and stores cadType and the
     * current staff. gmtCreate is set only on creation.
     */
    @Override
    public void safeGetOrUpdateOrderCad(String orderId, Integer cadType) {
        String orderCadId = null;
        // Locking on the interned id makes concurrent calls for the same order inside this JVM run
        // the find-then-save sequence one at a time, so two launches cannot both see no OrderCad
        // and insert two. A null orderId throws here.
        synchronized (orderId.intern()) {
            OrderCad orderCad = this.getByOrderId(orderId);
            if (orderCad == null) {
                orderCad = new OrderCad();
                orderCad.setGmtCreate(DateUtil.nowByStamp());
            }
            orderCad.setOrderId(orderId);
            orderCad.setScanSourceFlag(0);
            orderCad.setOrderInfoFlag(0);
            orderCad.setCadType(cadType);
            orderCad.setAiCadStatus(0);
            orderCad.setAiCadErrStatus(0);
            orderCad.setOrderResetStatus(0);
            orderCad.setLastDesignStaffId(SecurityContext.getStaffId());

            // Whether to insert or update depends on whether the document already had an id, which
            // is the case only when getByOrderId found it.
            if (orderCad.getId() == null) {
                this.save(orderCad);
            } else {
                this.updateById(orderCad);
            }
            orderCadId = orderCad.getId();
        }

    }

    /**
     * Sets scanSourceFlag to 1 when the order has at least one scan model, oral scan or
     * repair-design model. The update matches by order id, so an order with no OrderCad yet is
     * left unchanged. The next launch resets the flag to 0.
     */
    @Override
    public void setScanSourceFlagUpdateIfNeed(String orderId) {
        long count = orderModelService.lambdaQuery().eq(OrderModel::getOrderId, orderId)
                .in(OrderModel::getType, Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code,
                        ModelTypeEnum.ME_REPAIR_DESIGN.code)).count();
        if (count > 0) {
            this.updateScanSourceFlag(orderId, 1);
        }
    }

    /**
     * Sets orderInfoFlag to 1 when the set of style-type/tooth pairs has changed. Only style type
     * and tooth are compared, so a changed material or colour alone does not set the flag.
     */
    @Override
    public void setOrderInfoFlagUpdateIfNeed(String orderId, List<StyleUnit> oldList, List<StyleUnit> newList) {
        int oldCount = oldList == null ? 0 : oldList.size();
        int newCount = newList == null ? 0 : newList.size();
        // Both sides empty, or null, means nothing to compare, and the flag is left as it is.
        if (oldCount == 0 && newCount == 0) {
            return;
        }
        if (oldCount != newCount) {
            this.updateOrderInfoFlag(orderId, 1);
            return;
        }
        // Keys look like styleType-tooth, for example 3-11. Same-sized lists [3-11, 3-21] and
        // [3-11, 5-21] differ at 5-21, so the flag is set. A duplicate key within oldList makes
        // Collectors.toMap throw IllegalStateException.
        Map<String, StyleUnit> map = oldList.stream()
                .collect(Collectors.toMap(k -> k.getStyleType() + "-" + k.getTooth(), v -> v));
        for (StyleUnit newUnit : newList) {
            if (!map.containsKey(newUnit.getStyleType() + "-" + newUnit.getTooth())) {
                this.updateOrderInfoFlag(orderId, 1);
                return;
            }
        }
    }

    @Override
    public Boolean getScanSourceFlag(String orderId) {
        OrderCad cad = this.getByOrderId(orderId);
        return cad != null && cad.getScanSourceFlag() != null && cad.getScanSourceFlag() == 1;
    }

    /**
     * All three flags are false when the order has no OrderCad. Otherwise each is true only when
     * its stored value is exactly 1.
     */
    @Override
    public CadFlagStatusRes getCadFlagStatus(String orderId) {
        CadFlagStatusRes res = new CadFlagStatusRes();
        OrderCad orderCad = this.getByOrderId(orderId);
        if (orderCad == null) {
            res.setScanSourceChange(false);
            res.setOrderInfoChange(false);
            res.setOrderResetStatus(false);
            return res;
        }
        res.setScanSourceChange(orderCad.getScanSourceFlag() != null && orderCad.getScanSourceFlag() == 1);
        res.setOrderInfoChange(orderCad.getOrderInfoFlag() != null && orderCad.getOrderInfoFlag() == 1);
        res.setOrderResetStatus(orderCad.getOrderResetStatus() != null && orderCad.getOrderResetStatus() == 1);
        return res;
    }

    /**
     * Clears the order's CAD_TEMP models through orderModelService.clearModel. The storage paths
     * it returns are passed to minioService for asynchronous removal. No OrderCad field is written
     * here.
     */
    @Override
    public void updateOrderCadResetStatus(String orderId) {
        List<String> deletePathList = orderModelService.clearModel(orderId,
                Collections.singletonList(ModelTypeEnum.CAD_TEMP.code));
        minioService.removeAsyncSneakyThrow(deletePathList);
    }

    @Override
    public void deleteByOrderId(String orderId) {
        Query query = Query.query(Criteria.where("orderId").is(orderId));
        mongoTemplate.remove(query, OrderCad.class);
    }

    /**
     * Removes the OrderCad documents of every listed order in one $in query.
     */
    @Override
    public void deleteByOrderId(List<String> orderIds) {
        Query query = Query.query(Criteria.where("orderId").in(orderIds));
        mongoTemplate.remove(query, OrderCad.class);
    }

    /**
     * Expects at most one OrderCad per order; safeGetOrUpdateOrderCad creates one only when this
     * lookup finds none.
     */
    @Override
    public OrderCad getByOrderId(String orderId) {
        return lambdaQuery().eq(OrderCad::getOrderId, orderId).one();
    }

    /**
     * Checks run in a fixed order and the first match wins: rod gives 3, wax 2, basic 1, and
     * anything else, including no style units, gives 0. For example, an order whose only units are
     * TOOTH_BRIDGE_TYPE fails the rod check and passes the wax check, so it returns 2 even though
     * the basic list also contains that type.
     */
    @Override
    public Integer judgeUpCad(String orderId) {
        List<StyleUnit> list = styleUnitService.getStyleUnitByOrderId(orderId);
        if (CollectionUtils.isEmpty(list)) {
            return 0;
        }
        if (this.judgeRodCad(list)) {
            return 3;
        }

        if (this.judgeWaxCad(list)) {
            return 2;
        }

        if (this.judgeBasicCad(list)) {
            return 1;
        }
        return 0;
    }

    /**
     * Matches by order id; an order without an OrderCad is left unchanged.
     */
    public void updateScanSourceFlag(String orderId, Integer flag) {
        lambdaUpdate().set(OrderCad::getScanSourceFlag, flag).eq(OrderCad::getOrderId, orderId).update();
    }

    public void updateOrderInfoFlag(String orderId, Integer flag) {
        lambdaUpdate().set(OrderCad::getOrderInfoFlag, flag).eq(OrderCad::getOrderId, orderId).update();
    }

    /**
     * Every unit's style must be in the basic list. Then each unit with repairType 1 must have
     * units with repairType 0 on the same tooth, and all of those must be full crowns or back-cut
     * crowns.
     */
    private boolean judgeBasicCad(List<StyleUnit> list) {
        List<Integer> basicSupports = Arrays.asList(ToothEnum.TOOTH_INNER_CROWN_TYPE.code,
                ToothEnum.TOOTH_FULL_CROWN_TYPE.code, ToothEnum.TOOTH_CROWN_BACK_CUT_TYPE.code,
                ToothEnum.TOOTH_INLAY_TYPE.code, ToothEnum.TOOTH_HIGH_INLAY_TYPE.code, ToothEnum.TOOTH_VENEER_TYPE.code,
                ToothEnum.TOOTH_INNER_CROWN_BRIDGE_TYPE.code, ToothEnum.TOOTH_FULL_CROWN_BRIDGE_TYPE.code,
                ToothEnum.TOOTH_CROWN_BACK_CUT_BRIDGE_TYPE.code, ToothEnum.TOOTH_BRIDGE_TYPE.code,
                ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_TYPE.code,
                ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_MANUAL_POSITIONING_TYPE.code,
                ToothEnum.TOOTH_SCREW_RETAINED_TYPE.code,
                ToothEnum.TOOTH_SCREW_RETAINED_MANUAL_POSITIONING_TYPE.code);
        for (StyleUnit unit : list) {
            if (!basicSupports.contains(unit.getStyleType()))
                return false;
        }

        List<Integer> basicCrowns =
                Arrays.asList(ToothEnum.TOOTH_FULL_CROWN_TYPE.code, ToothEnum.TOOTH_CROWN_BACK_CUT_TYPE.code);
        // Groups the repairType-0 units by tooth, so each repairType-1 unit can find the units on
        // its own tooth.
        Map<String, List<StyleUnit>> toothRepairMap = list.stream().filter(u -> u.getRepairType() == 0)
                .collect(Collectors.groupingBy(StyleUnit::getTooth));
        List<StyleUnit> plants =
                list.stream().filter(u -> u.getRepairType() == 1).collect(Collectors.toList());
        for (StyleUnit plant : plants) {
            List<StyleUnit> units = toothRepairMap.get(plant.getTooth());
            // A personalised abutment with no repairType-0 unit on its tooth is accepted alone and
            // skips the checks below. If units exist, they must all be basic crowns.
            if (plant.getStyleType() == ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_TYPE.code) {
                if (CollectionUtils.isEmpty(units))
                    continue;
                if (basicCrownsExtracted(basicCrowns, units))
                    return false;
                if (basicCrownsExtracted(basicCrowns, units))
                    return false;
            }
            // Any other repairType-1 style needs a crown on the same tooth. For example, a
            // screw-retained unit on tooth 11 with nothing else on 11 makes the order fail.
            if (CollectionUtils.isEmpty(units))
                return false;
            //判断冠
            if (basicCrownsExtracted(basicCrowns, units))
                return false;
        }

        return true;
    }

    /**
     * Returns true as soon as one unit's style is outside basicCrowns. An empty list returns
     * false.
     */
    private static boolean basicCrownsExtracted(List<Integer> basicCrowns, List<StyleUnit> units) {
        for (StyleUnit unit : units) {
            if (!basicCrowns.contains(unit.getStyleType()))
                return true;
        }
        return false;
    }

    /**
     * Accepted only when every unit is a wax full crown, wax back-cut crown, wax bridge or bridge.
     */
    private boolean judgeWaxCad(List<StyleUnit> list) {
        List<Integer> waxSupport = Arrays.asList(ToothEnum.TOOTH_WAX_FULL_CROWN_TYPE.code,
                ToothEnum.TOOTH_WAX_CROWN_BACK_CUT_TYPE.code, ToothEnum.TOOTH_WAX_BRIDGE_TYPE.code,
                ToothEnum.TOOTH_BRIDGE_TYPE.code);
        for (StyleUnit unit : list) {
            if (!waxSupport.contains(unit.getStyleType()))
                return false;
        }
        return true;
    }

    /**
     * Every unit must be a personalised abutment or a rod clamp, with at least one of each. Every
     * abutment tooth must fall inside the union of the rod clamps' comma-separated tooth lists.
     */
    private boolean judgeRodCad(List<StyleUnit> list) {
        List<Integer> rodSupports = Arrays.asList(ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_TYPE.code,
                ToothEnum.TOOTH_ROD_CLAMP_TYPE.code);
        for (StyleUnit unit : list) {
            if (!rodSupports.contains(unit.getStyleType()))
                return false;
        }
        List<String> abutmentTeeth = list.stream()
                .filter(u -> u.getStyleType() == ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_TYPE.code)
                .map(StyleUnit::getTooth).collect(Collectors.toList());
        List<String> rodTeeth =
                list.stream().filter(u -> u.getStyleType() == ToothEnum.TOOTH_ROD_CLAMP_TYPE.code)
                        .map(StyleUnit::getTooth)
                        .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(abutmentTeeth) || CollectionUtils.isEmpty(rodTeeth)) {
            return false;
        }
        // Splits each rod-clamp tooth field on commas. For example "11,12,13" and "21" give {11,
        // 12, 13, 21}, so abutments on 11 and 21 pass and one on 14 fails.
        Set<String> rodScope = rodTeeth.stream().map(s -> s.split(",")).map(Arrays::asList)
                .flatMap(Collection::stream).collect(Collectors.toSet());
        for (String s : abutmentTeeth) {
            if (!rodScope.contains(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the order's scanner record exists and its isContraJaw is TRUE; a null value
     * counts as false.
     */
    @Override
    public boolean judgeAiCad(String orderId) {
        OrderScanner orderScanner = orderScannerService.getScannerByOrderId(orderId);
        return orderScanner != null && Boolean.TRUE.equals(orderScanner.getIsContraJaw());
    }

    @Override
    public int judgeAiCadV2(String orderId) {
        List<StyleUnit> teeth = styleUnitService.getStyleUnitByOrderId(orderId);
        // 过滤出非全冠 嵌体 贴面的牙位
        List<Integer> styles = Arrays.asList(ToothEnum.TOOTH_FULL_CROWN_TYPE.code,
                ToothEnum.TOOTH_INLAY_TYPE.code,
                ToothEnum.TOOTH_VENEER_TYPE.code);
        // Any unit that is not a full crown, inlay or veneer gives 3 before the balance is read.
        if (teeth.stream().anyMatch(t -> !styles.contains(t.getStyleType()))) {
            return 3;
        }
        Order order = orderService.getById(orderId);
        Integer quantity = aiCrownService.getCacheBalance().getQuantity();

        // Teeth already deducted on the order are subtracted from the count. For example, 4 teeth
        // with 1 deducted and a balance of 2 need 3, which exceeds 2 and gives 7; a balance of 3
        // gives 1.
        int needCount = (order.getAiCrownDeductionQuantity() != null ? teeth.size() -
                order.getAiCrownDeductionQuantity() : teeth.size());
        if (needCount > quantity) return 7;
        return 1;
    }

    @Override
    public Boolean judgeCadCam(String orderId) {
        List<StyleUnit> list = styleUnitService.getStyleUnitByOrderId(orderId);
        // More than three style units rules CAD/CAM out before any style or material is checked.
        if (list.size() > 3) {
            return false;
        }
        Set<Integer> styleTypes =
                list.stream().map(StyleUnit::getStyleType).collect(Collectors.toSet());
        Set<Integer> supportStyles = this.cadCamSupportStyles();
        for (Integer styleType : styleTypes) {
            if (!supportStyles.contains(styleType)) {
                return false;
            }
        }

        // Material names are compared exactly, case included, against "Glass" and
        // "CompositedPMMA"; a null name fails.
        Set<String> materials =
                list.stream().map(StyleUnit::getMaterialName).collect(Collectors.toSet());
        Set<String> supportMaterials = this.cadCamSupportMaterials();
        for (String materialName : materials) {
            if (!supportMaterials.contains(materialName)) {
                return false;
            }
        }

        Set<String> mIds =
                list.stream().map(StyleUnit::getUserMaterialId).collect(Collectors.toSet());
        List<UserMaterial> userMaterialList = userMaterialService.getByIds(mIds);
        // Any fetched user material whose shapeType is not the porcelain cube code, including a
        // null shapeType, makes the order unsupported.
        List<UserMaterial> notCubes = userMaterialList.stream()
                .filter(m -> !Integer.valueOf(EmbryopieceEnum.PORCELAIN_CUBE.getCode()).equals(m.getShapeType()))
                .collect(Collectors.toList());
        return notCubes.isEmpty();
    }

    @Override
    public List<OrderCad> getByOrderIds(Collection<String> orderIds) {
        return lambdaQuery().in(OrderCad::getOrderId, orderIds).list();
    }

    /**
     * Stores the progress status first and then pushes it, so a client reacting to the push reads
     * the stored value.
     */
    @Override
    public void pushAiCadStatus(String orderId, Integer status) {
        log.info("push aiCad status, orderId: {}, status: {} ", orderId, status);
        this.updateAiCadProgressStatus(orderId, status);
        messagePushService.pushAiCadStatus(orderId, status);
    }

    /**
     * Sets aiCadStatus to 4, which getAiCadPendingRecord still counts as pending, and stores the
     * error code before pushing the error message.
     */
    @Override
    public void pushErrorMsg(String orderId, Integer status) {
        log.info("push aiCad error msg, orderId: {}, status: {} ", orderId, status);
        this.updateAiCadStatus(orderId, 4);
        this.updateAiCadErrStatus(orderId, status);
        messagePushService.pushAiCadErrorMsg(orderId, status);
    }

    @Override
    public void updateAiCadStatus(String orderId, int status) {
        lambdaUpdate().set(OrderCad::getAiCadStatus, status).eq(OrderCad::getOrderId, orderId).update();
    }

    /**
     * Returns the scan models together with the unconfirmed AI result, so a preview can show the
     * design against its source scans.
     */
    @Override
    public List<OrderModel> getAiCadPreviewModels(String orderId) {
        List<Integer> codes = List.of(
                ModelTypeEnum.SCAN_MODEL.code,
                ModelTypeEnum.SCAN_ORAL.code,
                ModelTypeEnum.ME_REPAIR_DESIGN.code,
                ModelTypeEnum.AI_CAD_UNCONFIRMED.code
        );
        return orderModelService.getModel(orderId, codes);
    }

    /**
     * Sets aiCadStatus to 2, which is outside the pending set, and confirms the AI models. Only
     * when the order is still in the DESIGN tech state does it also move the order to PROCESSING,
     * set its CAD status to 1, clear the go-back mark and push NEW_ORDER_PROCESS.
     */
    @Override
    public void aiCadConfirm(String orderId) {
        this.updateAiCadStatus(orderId, 2);
        orderModelService.updateAiCadModelConfirm(orderId);
        Order order = orderService.getOrderById(orderId);
        if (TechEnum.DESIGN.code.equals(order.getTech())) {
            orderService.updateOrderTech(orderId, TechEnum.PROCESSING.code);
            orderRepository.updateCadStatus(orderId, 1);
            orderExtRepository.clearGoBack(orderId);
            messagePushService.orderNewsPushAll(MessageType.NEW_ORDER_PROCESS,
                    Collections.singletonList(order.getId()));
        }
    }

    /**
     * The current staff member's own pending AI CAD record, if any, plus the order ids of every
     * pending AI CAD for any staff. Pending means cadType 5 with aiCadStatus 1, 3 or 4.
     */
    @Override
    public AiCadRecordRes getAiCadPendingRecord() {
        String staffId = SecurityContext.getStaffId();
        AiCadRecordRes res = new AiCadRecordRes();
        OrderCad orderCad =
                this.lambdaQuery()
                        .eq(OrderCad::getLastDesignStaffId, staffId)
                        .eq(OrderCad::getCadType, 5)
                        .in(OrderCad::getAiCadStatus, List.of(1, 3, 4))
                        .one();
        if (orderCad != null) {
            res.setCurrentStaffInProcessRecord(BeanCopierUtil.copy(orderCad, AiCadPendingRecordDto.class));
        }

        List<String> allOrderIds =
                this.lambdaQuery()
                        .eq(OrderCad::getCadType, 5)
                        .in(OrderCad::getAiCadStatus, List.of(1, 3, 4))
                        .list().stream().map(OrderCad::getOrderId).toList();
        res.setAllInProgressOrderIds(allOrderIds);
        return res;
    }

    /**
     * Zeroes the AI status, progress and error fields together, which takes the order out of the
     * pending set.
     */
    @Override
    public void resetAiCadErrorStatus(String orderId) {
        this.lambdaUpdate().set(OrderCad::getAiCadStatus, 0).set(OrderCad::getAiCadProgressStatus, 0)
                .set(OrderCad::getAiCadErrStatus, 0).eq(OrderCad::getOrderId, orderId).update();
    }

    /**
     * Builds the design info from a request that carries only the order id and cadType 2; every
     * other request field stays null.
     */
    @Override
    public Object getCadDesignInfo(String orderId) {
        StartCadReq req = new StartCadReq();
        req.setOrderId(orderId);
        req.setCadType(2);

        return cadParamBuildService.startCadDesignInfo(req);
    }

    /**
     * The output folder is keyed by a fresh timestamp; the custom-folder branch takes its own
     * fresh timestamp. Each tooth gets cloud paths for its zip and picture under the CAD_UPLOAD
     * task type, and a repeated tooth keeps the later entry.
     */
    @Override
    public ShapingModelPathRes getShapingModelPath(ShapingModelPathReq req) {
        Order order = orderService.getById(req.getOrderId());
        String output = PathUtil.cadOutputPath(req.getWorkspace(), req.getOrderId(), order.getLabOrderNum(),
                String.valueOf(DateUtil.nowByStamp()));
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);
        if (orderFolderPath != null) {
            output = PathCustomizeUtil.cadOutputPath(orderFolderPath, String.valueOf(DateUtil.nowByStamp()));
        }

        Map<String, CadPathDto> map = new HashMap<>();
        for (ShapingModelPathReq.UploadModelDto tooth : req.getTeeth()) {
            String zipPath =
                    cloudPathService.getCloudPath(req.getOrderId(), TaskTypeEnum.CAD_UPLOAD.getCode(), tooth.getZipName());
            String picPath =
                    cloudPathService.getCloudPath(req.getOrderId(), TaskTypeEnum.CAD_UPLOAD.getCode(), tooth.getPicName());

            CadPathDto path = new CadPathDto(zipPath, picPath);
            map.put(tooth.getTooth(), path);
        }

        ShapingModelPathRes res = new ShapingModelPathRes();
        res.setOutputPath(output);
        res.setUploadPath(map);

        return res;
    }

    @Override
    public void uploadCadModel(UploadCadModelReq req) {
        Order order = orderService.getById(req.getOrderId());
        List<StyleUnit> units = styleUnitService.getStyleUnitByOrderId(req.getOrderId());
        // Keyed by tooth; when two style units share a tooth, the first one is kept. A model whose
        // tooth has no unit passes null to buildCadModel.
        Map<String, StyleUnit> unitMap = units.stream().collect(Collectors.toMap(StyleUnit::getTooth, s -> s, (a, b) -> a));

        List<String> deleteTeeth = new ArrayList<>();
        List<OrderModel> cadModels = new ArrayList<>();
        // Each model gets its own timestamp. The stored path and screenshot come straight from the
        // request, overriding whatever buildCadModel set.
        for (UploadCadModelDto model : req.getModels()) {
            BigDecimal[] boundingBox = new BigDecimal[] {model.getWidth(), model.getLength(), model.getHeight()};
            BigDecimal[] areaAndPerimeter = new BigDecimal[] {model.getArea(), model.getPerimeter()};
            long now = DateUtil.nowByStamp();
            OrderModel cadModel = orderModelService.buildCadModel(model.getName(), order,
                    unitMap.get(model.getTooth()),
                    boundingBox, areaAndPerimeter, null, now);
            cadModel.setPath(model.getPath());
            cadModel.setCadModelScreenshots(model.getPicPath());
            cadModels.add(cadModel);
            deleteTeeth.add(cadModel.getTooth());
        }

        // Existing CAD models for the uploaded teeth are deleted before the batch save, so a
        // re-upload replaces rather than duplicates them. Teeth not in this upload are kept.
        orderModelService.deleteCadModel(req.getOrderId(), deleteTeeth);
        orderModelService.saveBatch(cadModels);

        // Runs after the save, passing the same model objects as just saved.
        aiCrownService.saveAiCrownStl(req.getOrderId(), cadModels);
    }

    /**
     * Maps the files of the first upload group to upload-path DTOs, one per file other than type
     * 10. The type-10 file's path is attached to the 1–9 models as their extension file.
     */
    @Override
    public List<DentureCadModelUploadPathDto> getDentureCadUploadPath(DentureCadUploadTaskReq req) {
        List<DentureCadModelUploadPathDto> files = new ArrayList<>();

        // getFirst throws NoSuchElementException when uploadFiles is empty; an empty file list in
        // the first group returns an empty result.
        List<DentureCadFileDto> uploads = req.getUploadFiles().getFirst().getFiles();
        if (ObjectUtils.isEmpty(uploads)) return List.of();
        // A type-10 file is required whenever files are present; orElseThrow throws
        // NoSuchElementException without one.
        String extension = uploads.stream().filter(f -> f.getFileType().intValue() == 10)
                .findAny().map(DentureCadFileDto::getFilePath).orElseThrow();

        // Ids start one past the current maximum and advance for every non-type-10 file, including
        // NC and type-above-10 files that do not use them. With a maximum of 41 and files [10, 0,
        // 3, 3], the NC file takes 42 unused, and the two type-3 files get zip ids 43 and 44.
        Integer maxId = orderModelService.getMaxId().intValue() + 1;
        Order order = orderService.getById(req.getOrderId());
        for (DentureCadFileDto upload: uploads) {
            if (upload.getFileType().intValue() == 10) continue;

            DentureCadModelUploadPathDto dto = new DentureCadModelUploadPathDto();
            files.add(dto);
            dto.setModelName(upload.getFileName());
            dto.setModelPath(upload.getFilePath());
            dto.setDentureCadModelType(upload.getFileType());

            // Type 0 is an NC file. It needs blankInfo for height and brand, and its cloud path is
            // keyed by file name.
            if (upload.getFileType().intValue() == 0) {
                dto.setNcFileType(upload.getNcFileType());
                dto.setBlankHeight(upload.getBlankInfo().getBlankHeight());
                dto.setBrandName(upload.getBlankInfo().getBrandName());

                dto.setOssPath(cloudPathService.getDentureCadPath(req.getOrderId(), upload.getFileName()));
            } else if (upload.getFileType().intValue() > 10) {
                dto.setOssPath(cloudPathService.getDentureCadPath(req.getOrderId(), upload.getFileName()));
            } else {
                dto.setExtensionFile(extension);
                dto.setPicFilePath(upload.getPicName());
                dto.setZipPath(PathUtil.dentureCadZipPath(req.getWorkspace(), order.getId(), order.getLabOrderNum(),
                        maxId));
                String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);
                if (orderFolderPath != null) {
                    dto.setZipPath(PathCustomizeUtil.dentureCadZipPath(orderFolderPath, maxId));
                }
                dto.setDentureCadModelSeg(upload.getSeg());
                dto.setOssPath(cloudPathService.getDentureCadPath(req.getOrderId(), maxId));
                // The picture's cloud path uses only the last path segment of the local picture
                // file.
                if (dto.getPicFilePath() != null) {
                    String picFileName = new File(dto.getPicFilePath()).getName();
                    dto.setPicOssPath(cloudPathService.getDentureCadPath(req.getOrderId(), picFileName));
                }
                dto.setWavySheetId(upload.getWavySheetId());
            }
            // Increments even for NC and type-above-10 files, so ids stay distinct across the
            // whole upload.
            maxId++;
        }

        return files;
    }

    /**
     * Stores the denture design results and moves the order on. It picks a default material,
     * rebuilds the denture models, records CAD completion, creates CAM and NC records for each NC
     * file and sets the tech state from which file kinds arrived.
     */
    @Override
    public void saveDentureCadModel(DentureCadModelSaveReq req) {
        Order order = orderService.getOrderById(req.getOrderId());
        UserMaterial material;
        // Without processType, productionProcess 2 picks BicolorPMMA. With processType 0 and
        // cuttingProcessType 4, BicolorPMMA is picked too; every other case picks PMMA.
        if (order.getFullMouthOrder().getProcessType() == null) {
            if (order.getFullMouthOrder().getProductionProcess() == 2) {
                material = userMaterialService.getDefaultUserMaterial("BicolorPMMA", 1);
            } else {
                material = userMaterialService.getDefaultUserMaterial("PMMA", 1);
            }
        } else {
            if (order.getFullMouthOrder().getProcessType() == 0 && order.getFullMouthOrder().getCuttingProcessType() == 4) {
                material = userMaterialService.getDefaultUserMaterial("BicolorPMMA", 1);
            } else {
                material = userMaterialService.getDefaultUserMaterial("PMMA", 1);
            }
        }

        // One timestamp for all CAD models. The request models are then split by type: 0 is NC, 11
        // to 18 are finished teeth, below 10 (except 0) are CAD models, and types 10 and 19 and
        // above become no model.
        long now = DateUtil.nowByStamp();
        // 构建NC
        List<DentureCadModelDto> ncFiles =
                req.getModels().stream().filter(f -> f.getDentureCadModelType().intValue() == 0).toList();

        List<OrderModel> finishedTeethModels =
                req.getModels().stream().filter(f -> f.getDentureCadModelType().intValue() > 10 && f.getDentureCadModelType().intValue() < 19)
                        .map(f -> orderModelService.buildFinishTeethModel(order, f, ModelTypeEnum.FINISHED_TEETH.code)).toList();
        // 其他格式 不需要排版的按其他全口牙模构建
        List<OrderModel> cadModels = req.getModels().stream().filter(f -> f.getDentureCadModelType().intValue() != 0 && f.getDentureCadModelType().intValue() < 10).map(f -> {
            // Models with needNest FALSE skip the material and are stored as other denture teeth.
            // A null needNest goes through buildCadModel with the chosen material.
            if (Boolean.FALSE.equals(f.getNeedNest())) {
                return orderModelService.buildFinishTeethModel(order, f, ModelTypeEnum.OTHER_DENTURE_CAD_TEETH.code);
            }
            return orderModelService.buildCadModel(order, f, material, now);
        }).toList();
        // 按是否有nc和成品牙设置cam状态
        for (OrderModel cadModel : cadModels) {
            // Any NC file gives every CAD model status 2. Otherwise, finished teeth with
            // millMethod "1" give 1, and other millMethods give 0 to types 3 and 4 and 2 to the
            // rest. With neither NC nor finished teeth the status is 0.
            if (!ncFiles.isEmpty()) {
                cadModel.setCamStatus(2);
            } else if (!finishedTeethModels.isEmpty()) {
                // millMethod must be non-null here, as equals is called on it.
                if (req.getMillMethod().equals("1")) {
                    cadModel.setCamStatus(1);
                } else {
                    boolean is34 = cadModel.getDentureCadModelType() == 3 || cadModel.getDentureCadModelType() == 4;
                    cadModel.setCamStatus(is34 ? 0 : 2);
                }
            } else {
                cadModel.setCamStatus(0);
            }
            // 打印工艺时改为成品牙类型
            if (order.getFullMouthOrder().getProcessType() != null && order.getFullMouthOrder().getProcessType().intValue() == 1) {
                // With processType 1 the model type is overwritten for every CAD model,
                // needNest-false ones included. printingProcessType 0 gives
                // OTHER_DENTURE_CAD_TEETH, any other value FINISHED_TEETH.
                cadModel.setType(ModelTypeEnum.FINISHED_TEETH.code);
                if (order.getFullMouthOrder().getPrintingProcessType() == 0) {
                    cadModel.setType(ModelTypeEnum.OTHER_DENTURE_CAD_TEETH.code);
                }
            }
        }

        // 删除文件
        orderModelService.deleteDentureCadModel(order.getId());
        // All earlier denture models are deleted first, so a repeated save replaces the previous
        // design; empty groups are skipped.
        if (!cadModels.isEmpty()) {
            orderModelService.saveBatch(cadModels);
        }
        if (!finishedTeethModels.isEmpty()) {
            orderModelService.saveBatch(finishedTeethModels);
        }
        orderOperationService.record(req.getOrderId(), OrderOptType.CAD_FINISH.code);

        // The CAD status is set to 1 whatever file kinds were received.
        orderRepository.updateCadStatus(req.getOrderId(), 1);

        Equipment equipment = null;
        // The equipment is looked up only when a strategy machine id is given; without it, NC
        // files are recorded but not queued.
        if (req.getLocalServerMachineId() != null) {
            equipment = equipmentRepository.getByStrategyMachineConfigId(req.getLocalServerMachineId());
        }

        // Each NC file gets a material matched to its brand, its own CAM record and an NC record.
        // It joins the CAM queue only when equipment was found, and a processing operation is
        // logged for it.
        for (DentureCadModelDto ncFile : ncFiles) {
            UserMaterial userMaterial = getDentureCadMaterial(order.getFullMouthOrder().getProductionProcess(), ncFile.getBrandName());
            // "-1" stands in for the equipment id on the CAM record when no equipment was found.
            String equipmentId = equipment == null ? "-1" : equipment.getId();
            // cam队列
            OrderCam cam = orderCamService.saveDentureCadCam(userMaterial, equipmentId, ncFile.getBlankHeight());
            // 保存Nc
            String ncFileId = orderCamNcFileService.saveNc(ncFile, cam);
            if (equipment != null) {
                camQueueService.addCamQueue(cam);
            }
            orderOperationService.recordProcessing(req.getOrderId(), null, ncFile.getPath(),
                    ncFileId, cam.getId(), cam.getBatch(), equipment == null ? null : equipment.getId(),
                    equipment == null ? null : equipment.getName(), false);
        }
        // 推送
        if (equipment != null) {
            // Notifies the cnc topic and the machine's online-info channel once after all NC
            // files, not once per file.
            messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, equipment.getId());
            onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));
        }
        // 状态流转
        if (!ncFiles.isEmpty()) {
            // NC files move the order to PROCESSED. Finished teeth alone move it to FINISH with
            // millMethod "1", otherwise to PROCESSING. With neither, it goes to PROCESSING. Each
            // branch pushes the matching notice.
            orderService.updateOrderTech(req.getOrderId(), TechEnum.PROCESSED.code);
            messagePushService.orderNewsPushAll(MessageType.NEW_ORDER_PROCESSED, Collections.singletonList(order.getId()));
        } else if (!finishedTeethModels.isEmpty()){
            if (req.getMillMethod().equals("1")) {
                orderService.updateOrderTech(req.getOrderId(), TechEnum.FINISH.code);
                messagePushService.orderNewsPushAll(MessageType.NEW_ORDER_FINISH, Collections.singletonList(order.getId()));
            } else {
                orderService.updateOrderTech(req.getOrderId(), TechEnum.PROCESSING.code);
                messagePushService.orderNewsPushAll(MessageType.NEW_ORDER_PROCESS, Collections.singletonList(order.getId()));
            }
        } else {
            orderService.updateOrderTech(req.getOrderId(), TechEnum.PROCESSING.code);
            messagePushService.orderNewsPushAll(MessageType.NEW_ORDER_PROCESS, Collections.singletonList(order.getId()));
        }
    }

    /**
     * Picks BicolorPMMA for productionProcess 2, otherwise PMMA, regardless of processType. It
     * returns the first user material of that name and brand, or saves a copy of the default one
     * under the brand.
     */
    private UserMaterial getDentureCadMaterial(Integer productionProcess, String brand) {
        String material = productionProcess == 2 ? "BicolorPMMA" : "PMMA";
        List<UserMaterial> list = userMaterialService.getList(1, material, brand);
        if (!list.isEmpty()) {
            // 找到则直接使用
            return list.getFirst();
        }
        // 没找到则拷贝默认
        UserMaterial userMaterial = userMaterialService.getDefaultUserMaterial(material, 1);
        // Clearing the id makes save store a new document instead of changing the default. For
        // example, brand "Acme" gets category "General" and name "Acme-General".
        userMaterial.setId(null);
        userMaterial.setBrand(brand);
        userMaterial.setCategory("General");
        userMaterial.setUserMaterialName(brand + "-" + userMaterial.getCategory());
        userMaterial.setSysId(null);
        userMaterial.setIsSysDefault(false);
        userMaterial.setIsCommonUse(false);
        userMaterial.setIsDefault(false);
        userMaterial.setGmtCreate(DateUtil.nowByStamp());
        userMaterial.setGmtModified(userMaterial.getGmtCreate());
        userMaterial.setIsDelete(false);

        userMaterialService.save(userMaterial);
        return userMaterial;
    }

    private void updateAiCadProgressStatus(String orderId, Integer status) {
        lambdaUpdate().set(OrderCad::getAiCadProgressStatus, status).eq(OrderCad::getOrderId, orderId).update();
    }

    private void updateAiCadErrStatus(String orderId, Integer status) {
        lambdaUpdate().set(OrderCad::getAiCadErrStatus, status).eq(OrderCad::getOrderId, orderId).update();
    }

    /**
     * Returns a new set on each call, holding full crown, inlay, veneer and high inlay, which
     * judgeCadCam checks each distinct style type against.
     */
    private Set<Integer> cadCamSupportStyles() {
        Set<Integer> styleTypes = new HashSet<>();
        styleTypes.add(ToothEnum.TOOTH_FULL_CROWN_TYPE.code);
        styleTypes.add(ToothEnum.TOOTH_INLAY_TYPE.code);
        styleTypes.add(ToothEnum.TOOTH_VENEER_TYPE.code);
        styleTypes.add(ToothEnum.TOOTH_HIGH_INLAY_TYPE.code);
        return styleTypes;
    }

    /**
     * Returns a new set of the two material names judgeCadCam accepts.
     */
    private Set<String> cadCamSupportMaterials() {
        Set<String> materials = new HashSet<>();
        materials.add("Glass");
        materials.add("CompositedPMMA");
        return materials;
    }
}
