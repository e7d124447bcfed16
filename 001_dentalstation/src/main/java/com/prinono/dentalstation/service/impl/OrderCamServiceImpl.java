/*
 * Creates, edits and lists CAM orders (OrderCam) in MongoDB and links them to order models, jigs
 * and blanks. addCam and saveCam store a cam and bind or create its blank through updateBlank and
 * extractedBlank. addCamModelDetail attaches models as detail rows. startCam is locked per cam id;
 * it marks the cam as camStatus 1 and returns what the client needs to launch the external CAM
 * program. When that program reports back, handleTask queues an upload for each folder and file
 * and moves the auto-cam record's status through judgeFail. The page and group methods build
 * Criteria queries over models or cams and then fill display fields in bulk, with afterQuery
 * shared by the cam lists. State lives only in the database and the injected services, and the
 * per-id locks rely on interned id strings.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.cnc.networkhandler.operation.OnlineInfoCommandService;
import com.prinono.dentalstation.dao.BlankMaterialColorMapper;
import com.prinono.dentalstation.entity.entity.mongo.Color;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterialSpecification;
import com.prinono.dentalstation.entity.entity.sys.BlankMaterialColor;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.request.AddCamJigReq;
import com.prinono.dentalstation.entity.request.AddCamReq;
import com.prinono.dentalstation.entity.request.AddCamSysEmbryopieceReq;
import com.prinono.dentalstation.entity.request.AutoCamBatchPageReq;
import com.prinono.dentalstation.entity.request.CamAndModelNumReq;
import com.prinono.dentalstation.entity.request.HistoryCamPageReq;
import com.prinono.dentalstation.entity.request.ToCamPageReq;
import com.prinono.dentalstation.entity.response.AutoCamBatchResp;
import com.prinono.dentalstation.entity.response.BlankMaterialColorResp;
import com.prinono.dentalstation.entity.response.CamAndModelNumResp;
import com.prinono.dentalstation.entity.response.CamDigitalModelResp;
import com.prinono.dentalstation.entity.response.OrderCamResp;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.repository.BlankRepository;
import com.prinono.dentalstation.repository.ColorRepository;
import com.prinono.dentalstation.repository.OrderCamPrintFileRepository;
import com.prinono.dentalstation.repository.OrderExtRepository;
import com.prinono.dentalstation.repository.StrategyConfigRepository;
import com.prinono.dentalstation.repository.StrategyJigRepository;
import com.prinono.dentalstation.repository.StrategyMachineConfigRepository;
import com.prinono.dentalstation.repository.StrategyPavilionFileRepository;
import com.prinono.dentalstation.service.AutoCamBatchService;
import com.prinono.dentalstation.service.AutoCamConfigService;
import com.prinono.dentalstation.service.BlankService;
import com.prinono.dentalstation.service.CamQueueService;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.CloudService;
import com.prinono.dentalstation.service.ColorService;
import com.prinono.dentalstation.service.EmbryopieceService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.EquipmentSiloService;
import com.prinono.dentalstation.service.LocalFileService;
import com.prinono.dentalstation.service.MaterialService;
import com.prinono.dentalstation.service.MessageWebSocketService;
import com.prinono.dentalstation.service.OrderAutoCamService;
import com.prinono.dentalstation.service.OrderCamDetailService;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.ServerDynamicConfigService;
import com.prinono.dentalstation.service.StrategyService;
import com.prinono.dentalstation.service.StyleUnitService;
import com.prinono.dentalstation.service.SyncCamService;
import com.prinono.dentalstation.service.UploadTaskService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.service.UserMaterialSpecificationService;
import com.prinono.dentalstation.service.WavySheetService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.MongoHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.bson.types.Decimal128;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import com.alibaba.fastjson.JSON;
import com.prinono.dentalstation.entity.dto.EncryptionStartCamParamDto;
import com.prinono.dentalstation.entity.dto.ExeStartDto;
import com.prinono.dentalstation.entity.dto.WriteFileDto;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamDetail;
import com.prinono.dentalstation.entity.enums.FileMethodEnum;
import com.prinono.dentalstation.entity.enums.OrderOptType;
import com.prinono.dentalstation.entity.request.StartCamReq;
import com.prinono.dentalstation.entity.request.UpdateCamReq;
import com.prinono.dentalstation.entity.response.StartCamRes;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.util.CryptoUtil;
import com.prinono.dentalstation.util.PathUtil;
import java.util.Collections;
import java.util.HashSet;
import org.jetbrains.annotations.NotNull;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.prinono.dentalstation.entity.dto.StartCamParamDto;
import com.prinono.dentalstation.entity.dto.autocam.FunctionControlDto;
import com.prinono.dentalstation.entity.dto.strategy.StartCamStrategyMachineDto;
import com.prinono.dentalstation.entity.entity.mongo.AutoCamConfig;
import com.prinono.dentalstation.entity.entity.mongo.OrderAutoCam;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.enums.AutoCamConfigEnum;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.entity.enums.ToothEnum;
import com.prinono.dentalstation.entity.request.OrderCamDownloadReq;
import com.prinono.dentalstation.entity.response.CamTempDownloadRes;
import com.prinono.dentalstation.util.RegistryUtil;
import com.prinono.dentalstation.util.TransLanguageUtil;
import java.util.Objects;
import com.prinono.dentalstation.entity.dto.CamDetailMaterialDto;
import com.prinono.dentalstation.entity.dto.CamDetailSpecificationDto;
import com.prinono.dentalstation.entity.dto.EquipmentModelDto;
import com.prinono.dentalstation.entity.dto.HistoryCamDto;
import com.prinono.dentalstation.entity.entity.mongo.CamQueue;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyJig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.entity.enums.CamQueueStatusEnum;
import com.prinono.dentalstation.frame.model.SortModel;
import com.prinono.dentalstation.entity.dto.CamDetailModelDto;
import com.prinono.dentalstation.entity.dto.CamJigDto;
import com.prinono.dentalstation.entity.dto.NcFileDto;
import com.prinono.dentalstation.entity.dto.blank.Embryopiece;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamPrintFile;
import com.prinono.dentalstation.entity.enums.GroupHeightEnum;
import com.prinono.dentalstation.entity.enums.NCStatusEnum;
import com.prinono.dentalstation.entity.response.CamDetailResp;
import com.prinono.dentalstation.entity.response.ModelColorGroup;
import com.prinono.dentalstation.entity.response.ModelHeightGroup;
import java.util.Comparator;
import org.jetbrains.annotations.Nullable;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.util.StringUtils;
import com.prinono.dentalstation.entity.dto.SimpleUserMaterialDto;
import com.prinono.dentalstation.entity.request.CompletelyDeleteReq;
import com.prinono.dentalstation.entity.request.RecommendEmbReq;
import com.prinono.dentalstation.entity.response.ModelCamRecordItemResp;
import com.prinono.dentalstation.entity.response.ModelMaterialGroup;
import com.prinono.dentalstation.entity.response.OrderCamModelResp;
import com.anwen.mongo.conditions.query.LambdaQueryChainWrapper;
import com.anwen.mongo.conditions.update.LambdaUpdateChainWrapper;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;
import com.prinono.dentalstation.entity.dto.CamCallBackDto;
import com.prinono.dentalstation.entity.dto.CamUploadFileDto;
import com.prinono.dentalstation.entity.dto.ForkCamDto;
import com.prinono.dentalstation.entity.dto.upload.CamAutoErrorModelDto;
import com.prinono.dentalstation.entity.dto.upload.CamBaseFileDto;
import com.prinono.dentalstation.entity.dto.upload.CamModelDto;
import com.prinono.dentalstation.entity.entity.mongo.CamAutoErrorCollet;
import com.prinono.dentalstation.entity.entity.mongo.CamAutoErrorModel;
import com.prinono.dentalstation.entity.entity.mongo.CamAutoErrorNc;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.entity.entity.mongo.EquipmentSilo;
import com.prinono.dentalstation.entity.enums.OrderAutoCamStatusEnum;
import com.prinono.dentalstation.entity.request.CamUploadTaskReq;
import com.prinono.dentalstation.entity.response.CamEquipmentSilo;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import java.util.Collection;
import java.util.HashMap;
import org.springframework.util.CollectionUtils;
import com.prinono.dentalstation.entity.dto.upload.CamAutoErrorDto;
import com.prinono.dentalstation.entity.dto.upload.CamAutoErrorNcDto;
import com.prinono.dentalstation.entity.dto.upload.CamFolderDto;
import com.prinono.dentalstation.entity.request.CamOldModelReq;
import com.prinono.dentalstation.entity.response.CamOldModelRes;
import com.prinono.dentalstation.entity.response.HistoryUserMaterialRse;
import com.prinono.dentalstation.entity.dto.ExportCamOrderDto;
import com.prinono.dentalstation.entity.dto.strategy.CamStrategyDownloadFilesDto;
import com.prinono.dentalstation.entity.dto.synccam.OrderInfo;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyConfig;
import com.prinono.dentalstation.entity.enums.MachineTemplateIdEnum;
import com.prinono.dentalstation.entity.request.ExportCamOrderReq;
import com.prinono.dentalstation.entity.request.ImportCamOrderReq;
import com.prinono.dentalstation.entity.request.SendNcReq;
import com.prinono.dentalstation.entity.request.StartCamDownloadStrategyReq;
import com.prinono.dentalstation.entity.response.ExportCamOrderRes;
import com.prinono.dentalstation.entity.response.ImportCamOrderRes;
import com.prinono.dentalstation.entity.response.StrategyMachineResp;
import com.prinono.dentalstation.entity.xml.OrderInfoXml;
import com.prinono.dentalstation.frame.xml.XmlParser;
import com.prinono.dentalstation.util.FileUtil;
import com.prinono.dentalstation.util.LocalFileUtil;

/**
 * Spring service over the OrderCam collection. ServiceImpl<OrderCam> supplies getById, getByIds,
 * save, updateById and the lambdaQuery and lambdaUpdate chains used below. MongoTemplate and
 * MongoHelper are used where a hand-built Criteria query, a field projection, an aggregation or
 * paging is needed.
 */
@Slf4j
@Service
public class OrderCamServiceImpl extends ServiceImpl<OrderCam> implements OrderCamService {


    /**
     * This class reads jigs for porcelain-cube and bar-stock cams, while round-cake cams carry
     * specification, colour and material on the OrderCam itself.
     */
    @Autowired
    private OrderCamJigService orderCamJigService;
    /**
     * Each OrderCamDetail links one model to one cam, with a sort number used as the box number
     * and a count of copies.
     */
    @Autowired
    private OrderCamDetailService orderCamDetailService;
    @Autowired
    private OrderModelService orderModelService;
    @Autowired
    private EmbryopieceService embryopieceService;
    @Autowired
    private LocalFileService localFileService;
    @Autowired
    private OrderCamNcFileService orderCamNcFileService;
    @Autowired
    private OrderService orderService;
    /**
     * Used for paged queries that return a PageResult and for loading models by a set of ids.
     */
    @Autowired
    private MongoHelper mongoHelper;
    /**
     * Used directly where a query needs raw Criteria, field projections, aggregations, distinct
     * values or removals from the auto-cam error collections.
     */
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private EquipmentService equipmentService;
    @Autowired
    private OrderOperationService orderOperationService;
    @Autowired
    private BlankMaterialColorMapper blankMaterialColorMapper;
    @Autowired
    private ColorRepository colorRepository;
    @Autowired
    private EquipmentSiloService equipmentSiloService;
    @Autowired
    private CamQueueService camQueueService;
    @Autowired
    private UserMaterialService userMaterialService;
    @Autowired
    private MessageWebSocketService messageWebSocketService;
    @Autowired
    private OnlineInfoCommandService onlineInfoCommandService;
    @Autowired
    private StyleUnitService styleUnitService;
    @Autowired
    private UserMaterialSpecificationService userMaterialSpecificationService;
    @Autowired
    private CloudPathService cloudPathService;
    @Autowired
    private UploadTaskService uploadTaskService;
    @Autowired
    private OrderAutoCamService orderAutoCamService;
    @Autowired
    private CloudService cloudService;
    @Autowired
    private AutoCamConfigService autoCamConfigService;
    @Autowired
    private AutoCamBatchService autoCamBatchService;
    @Autowired
    private BlankRepository blankRepository;
    @Autowired
    private BlankService blankService;
    @Autowired
    private MaterialService materialService;
    @Autowired
    private OrderExtRepository orderExtRepository;
    @Autowired
    private StrategyService strategyService;
    @Autowired
    private StrategyMachineConfigRepository strategyMachineConfigRepository;
    @Autowired
    private ColorService colorService;
    @Autowired
    private StrategyJigRepository strategyJigRepository;
    @Autowired
    private SyncCamService syncCamService;
    @Autowired
    private StrategyConfigRepository strategyConfigRepository;
    @Autowired
    private StrategyPavilionFileRepository strategyPavilionFileRepository;

    @Autowired
    private ServerDynamicConfigService serverDynamicConfigService;

    /**
     * Its port is put into the request address inside the encrypted start parameters.
     */
    @Autowired
    private ServerProperties serverProperties;

    /**
     * Removes a cam's stored order file when the cam is completely deleted.
     */
    @Autowired
    private MinioService minioService;

    @Autowired
    private OrderCamPrintFileRepository orderCamPrintFileRepository;

    @Autowired
    private WavySheetService wavySheetService;

    /**
     * Groups every blank-material-colour row by material name and, for each material, loads the
     * Color entities named in that group. The result has one entry per material with its colours,
     * in HashMap iteration order rather than name order.
     */
    @Override
    public List<BlankMaterialColorResp> getColorList() {
        List<BlankMaterialColorResp> list = new ArrayList<>();
        List<BlankMaterialColor> blankMaterialColors = blankMaterialColorMapper.getAll();
        Map<String, List<BlankMaterialColor>> blankMap = blankMaterialColors.stream().collect(Collectors.groupingBy(BlankMaterialColor::getMaterialName));
        for (Map.Entry<String, List<BlankMaterialColor>> entry : blankMap.entrySet()) {
            List<Color> colorList = new ArrayList<>(colorRepository.getByNames(entry.getValue().stream().map(BlankMaterialColor::getColorName).toList()));
            BlankMaterialColorResp blankMaterialColorResp = new BlankMaterialColorResp();
            blankMaterialColorResp.setMaterialName(entry.getKey());
            blankMaterialColorResp.setColorList(colorList);
            list.add(blankMaterialColorResp);
        }
        return list;
    }

    /**
     * Returns the blank shapes for a user material. Bar-stock and porcelain-cube materials are
     * expanded from their stored specifications by EmbryopieceService. Any other shape type
     * returns an empty list. The user material must exist, because its shape type is read without
     * a null check.
     */
    @Override
    public List<SysEmbryopiece> getEmbryopiecesByUserMaterialId(String userMaterialId) {
        List<SysEmbryopiece> list = new ArrayList<>();
        UserMaterial userMaterial = userMaterialService.getById(userMaterialId);
        List<UserMaterialSpecification> specificationList = userMaterialSpecificationService.getByUserMaterialId(userMaterialId);

        //棒料
        if (userMaterial.getShapeType() == EmbryopieceEnum.BAR_STOCK.getCode()) {
            embryopieceService.barStokExtracted(list, specificationList);
        }
        //素瓷块
        if (userMaterial.getShapeType() == EmbryopieceEnum.PORCELAIN_CUBE.getCode()) {
            embryopieceService.porcelainCubeExtracted(list, userMaterial, specificationList);
        }
        return list;
    }

    /**
     * Collects five counts for one screen by running each listing query and keeping only its
     * totalSize. The counts therefore follow exactly the same filters as the pages themselves. A
     * null sub-request falls back to an empty filter of the matching type.
     */
    @Override
    public CamAndModelNumResp getCamModelNum(CamAndModelNumReq req) {
        CamAndModelNumResp camAndModelNumResp = new CamAndModelNumResp();
        // Page 1 with size 1 is enough, since only the total is read from each result.
        Integer current = 1;
        Integer size = 1;
        PageQuery<ToCamPageReq> processModelNumPage = new PageQuery<>();
        processModelNumPage.setFilter(req.getProcessModelNumReq() == null ? new ToCamPageReq() : req.getProcessModelNumReq());
        // When the caller gives a filter, this writes into the caller's own object. True makes
        // getOrderModelQuery select models with camStatus 0.
        processModelNumPage.getFilter().setCamType(true);
        processModelNumPage.setCurrent(current);
        processModelNumPage.setSize(size);
        PageResult<CamDigitalModelResp> camModelPage = this.toCamModelPage(processModelNumPage);
        camAndModelNumResp.setProcessModelNum(camModelPage.getTotalSize());

        PageQuery<ToCamPageReq> processedModelNumPage = new PageQuery<>();
        processedModelNumPage.setFilter(req.getProcessedModelNumReq() == null ? new ToCamPageReq() : req.getProcessedModelNumReq());
        // False selects models whose camStatus is not 0, sorted by their CAM change time.
        processedModelNumPage.getFilter().setCamType(false);
        processedModelNumPage.setCurrent(current);
        processedModelNumPage.setSize(size);
        PageResult<CamDigitalModelResp> camModeledPage = this.toCamModelPage(processedModelNumPage);
        camAndModelNumResp.setProcessedModelNum(camModeledPage.getTotalSize());

        PageQuery<HistoryCamPageReq> blankNumPage = new PageQuery<>();
        blankNumPage.setFilter(req.getCamNumReq() == null ? new HistoryCamPageReq() : req.getCamNumReq());
        blankNumPage.setCurrent(current);
        blankNumPage.setSize(size);
        PageResult<OrderCamResp> blankPageResult = blankService.historyBlankPage(blankNumPage);
        camAndModelNumResp.setBlankNum(blankPageResult.getTotalSize());

        // The blank count above and this cam count share the same HistoryCamPageReq instance when
        // one is given.
        PageQuery<HistoryCamPageReq> camNumPage = new PageQuery<>();
        camNumPage.setFilter(req.getCamNumReq() == null ? new HistoryCamPageReq() : req.getCamNumReq());
        camNumPage.setCurrent(current);
        camNumPage.setSize(size);
        PageResult<OrderCamResp> orderCamRespPageResult = this.historyCamPage(camNumPage);
        camAndModelNumResp.setCamNum(orderCamRespPageResult.getTotalSize());

        PageQuery<AutoCamBatchPageReq> autoCamBatchPageReq = new PageQuery<>();
        autoCamBatchPageReq.setFilter(req.getAutoCamBatchPageReq() == null ? new AutoCamBatchPageReq() : req.getAutoCamBatchPageReq());
        autoCamBatchPageReq.setCurrent(current);
        autoCamBatchPageReq.setSize(size);
        autoCamBatchPageReq.getFilter().setType(0);
        PageResult<AutoCamBatchResp> autoCamBatchRespPageResult = autoCamBatchService.autoCamBatchPage(autoCamBatchPageReq);
        camAndModelNumResp.setAutoCamBatchNum(autoCamBatchRespPageResult.getTotalSize());

        PageQuery<AutoCamBatchPageReq> camBatchPageReq = new PageQuery<>();
        camBatchPageReq.setFilter(req.getAutoCamBatchPageReq() == null ? new AutoCamBatchPageReq() : req.getAutoCamBatchPageReq());
        camBatchPageReq.setCurrent(current);
        camBatchPageReq.setSize(size);
        // Both batch counts share one AutoCamBatchPageReq instance when the caller gives one. Type
        // is set to 0, the first count runs, then type is overwritten with 1 for the second count,
        // so these steps must keep this order.
        camBatchPageReq.getFilter().setType(1);
        PageResult<AutoCamBatchResp> camBatchRespPageResult = autoCamBatchService.autoCamBatchPage(camBatchPageReq);
        camAndModelNumResp.setCamBatchNum(camBatchRespPageResult.getTotalSize());

        return camAndModelNumResp;
    }

    /**
     * Pages order models through getOrderModelQuery, copies them into response objects and fills
     * display fields with toCamModelPageExtracted. Page number, size and totals are passed through
     * from the Mongo page unchanged.
     */
    @Override
    public PageResult<CamDigitalModelResp> toCamModelPage(PageQuery<ToCamPageReq> pageQuery) {
        Query query = getOrderModelQuery(pageQuery.getFilter());
        PageResult<OrderModel> page = mongoHelper.pageQuery(query, OrderModel.class, pageQuery.getSize(), pageQuery.getCurrent());
        List<CamDigitalModelResp> list = BeanCopierUtil.copyList(page.getContentData(), CamDigitalModelResp.class);
        toCamModelPageExtracted(list);

        return new PageResult<>(page.getPageNum(), page.getPageSize(), page.getTotalSize(), page.getTotalPages(), list);
    }

    /**
     * Loads the user materials for the whole page in one call, then fills each row's shape type,
     * tooth count, two-decimal heights and a default enlarge scale. An empty page returns early
     * and skips the material lookup.
     */
    private void toCamModelPageExtracted(List<CamDigitalModelResp> list) {
        if (list.isEmpty()) {
            return;
        }
        Set<String> userMaterialIds = list.stream().map(CamDigitalModelResp::getUserMaterialId).collect(Collectors.toSet());
        Map<String, UserMaterial> userMaterialMap = userMaterialService.getUserMaterialMap(userMaterialIds);
        for (CamDigitalModelResp e : list) {
            // A model without a user material, or with one that is gone, has no shape type.
            UserMaterial userMaterial = userMaterialMap.get(e.getUserMaterialId());
            e.setShapeType(userMaterial == null ? null : userMaterial.getShapeType());
            // Tooth is a comma-separated list, so "11,12,13" gives a tooth count of 3. Each row is
            // expected to carry a tooth value.
            String[] split = e.getTooth().split(",");
            e.setToothNum(split.length);


            // Heights are rounded half up to two decimals, so 9.875 becomes 9.88. A row without a
            // recommended height takes the rounded CAD height instead.
            e.setCadModelHeight(e.getCadModelHeight() == null ? null : e.getCadModelHeight().setScale(2, RoundingMode.HALF_UP));
            if (e.getRecommendHeight() == null) {
                e.setRecommendHeight(e.getCadModelHeight());
            } else {
                e.setRecommendHeight(e.getRecommendHeight().setScale(2, RoundingMode.HALF_UP));
            }

            // Only rows without a stored scale get a default. The default is 1.2500 when the
            // system material is exactly "Zirconia" (case-sensitive), otherwise 1.0000.
            if (e.getEnlargeScale() == null) {
                if (e.getMaterialName() != null && e.getMaterialName().equals("Zirconia")) {
                    e.setEnlargeScale("1.2500");
                } else {
                    e.setEnlargeScale("1.0000");
                }
            }
        }
    }

    /**
     * Builds the order-model filter shared by the to-cam page and the condition group views. Each
     * optional filter is ANDed in only when it is present, and the height ranges are ORed with
     * each other. The result is always limited to CAD models with a non-empty path that are not
     * deleted.
     */
    private Query getOrderModelQuery(ToCamPageReq filter) {
        Query query = new Query();
        Criteria criteria = new Criteria();
        // Both ends of a time range are required; a range with only a start or only an end is
        // ignored.
        if (!ObjectUtils.isEmpty(filter.getStartEnterTime()) && !ObjectUtils.isEmpty(filter.getEndEnterTime())) {
            criteria.and("gmtCreate").gte(filter.getStartEnterTime()).lte(filter.getEndEnterTime());
        }
        if (!ObjectUtils.isEmpty(filter.getStartDeliverTime()) && !ObjectUtils.isEmpty(filter.getEndDeliverTime())) {
            criteria.and("deliverTime").gte(filter.getStartDeliverTime()).lte(filter.getEndDeliverTime());
        }

        if (filter.getRedoModel() != null) {
            criteria.and("redoModel").is(filter.getRedoModel());
        }

        if (filter.getBoxNum() != null) {
            criteria.and("boxNum").is(filter.getBoxNum());
        }

        List<Criteria> criteriaList = new ArrayList<>();
        if (!ObjectUtils.isEmpty(filter.getCadModelHeights())) {
            List<String> cadModelHeights = filter.getCadModelHeights();
            for (String cadModelHeight : cadModelHeights) {
                // Each height entry is either "low-high", matched inclusively, or a single value
                // used only as a lower bound. For example, "10-12" keeps 10 ≤ recommendHeight ≤
                // 12. Values are passed as Decimal128, the BSON decimal type.
                String[] strings = cadModelHeight.split("-");
                if (strings.length != 2) {
                    criteriaList.add(Criteria.where("recommendHeight").gte(new Decimal128(new BigDecimal(strings[0]))));
                } else {
                    criteriaList.add(Criteria.where("recommendHeight").gte(new Decimal128(new BigDecimal(strings[0]))).lte(new Decimal128(new BigDecimal(strings[1]))));
                }
            }
        }

        if (!ObjectUtils.isEmpty(filter.getLabOrderNum())) {
            // Pattern.quote turns the input into a literal, so this is a plain substring match.
            // Characters such as "." or "+" are not read as regex syntax.
            criteria.and("labOrderNum").regex(Pattern.quote(filter.getLabOrderNum()));
        }

        if (!ObjectUtils.isEmpty(filter.getCustomerName())) {
            criteria.and("customerName").regex(Pattern.quote(filter.getCustomerName()));
        }

        if (!ObjectUtils.isEmpty(filter.getMaterialNames())) {
            criteria.and("materialName").in(filter.getMaterialNames());
        }
        if (!ObjectUtils.isEmpty(filter.getUserMaterialNames())) {
            criteria.and("userMaterialName").in(filter.getUserMaterialNames());
        }
        if (!ObjectUtils.isEmpty(filter.getUserMaterialIds())) {
            criteria.and("userMaterialId").in(filter.getUserMaterialIds());
        }
        if (!ObjectUtils.isEmpty(filter.getColorNames())) {
            criteria.and("colorName").in(filter.getColorNames());
        }
        // All height ranges go into one $or, so a model that matches any chosen range passes.
        if (!ObjectUtils.isEmpty(criteriaList)) {
            criteria.orOperator(criteriaList);
        }
        // Only an explicit false selects models already sent to CAM (camStatus not 0), sorted by
        // their CAM change time. Null or true selects camStatus 0, newest created first. The id is
        // the second sort key, so pages stay stable when times are equal.
        if (filter.getCamType() != null && !filter.getCamType()) {
            criteria.and("camStatus").ne(0);
            query.with(Sort.by(Sort.Order.desc("camGmtModified"), Sort.Order.desc("id")));
        } else {
            criteria.and("camStatus").is(0);
            query.with(Sort.by(Sort.Order.desc("gmtCreate"), Sort.Order.desc("id")));
        }

        criteria.and("type").is(ModelTypeEnum.CAD_MODEL.code);
        // nin with "" and null drops models whose path is empty, null or absent.
        criteria.and("path").nin("", null);
        criteria.and("isDelete").is(false);
        query.addCriteria(criteria);
        return query;
    }

    /**
     * Saves the cam; for a single specification, saveCam also binds its blank. When a list of
     * specifications is given, it then saves one jig per specification and binds blanks for them.
     * Returns the new cam id.
     */
    @Override
    public String addCam(AddCamReq req) {
        long time = DateUtil.nowByStamp();
        //保存damOrder
        OrderCam orderCam = saveCam(req, time);
        if (!ObjectUtils.isEmpty(req.getSpecifications())) {
            //保存camJig
            saveCamJigs(req, orderCam);
        }
        if (!ObjectUtils.isEmpty(req.getFileModelIds())) {
        }
        return orderCam.getId();
    }

    /**
     * Adds jigs to an existing cam and creates a fresh blank for each new specification, pointing
     * each blank at the cam. Unlike extractedBlank, it never looks for an existing blank to reuse.
     */
    @Override
    public void addCamJigs(AddCamJigReq req) {
        OrderCam orderCam = this.getById(req.getCamOrderId());
        //保存camJig
        addOrderCamJigs(req.getCamOrderId(), req.getSpecifications());
        //保存新的坯料
        for (AddCamSysEmbryopieceReq specification : req.getSpecifications()) {
            String blankId = blankService.saveBlankForAddCam(specification, orderCam);
            blankRepository.updateCamId(blankId, orderCam.getId());
        }
    }

    /**
     * The first specification sets the cam's type, strategy machine, jig and batch. The batch is
     * "<time stamp>-<system material name>", except for a sync request, which keeps the first
     * specification's own batch.
     */
    private void saveCamJigs(AddCamReq req, OrderCam orderCam) {
        List<OrderCamJig> orderCamJigs = addOrderCamJigs(orderCam.getId(), req.getSpecifications());
        orderCam.setType(req.getSpecifications().getFirst().getType());
        orderCam.setStrategyMachineId(req.getSpecifications().getFirst().getStrategyMachineId());
        orderCam.setJigId(req.getSpecifications().getFirst().getJigId());
        //落批次
        orderCam.setBatch(DateUtil.nowByStamp() + "-" + req.getSpecifications().getFirst().getSysMaterialName());
        if (req.getIsSync()) {
            orderCam.setBatch(req.getSpecifications().getFirst().getBatch());
        }
        // The cam name falls back to the batch computed just above.
        orderCam.setCamName(req.getCamName() == null ? orderCam.getBatch() : req.getCamName());
        this.updateById(orderCam);
        // Set only on the in-memory object, after updateById has run. updateBlank synchronizes on
        // this value, so it must not be null when updateBlank is called.
        orderCam.setSpecification(orderCamJigs.getFirst().getSpecification());
        updateBlank(orderCam, req);
    }

    /**
     * Copies each specification into a jig for the cam and clears colorschemeJson on each copy.
     * The colour comes from the given colorId or, failing that, from a lookup by colour name. All
     * jigs are stored in one batch save.
     */
    private List<OrderCamJig> addOrderCamJigs(String orderCamId, List<AddCamSysEmbryopieceReq> specifications) {
        List<OrderCamJig> orderCamJigs = new ArrayList<>();
        for (AddCamSysEmbryopieceReq specification : specifications) {
            OrderCamJig orderCamJig = BeanCopierUtil.copy(specification, OrderCamJig.class);
            orderCamJig.setCamId(orderCamId);
            // The name lookup runs even when a colorId is given; its result is only used as the
            // fallback.
            Color color = colorRepository.getByName(specification.getColorName());
            orderCamJig.setColor(colorService.getColorDtoByColorId(specification.getColorId() != null ? specification.getColorId() : color.getId()));
            orderCamJig.setColorschemeJson(null);
            orderCamJigs.add(orderCamJig);
        }
        orderCamJigService.saveBatch(orderCamJigs);
        return orderCamJigs;
    }



    /**
     * Creates the OrderCam document. A single specification, when given, is copied as the base,
     * and then the request fields are applied. A blank id overrides batch, name, scale, silo,
     * machine, jig and colour with the values from that blank. Fixed starting values follow:
     * camStatus 2, not deleted, exhausted, ncShow false, and the flags default to false.
     */
    @NotNull
    private OrderCam saveCam(AddCamReq addCamReq, long nowByStamp) {
        OrderCam orderCam = new OrderCam();
        if(!ObjectUtils.isEmpty(addCamReq.getSpecification())) {
            orderCam = BeanCopierUtil.copy(addCamReq.getSpecification(), OrderCam.class);
        }
        orderCam.setEnlargeScale(addCamReq.getEnlargeScale());
        // At this point the batch can only come from the copied specification, so the name may
        // still be null. A blank id below replaces it.
        orderCam.setCamName(addCamReq.getCamName() == null ? orderCam.getBatch() : addCamReq.getCamName());
        orderCam.setSilo(addCamReq.getSilo());
        orderCam.setWavySheetId(addCamReq.getWavySheetId());
        // A silo of null or 0 is stored as 1.
        if(addCamReq.getSilo() == null || addCamReq.getSilo() == 0){
            orderCam.setSilo(1);
        }

        if(addCamReq.getBlankId() != null) {
            Blank blank = blankRepository.getById(addCamReq.getBlankId());
            orderCam.setCamName(blank.getBatch());
            orderCam.setBatch(blank.getBatch());
            orderCam.setEnlargeScale(blank.getEnlargeScale());
            orderCam.setSilo(blank.getSilo());
            orderCam.setStrategyMachineId(blank.getStrategyMachineId());
            orderCam.setJigId(blank.getJigId());
            orderCam.setColor(colorService.getColorDtoByColorId(blank.getColorId()));
        }else if(orderCam.getColorName() != null){
            Color color = colorRepository.getByName(orderCam.getColorName());
            orderCam.setColor(colorService.getColorDtoByColorId(color.getId()));
        }
        orderCam.setMaterialName(addCamReq.getMaterialName());
        orderCam.setUserMaterialId(addCamReq.getUserMaterialId() == null ? null : addCamReq.getUserMaterialId());
        orderCam.setUserMaterialName(addCamReq.getUserMaterialName() == null ? null : addCamReq.getUserMaterialName());
        orderCam.setEquipmentName(addCamReq.getEquipmentName());
        // gmtCreateSort holds wall-clock millis and is the history page's second sort key, after
        // gmtCreate.
        orderCam.setGmtCreateSort(System.currentTimeMillis());
        orderCam.setGmtCreate(nowByStamp);
        orderCam.setGmtModified(nowByStamp);
        orderCam.setStaffName(addCamReq.getStaffName() == null ? SecurityContext.getStaffName() : addCamReq.getStaffName());
        orderCam.setCamStatus(2);
        orderCam.setIsDelete(Boolean.FALSE);
        orderCam.setIsExhausted(Boolean.TRUE);
        orderCam.setDummy(addCamReq.getDummy());
        orderCam.setEquipmentId(addCamReq.getEquipmentId());
        orderCam.setNcShow(Boolean.FALSE);
        orderCam.setIsCadCam(addCamReq.getIsCadCam() == null ? Boolean.FALSE : addCamReq.getIsCadCam());
        orderCam.setIsAutoCam(addCamReq.getIsAutoCam() == null ? Boolean.FALSE : addCamReq.getIsAutoCam());
        orderCam.setIsAutoCamVirtually(addCamReq.getIsAutoCamVirtually() == null ? Boolean.FALSE : addCamReq.getIsAutoCamVirtually());
        orderCam.setFineTuning(Boolean.FALSE);
        orderCam.setIsSync(addCamReq.getIsSync());
        orderCam.setOrderId(addCamReq.getOrderId() == null ? null : addCamReq.getOrderId());
        orderCam.setAutoCamBatchId(addCamReq.getAutoCamBatchId());
        orderCam.setColorschemeJson(null);
        orderCam.setAutoFindDisk(addCamReq.getAutoFindDisk());
        // save assigns the id that updateBlank then uses to bind the blank.
        save(orderCam);
        if(!ObjectUtils.isEmpty(addCamReq.getSpecification())) {
            // The cam's user material id is copied back onto the request's specification before
            // blank matching reads it.
            addCamReq.getSpecification().setUserMaterialId(orderCam.getUserMaterialId());
            updateBlank(orderCam, addCamReq);
        }
        return orderCam;
    }

    /**
     * Binds blanks to the cam in order of precedence: an explicit blank id, then the single
     * specification, then each item of the specification list. Virtual auto-cam orders never touch
     * blanks. The block holds the monitor of the cam's specification string, so callers must have
     * set it.
     */
    private void updateBlank(OrderCam orderCam, AddCamReq addCamReq) {
        synchronized (orderCam.getSpecification()){
            //虚拟CAM不更新坯子
            if(orderCam.getIsAutoCamVirtually()) {
                return;
            }
            //获取调用接口带过来的blankId,绑定Blank表blankId对应的坯子信息
            if(addCamReq.getBlankId() != null){
                blankRepository.updateCamId(addCamReq.getBlankId(), orderCam.getId());
                return;
            }else if(addCamReq.getSpecification() != null){
                extractedBlank(orderCam, addCamReq.getSpecification());
                return;
            }else if (ObjectUtils.isEmpty(addCamReq.getSpecifications())) {
                return;
            }
            //获取调用接口带过来的多个坯子,绑定Blank表对应的坯子信息
            for (AddCamSysEmbryopieceReq specification : addCamReq.getSpecifications()) {
                extractedBlank(orderCam, specification);
            }
        }
    }

    /**
     * Reuses a blank that matches the specification, user material, colour, strategy machine, jig,
     * the cam's silo and the collet. A matching blank is bound to the cam, and the cam's batch and
     * name are renamed to the blank's batch. With no match, a new blank is created and bound to
     * the cam.
     */
    private void extractedBlank(OrderCam orderCam, AddCamSysEmbryopieceReq sysEmbryopiece) {
        Color color = colorRepository.getByName(sysEmbryopiece.getColorName());
        Blank blank =blankRepository.getBySpecification(sysEmbryopiece.getSpecification(),
                sysEmbryopiece.getUserMaterialId(),color.getId(), sysEmbryopiece.getStrategyMachineId(), sysEmbryopiece.getJigId(), orderCam.getSilo(), sysEmbryopiece.getColletId());
        if (blank != null) {
            blankRepository.updateCamId(blank.getId(), orderCam.getId());
            lambdaUpdate()
                    .set(OrderCam::getBatch, blank.getBatch())
                    .set(OrderCam::getCamName, blank.getBatch())
                    .eq(OrderCam::getId, orderCam.getId())
                    .update();
            return;
        }
        String blankId = blankService.saveBlankForAddCam(sysEmbryopiece, orderCam);
        blankRepository.updateCamId(blankId, orderCam.getId());
    }

    /**
     * Dispatches on type. Null updates only the equipment fields. Any other type first removes
     * nulls from the request's model id list in place and returns if the list is then empty. Type
     * 1 updates equipment, type 2 sends models back for re-work and type 3 marks models finished.
     */
    @Override
    public void updateCam(UpdateCamReq updateCamReq) {
        long nowByStamp = DateUtil.nowByStamp();
        if(updateCamReq.getType() == null) {
            updateCamEquipment(updateCamReq, nowByStamp);
            return;
        }

        updateCamReq.getFileModelIds().remove(null);
        if(ObjectUtils.isEmpty(updateCamReq.getFileModelIds())){
            return;
        }

        if(updateCamReq.getType() == 1) {
            updateCamEquipment(updateCamReq, nowByStamp);
        }else if(updateCamReq.getType() == 2){
            // Throws before any status change when a model is deleted, so a partial re-work never
            // happens.
            judgeOrderDelete(updateCamReq.getFileModelIds());
            // The models go back to camStatus 0 and are flagged with redoModel 1.
            updateModelCamStatus(updateCamReq.getFileModelIds(), 0);
            orderModelService.updateRedoModel(updateCamReq.getFileModelIds(),1);
        }else if(updateCamReq.getType() == 3){
            // camStatus 2 also sets manualCompletionModel through updateModelCamStatus. The order
            // ids returned by updateOrderTech are then passed to batchClearGoBack.
            updateModelCamStatus(updateCamReq.getFileModelIds(), 2);
            List<String> orderId = orderService.updateOrderTech(updateCamReq.getFileModelIds());
            orderExtRepository.batchClearGoBack(orderId);
        }
    }

    /**
     * Returns normally only when none of the models is deleted; otherwise it always throws. It
     * throws RESHAPE_ORDER_DELETE when the models' orders cannot be found or any of them is
     * deleted. It throws RESHAPE_DESIGN_MODEL_DELETE when the orders still exist and only the
     * models are deleted.
     */
    private void judgeOrderDelete(List<String> modelIds) {
        List<OrderModel> models = orderModelService.getByIds(modelIds);
        List<OrderModel> orderModels = models.stream().filter(OrderModel::getIsDelete).toList();
        if (orderModels.isEmpty()) {
            return;
        }
        Set<String> orderIds = orderModels.stream().map(OrderModel::getOrderId).collect(Collectors.toSet());
        List<Order> orders = orderService.getByIds(orderIds);

        if (orders.isEmpty()) {
            throw GlobalException.except(StateCode.RESHAPE_ORDER_DELETE);
        }
        List<Order> orderList = orders.stream().filter(Order::getIsDelete).toList();

        if (!orderList.isEmpty()) {
            throw GlobalException.except(StateCode.RESHAPE_ORDER_DELETE);
        }
        throw GlobalException.except(StateCode.RESHAPE_DESIGN_MODEL_DELETE);

    }

    /**
     * Writes an OrderCam that holds the id, the modified time and only the fields that were given.
     * Equipment changes only when both id and name are present, and jig and strategy machine
     * change only as a pair. Silo changes only when it is non-zero. The cam's blanks receive the
     * same equipment or jig change.
     */
    private void updateCamEquipment(UpdateCamReq updateCamReq, long nowByStamp) {
        OrderCam orderCam = new OrderCam();
        orderCam.setId(updateCamReq.getCamOrderId());
        if(updateCamReq.getEquipmentId() != null && updateCamReq.getEquipmentName() != null) {
            orderCam.setEquipmentId(updateCamReq.getEquipmentId());
            orderCam.setEquipmentName(updateCamReq.getEquipmentName());
            blankRepository.updateEquipmentIdByCamId(updateCamReq.getEquipmentId(), updateCamReq.getCamOrderId());
        }

        if(updateCamReq.getJigId() != null && updateCamReq.getStrategyMachineId() != null){
            orderCam.setStrategyMachineId(updateCamReq.getStrategyMachineId());
            orderCam.setJigId(updateCamReq.getJigId());
            blankRepository.updateJigIdAndStrategyMachineIdByCamId(updateCamReq.getJigId(), updateCamReq.getStrategyMachineId(), updateCamReq.getCamOrderId());
        }

        if(updateCamReq.getSilo() != null && updateCamReq.getSilo() != 0){
            orderCam.setSilo(updateCamReq.getSilo());
        }
        orderCam.setGmtModified(nowByStamp);
        updateById(orderCam);
    }

    /**
     * Links models to a cam. Duplicate ids are collapsed, and models already linked get their
     * count increased. Each new model gets the next sort number, starting from
     * orderCamDetailService.getSort; a start of 4 and three new models gives sorts 4, 5 and 6.
     * Numbers follow HashSet iteration order, not input order. New details are saved in one batch.
     */
    @Override
    public void addCamModelDetail(List<String> modelIds, String camId, long nowByStamp, Boolean isAutoCamVirtually) {
        Integer sort = orderCamDetailService.getSort(camId);
        List<OrderCamDetail> orderCamDetailList = new ArrayList<>();
        Set<String> set = new HashSet<>(modelIds);
        Map<String, OrderCamDetail> orderCamDetailMap = orderCamDetailService.getMapByIds(camId, modelIds);
        for (String modelId : set) {
            if(!ObjectUtils.isEmpty(orderCamDetailMap.get(modelId))) {
                orderCamDetailService.updateDetailCount(orderCamDetailMap.get(modelId));
                continue;
            }
            OrderCamDetail orderCamDetail = new OrderCamDetail();
            orderCamDetail.setCamId(camId);
            orderCamDetail.setModelId(modelId);
            orderCamDetail.setSort(sort);
            orderCamDetail.setCount(1);
            orderCamDetail.setCamStatus(1);
            orderCamDetail.setGmtCreate(nowByStamp);
            orderCamDetail.setIsDelete(Boolean.FALSE);
            orderCamDetailList.add(orderCamDetail);
            sort++;
        }

        if(!orderCamDetailList.isEmpty()) {
            orderCamDetailService.saveBatch(orderCamDetailList);
        }
        // Virtual auto-cam orders leave the models' status unchanged; a null flag counts as not
        // virtual.
        if (isAutoCamVirtually == null || !isAutoCamVirtually) {
            updateModelCamStatus(modelIds, 1);
        }
    }

    /**
     * Builds a partial OrderModel for each id, with the new status and the current time as
     * camGmtModified, and updates them all in one batch. Status 2 also sets manualCompletionModel.
     */
    @Override
    public void updateModelCamStatus(List<String> modelIds, Integer status) {
        List<OrderModel> orderModels = new ArrayList<>();
        for (String modelId : modelIds){
            OrderModel orderModel = new OrderModel();
            orderModel.setId(modelId);
            orderModel.setCamStatus(status);
            orderModel.setCamGmtModified(DateUtil.nowByStamp());

            if(status == 2){
                orderModel.setManualCompletionModel(true);
            }
            orderModels.add(orderModel);
        }
        orderModelService.updateBatchByIds(orderModels);
    }

    /**
     * Gives the same result as startCam.
     */
    @Override
    public StartCamRes startCamInfo(StartCamReq startCamReq) {
        return startCam(startCamReq);
    }

    /**
     * Starts the external CAM program for a cam order. The result is either a "typesetting" answer
     * that names the current holder, or the instructions to launch the program and the parameter
     * file it reads. In the second case the cam has been marked camStatus 1 for the caller.
     */
    @Override
    public StartCamRes startCam(StartCamReq startCamReq) {
        // intern() makes equal id strings share one monitor object within this JVM, so concurrent
        // requests for the same cam run one after another.
        synchronized (startCamReq.getId().intern()) {
            StartCamRes startSoftRes = new StartCamRes();
            OrderCam orderCam = lambdaQuery().eq(OrderCam::getId, startCamReq.getId()).one();
            // Another staff member's camStatus 1 blocks the start unless the request is a
            // fine-tuning, obsolete, milling-confirm or lock-start call. A blocked caller gets the
            // holder's name, and no state is changed.
            if (orderCam.getCamStatus() == 1 && !orderCam.getStaffId().equals(SecurityContext.getStaffId()) && !startCamReq.getFineTuning()&& !startCamReq.getIsObsolete() && !startCamReq.getMillingConfirm() && !startCamReq.getIsLockStart()) {
                startSoftRes.setTypesetting(Boolean.TRUE);
                startSoftRes.setStaffName(orderCam.getStaffName());
                startSoftRes.setIsAutoCam(orderCam.getIsAutoCam());
                return startSoftRes;
            }

            // Each flag records a button code on the auto-cam record: 1 for fine-tuning, 2 for
            // obsolete and 3 for milling confirmation.
            if(startCamReq.getFineTuning()){
                orderAutoCamService.updateButton(startCamReq.getOrderAutoCamId(), 1);
            }
            if(startCamReq.getIsObsolete()){
                orderAutoCamService.updateButton(startCamReq.getOrderAutoCamId(), 2);
            }
            if(startCamReq.getMillingConfirm()){
                orderAutoCamService.updateButton(startCamReq.getOrderAutoCamId(), 3);
            }
            // An embedded update request is applied before anything else, through the same rules
            // as updateCam.
            if(!ObjectUtils.isEmpty(startCamReq.getUpdateCamReq())) {
                updateCam(startCamReq.getUpdateCamReq());
            }

            String language = SecurityContext.getLanguage();
            // 更新数据
            startCamReq.setLanguage(language);
            startCamReq.setStaffId(SecurityContext.getStaffId());
            // 版本号
            long nowByStamp = DateUtil.nowByStamp();
            // The JSON file name "<millis>-<camId>.json" and the yyyyMMddHHmmss version come from
            // the same stamp. The launch arguments, the written file and the callback path
            // therefore all refer to one start.
            String name = nowByStamp + "-" +startCamReq.getId() + ".json";
            String softVersion = DateUtil.stampToDate(nowByStamp, "yyyyMMddHHmmss");

            //启动程序所依赖的信息
            ExeStartDto exeStartDto = getExeStartRes(startCamReq.getIsStartAutoCam(), startCamReq.getRegistrList(), name, softVersion);
            //写入文件所需的信息
            EncryptionStartCamParamDto encryptionStartCamParamDto = getEncryptionStartCamParamDto(startCamReq);
            // The file is written under the program folder that getExeStartRes read from the
            // registry entries.
            WriteFileDto writeFileDto = getWriteFileRes(encryptionStartCamParamDto,exeStartDto.getPath(), name);

            startSoftRes.setExeStart(exeStartDto);
            startSoftRes.setWriteFile(writeFileDto);

            // 回调的json地址
            List<String> camCallbackJsonPaths= Collections.singletonList(PathUtil.camCallBackJson(startCamReq.getWorkspace(),
                    startCamReq.getId(), softVersion));
            // The callback JSON path lies in the workspace and is keyed by cam id and the same
            // version string.
            startSoftRes.setCallBackJsonAbsolutePath(camCallbackJsonPaths);

            // Only these fields are set, so the update touches the status, the starting staff and
            // the mode flags.
            OrderCam orderCamUpdate = new OrderCam();
            orderCamUpdate.setId(orderCam.getId());
            orderCamUpdate.setCamStatus(1);
            orderCamUpdate.setStaffName(SecurityContext.getStaffName());
            orderCamUpdate.setStaffId(SecurityContext.getStaffId());
            orderCamUpdate.setIsAutoCam(startCamReq.getIsStartAutoCam());
            orderCamUpdate.setFineTuning(startCamReq.getFineTuning());
            orderCamUpdate.setMillingConfirm(startCamReq.getMillingConfirm());
            orderCamUpdate.setIsObsolete(startCamReq.getIsObsolete());
            updateById(orderCamUpdate);

            //更改策略为当前执行
            strategyService.updateStrategy(orderCam.getId());
            // The strategy update just above runs even when the start has no models. Without model
            // ids, or for a virtual auto-cam order, the start ends here, with no order history,
            // operator or blank-time update.
            if(ObjectUtils.isEmpty(startCamReq.getFileModelIds())){
                return startSoftRes;
            }

            if(orderCam.getIsAutoCamVirtually()){
                return startSoftRes;
            }

            // Each distinct order touched by the models gets one ORDER_CAM_START record and its
            // operating staff updated. The cam's blanks get their last-use time refreshed.
            List<OrderModel> orderModelList = orderModelService.getByIds(startCamReq.getFileModelIds());
            Set<String> set = orderModelList.stream().map(OrderModel::getOrderId).collect(Collectors.toSet());
            orderOperationService.record(set, OrderOptType.ORDER_CAM_START.code);
            orderService.updateOperateStaff(set);

            blankRepository.updateLastUseTimeByCamId(orderCam.getId());

            return startSoftRes;
        }
    }

    /**
     * Serializes the whole start request to JSON with fastjson and encrypts it with CryptoUtil,
     * passing the local IP as the second argument. When an IP is given, the request address is
     * "<ip>:<server port>/", with the port taken from ServerProperties.
     */
    @NotNull
    private EncryptionStartCamParamDto getEncryptionStartCamParamDto(StartCamReq startCamReq) {
        EncryptionStartCamParamDto encryptionStartCamParamDto = new EncryptionStartCamParamDto();
        encryptionStartCamParamDto.setEncryption(CryptoUtil.encrypt(JSON.toJSONString(startCamReq), SecurityContext.getLocalIP())  );
        if(startCamReq.getIp() != null) {
            encryptionStartCamParamDto.setRequestAddress(startCamReq.getIp() + ":" + serverProperties.getPort() + "/");
        }
        return encryptionStartCamParamDto;
    }

    /**
     * Describes a file write for the client: the data, a path under the program folder built by
     * PathUtil, and the FileMethodEnum.TRUNCATE method.
     */
    public WriteFileDto getWriteFileRes(Object startCamParams,String softPath, String name) {
        WriteFileDto writeFileDto = new WriteFileDto();
        writeFileDto.setData(startCamParams);
        writeFileDto.setFilePath(PathUtil.camWritePath(softPath, name));
        writeFileDto.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFileDto;
    }

    /**
     * 获取开始CAM参数
     */
    @Override
    public StartCamParamDto getStartCamParams(OrderCam orderCam, StartCamReq startCamReq, String language) {
        // Assembles the parameter object the CAM program reads at start: auto-cam switches, task
        // and callback types, staff and order ids, language, silo, strategy path, blank data,
        // strategy machines, scale, paths and the model list. The cam id and the staff id must be
        // numeric strings, since both are parsed as Integer.
        StartCamParamDto startCamParams = new StartCamParamDto();
        //获取自动CAM信息
        autoCamInfo(orderCam, startCamReq, startCamParams);
        startCamParams.setTaskType(TaskTypeEnum.CAM_DOWNLOAD.getCode());
        startCamParams.setNcCallBackType(TaskTypeEnum.CAM_UPLOAD.getCode());
        startCamParams.setCloseCallBackType(TaskTypeEnum.CAM_UPLOAD.getCode());
        startCamParams.setStaffId(Integer.valueOf(Objects.requireNonNull(startCamReq.getStaffId())));
        startCamParams.setStartupType(startCamReq.getStartupType());
        startCamParams.setOrderId(Integer.parseInt(startCamReq.getId()));
        startCamParams.setOrderName(orderCam.getCamName());
        startCamParams.setLanguage(TransLanguageUtil.languageTrans(language));
        startCamParams.setSilo(orderCam.getSilo());
        startCamParams.setStrategy(PathUtil.camStrategy(startCamReq.getWorkspace()));

        // 获取毛坯信息
        blankInfo(orderCam, startCamParams);

        startCamParams.setStrategyPavilionInfo(strategyService.getStartCamStrategyDto(startCamReq.getWorkspace(), orderCam.getId()));
        // Depends on the strategy pavilion info set on the line above, whose local server machine
        // id selects the machine list.
        startCamParams.setStrategyMachines(this.getStrategyMachines(startCamReq, startCamParams.getStrategyPavilionInfo().getLocalServerMachineId()));

        // The scale defaults to 1.0 and is replaced by the cam's stored scale text, for example
        // "1.2500".
        startCamParams.setEnlargeScale(new BigDecimal("1.0"));
        if (orderCam.getEnlargeScale() != null) {
            startCamParams.setEnlargeScale(new BigDecimal(orderCam.getEnlargeScale()));
        }
        //本地路径
        if (startCamReq.getStartupType() == 1) {
            // For startup type 1, the last character of the local path is dropped, so "D:/cache/"
            // becomes "D:/cache".
            startCamParams.setLocalCachePath(startCamReq.getLocalPath().substring(0, startCamReq.getLocalPath().length() - 1));
        }
        if (startCamReq.getIp() != null) {
            // Unlike the address in the encrypted request, this one puts 10600 after the colon
            // instead of the configured server port.
            startCamParams.setRequestAddress(startCamReq.getIp() + ":10600/");
        }

        if (startCamReq.getRequestWebAddress() != null) {
            startCamParams.setRequestWebAddress(startCamReq.getRequestWebAddress());
        }

        startCamParams.setWorkSpace(PathUtil.camOrderWork(startCamReq.getWorkspace(), orderCam.getId()));

        List<StartCamParamDto.model> modelInfoList = getModelInfoList(startCamReq, orderCam);
        startCamParams.setModelInfoList(modelInfoList);

        startCamParams.setFunctionControl(new FunctionControlDto());

        // A wavy sheet path is added only for startup type 0 and uses the first model id, so such
        // a request must carry at least one model id.
        if (orderCam.getWavySheetId() != null && startCamReq.getStartupType() == 0) {
            startCamParams.setWavySheetPath(wavySheetService.getWavySheetPath(orderCam.getWavySheetId(), startCamReq.getFileModelIds().getFirst(),startCamReq.getWavySheetPath()));
        }

        return startCamParams;
    }

    /**
     * Creates a ready-made round-cake cam for a denture CAD job. It has diameter 98 and
     * specification "D98mm-H<height>mm" (height 20 gives "D98mm-H20mm"), colour "Default", silo 1
     * and camStatus 2. Its name and batch are the current time as yyyyMMddHHmmss. ncShow is true,
     * which keeps it out of historyCamPage, whose query requires ncShow false.
     */
    @Override
    public OrderCam saveDentureCadCam(UserMaterial material, String equipmentId, Integer height) {
        OrderCam orderCam = new OrderCam();
        orderCam.setNcShow(true);
        orderCam.setGmtCreate(DateUtil.nowByStamp());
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
     * Uses the machines found in the workspace when they include the given local server machine
     * id. If the workspace has no machines, or lacks that id, the list is fetched again with the
     * id passed in.
     */
    private List<StartCamStrategyMachineDto> getStrategyMachines(StartCamReq startCamReq, Integer machineId) {
        List<StartCamStrategyMachineDto> strategyMachines = strategyService.getStrategyMachines(startCamReq.getWorkspace());
        if (strategyMachines.isEmpty()) {
            return strategyService.getStrategyMachines(startCamReq.getWorkspace(), machineId);
        } else {
            Map<Integer, StartCamStrategyMachineDto> collect = strategyMachines.stream().collect(Collectors.toMap(StartCamStrategyMachineDto::getLocalServerMachineId, t -> t));
            if (collect.get(machineId) == null) {
                return strategyService.getStrategyMachines(startCamReq.getWorkspace(), machineId);
            } else {
                return strategyMachines;
            }
        }
    }

    /**
     * Sets the auto-cam switches. For an auto-cam start, model checking and NC generation are on
     * unless the cam is virtual. Confirm-before-milling mode turns NC generation off, and a
     * milling confirmation turns it back on, so the last rule wins. For example, a non-virtual cam
     * in confirm mode starts with NC off, and the same cam with millingConfirm true gets NC on.
     */
    private void autoCamInfo(OrderCam orderCam, StartCamReq startCamReq, StartCamParamDto startCamParams) {
        if (startCamReq.getIsStartAutoCam()) {
            startCamParams.setIsCheckModelValid(orderCam.getIsAutoCamVirtually() ? Boolean.FALSE : Boolean.TRUE);
            startCamParams.setIsGenerateNC(orderCam.getIsAutoCamVirtually() ? Boolean.FALSE : Boolean.TRUE);
            //自动铣削确认
            AutoCamConfig autoCamConfig = autoCamConfigService.getAutoCamConfig();
            // Compared with ==, which matches the status code as returned by both getters.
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
            // An obsolete start asks the program to delete every model of the auto-cam record.
            List<Integer> modelIds = getModelIds(startCamReq);
            startCamParams.setDeleteModelIds(modelIds);
        }
        //确认铣削
        if (startCamReq.getMillingConfirm()) {
            // The map splits the auto-cam record's models into kept ids (true) and cancelled ids
            // (false). A milling confirmation replaces any delete list set just above.
            Map<Boolean, List<Integer>> map = orderAutoCamService.getMillingConfirmModelIds(startCamReq.getOrderAutoCamId());
            //选中的模型id
            startCamParams.setAppointModelIds(map.get(true) == null ? null : map.get(true));
            List<Integer> list = map.get(false);
            //取消的模型id
            startCamParams.setDeleteModelIds(ObjectUtils.isEmpty(list) ? null : list);
            // Cancelled models are re-run: the program is told to auto-cam again, the models
            // return to camStatus 0, and their detail rows are removed from this cam.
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

    /**
     * Converts the auto-cam record's string model ids to integers; each id must be numeric.
     */
    @NotNull
    private List<Integer> getModelIds(StartCamReq startCamReq) {
        OrderAutoCam orderAutoCam = orderAutoCamService.getById(startCamReq.getOrderAutoCamId());
        return orderAutoCam.getModelIds().stream().map(Integer::valueOf).collect(Collectors.toList());
    }

    /**
     * A cam with jigs sends one blank entry per jig, each blank looked up by cam and collet. A cam
     * without jigs sends a single blank for the cam. In both cases the batch sent is the blank's
     * lot number, or null when there is no blank or no lot number; this overwrites the loaded
     * value in memory only.
     */
    private void blankInfo(OrderCam orderCam, StartCamParamDto startCamParams) {
        List<OrderCamJig> orderCamJigs = orderCamJigService.getByCamId(orderCam.getId());
        if (!ObjectUtils.isEmpty(orderCamJigs)) {
            List<SysEmbryopiece> sysEmbryopieces = new ArrayList<>();
            for (OrderCamJig orderCamJig : orderCamJigs) {
                orderCamJig.setBatch(null);
                Blank blank = blankRepository.getByCamIdAndColletId(orderCamJig.getCamId(), orderCamJig.getColletId());
                if (!ObjectUtils.isEmpty(blank) && !ObjectUtils.isEmpty(blank.getLotNumber())) {
                    orderCamJig.setBatch(blank.getLotNumber());
                }
                sysEmbryopieces.add(embryopieceService.getSysEmbryopieceByJig(orderCamJig, blank));
            }
            startCamParams.setBlankInfoList(sysEmbryopieces);
        } else {
            orderCam.setBatch(null);
            Blank blank = blankRepository.getByCamId(orderCam.getId());
            if (!ObjectUtils.isEmpty(blank) && !ObjectUtils.isEmpty(blank.getLotNumber())) {
                orderCam.setBatch(blank.getLotNumber());
            }
            startCamParams.setBlankData(embryopieceService.getSysEmbryopiece(orderCam, blank));
        }
    }

    /**
     * Builds one model entry per requested id, in request order. Each entry carries the zip path,
     * CAM style, height, box number taken from the detail sort, main direction, machining process
     * and hole flag. Every requested id must belong to a loaded model, and a request with no ids
     * returns null.
     */
    private List<StartCamParamDto.model> getModelInfoList(StartCamReq startCamReq, OrderCam orderCam) {
        List<String> modelIds = startCamReq.getFileModelIds();
        if (ObjectUtils.isEmpty(modelIds)) {
            return null;
        }
        List<OrderCamDetail> orderCamDetails = orderCamDetailService.getByCamId(startCamReq.getId());
        // toMap requires each model to appear in at most one detail row of this cam.
        Map<String, Integer> sortMap = orderCamDetails.stream().collect(Collectors.toMap(OrderCamDetail::getModelId, OrderCamDetail::getSort));
        List<OrderModel> orderModels = orderModelService.getByIds(modelIds);
        Map<String, List<StyleUnit>> styleUnitOrderMap = getStyleUnitOrderMap(orderModels);
        Map<String, OrderModel> digitalModelMap = orderModels.stream().collect(Collectors.toMap(OrderModel::getId, t -> t));
        List<StartCamParamDto.model> modelInfoList = new ArrayList<>();
        for (String id : modelIds) {
            OrderModel orderModel = digitalModelMap.get(id);
            StartCamParamDto startCamNewParams = new StartCamParamDto();
            StartCamParamDto.model startCamModel = startCamNewParams.new model();
            startCamModel.setModelId(Integer.valueOf(orderModel.getId()));
            startCamModel.setModelPath(PathUtil.camModelZip(startCamReq.getWorkspace(), id));
            //如果是自动加工并且没有通过模型加工
            if (startCamReq.getIsStartAutoCam() && !startCamReq.getIsStartAutoCamByModel()) {
                // Auto-cam starts that are not model-driven use the model's cache path plus ".zip"
                // instead of the workspace path.
                startCamModel.setModelPath(orderModel.getCachePath() + ".zip");
            }
            // Mutates the model's style fields, so it must run before camStyleType is read below.
            StyleTypeExtracted(styleUnitOrderMap, orderModel);

            startCamModel.setModelType(orderModel.getCamStyleType());
            startCamModel.setModelHeight(orderModel.getCadModelHeight());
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
     * Upgrades a model's CAM style from the order's style units on the same tooth string. A bridge
     * with a screw-retained unit on any of its teeth becomes "ImplantBridge". Otherwise, a
     * single-crown style whose tooth also has an abutment or screw-retained unit becomes
     * "AbutmentCrown" with style type -1. Models without matching units keep their style.
     */
    private static void StyleTypeExtracted(Map<String, List<StyleUnit>> styleUnitOrderMap, OrderModel orderModel) {

        List<StyleUnit> styleUnitList = styleUnitOrderMap.get(orderModel.getOrderId());
        if(ObjectUtils.isEmpty(styleUnitList)){
            return;
        }
        Map<String, List<StyleUnit>> styleUnitToothMap = styleUnitList.stream().collect(Collectors.groupingBy(StyleUnit::getTooth));
        // The key is the whole tooth string, so a model with "11,12" matches only units stored
        // with exactly "11,12".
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
     * Returns true when the units include a bridge and at least one of the model's teeth, looked
     * up one by one, carries a screw-retained unit. For example, teeth "14,15,16" with a
     * screw-retained unit on "16" give true. Each single tooth is expected to have units in the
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

    /**
     * Loads the style units for all models' orders in one call and groups them by order id.
     */
    private Map<String, List<StyleUnit>> getStyleUnitOrderMap(List<OrderModel> orderModels) {
        List<String> orderIds = orderModels.stream().map(OrderModel::getOrderId).collect(Collectors.toList());
        List<StyleUnit> styleUnits = styleUnitService.getListByOrderIds(orderIds);
        return styleUnits.stream().collect(Collectors.groupingBy(StyleUnit::getOrderId));
    }

    /**
     * Reads the program folder and executable name from the client's registry entries and builds
     * the launch arguments. The arguments are the netcall command, the parameter file under
     * UPlinkStartUp/, the translated language, the start version and the offline switch.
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
        // The leading space in " --offline" is part of the argument as sent.
        params.add(" --offline");
        exeStartRes.setExtraParamList(params);
        return exeStartRes;
    }

    /**
     * Throws ORDER_NOT_EXISTS for an unknown cam; otherwise returns the local-file instructions
     * for the cam's temporary files in the workspace.
     */
    @Override
    public LocalFileDto camTempDownloadFile(OrderCamDownloadReq req) {
        OrderCam orderCam = this.getById(req.getOrderId());
        if (ObjectUtils.isEmpty(orderCam)) {
            throw GlobalException.except(StateCode.ORDER_NOT_EXISTS);
        }
        return localFileService.camTempDownloadFile(orderCam, req.getWorkspace());
    }

    /**
     * Adds to the same download the sync flag and the old local path. When camStatus is 1 under
     * another staff id, it also adds a typesetting notice with that staff name; the notice does
     * not stop the download.
     */
    @Override
    public CamTempDownloadRes camTempDownloadFileV2(OrderCamDownloadReq req) {
        CamTempDownloadRes res = new CamTempDownloadRes();
        OrderCam orderCam = this.getById(req.getOrderId());
        if (ObjectUtils.isEmpty(orderCam)) {
            throw GlobalException.except(StateCode.ORDER_NOT_EXISTS);
        }
        res.setIsSync(orderCam.getIsSync());
        res.setOldOrderLocalPath(orderCam.getOldOrderLocalPath());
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

    /**
     * Pages the cam history and can put "recommended" cams on top. On page 1 with a recommended
     * height, getRecommendList may return all cams at that height, unpaged; these are flagged and
     * placed before the page, whose query then leaves that height out. Totals and page numbers
     * come from the paged query only, so the list can be longer than the page size.
     */
    @Override
    public PageResult<OrderCamResp> historyCamPage(PageQuery<HistoryCamPageReq> pageQuery) {
        List<OrderCamResp> allList = new ArrayList<>();
        int queryType = 1;
        HistoryCamDto historyCamDto = getRecommendList(pageQuery);
        // An empty result with judgeRecommend false means the recommended height was the only
        // chosen height. The main query then pages cams at exactly that height and flags all of
        // them. For example, heights ["14"] with recommended "14" give a normal page of cams at
        // height 14, each flagged.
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
        if (historyCamDto != null && !ObjectUtils.isEmpty(historyCamDto.getOrderCams())) {
            historyCamDto.getOrderCams()
                    .forEach(e -> e.setIsRecommendEmb(Boolean.TRUE));
            allList.addAll(historyCamDto.getOrderCams());
        }
        if (!ObjectUtils.isEmpty(list))
            allList.addAll(list);
        // Type 1 fills tooth counts, model names, equipment model, processing flag and the
        // jig-based specification, colour and material lists.
        afterQuery(allList, 1);
        machineJigExtracted(allList);
        return new PageResult<>(page.getPageNum(), page.getPageSize(), page.getTotalSize(),
                page.getTotalPages(), allList);
    }

    /**
     * Adds the strategy machine's name, type and model code and the jig's name and heads, loading
     * all machines and all jigs for the list in two calls. Every non-null id is expected to exist
     * in its repository.
     */
    private void machineJigExtracted(List<OrderCamResp> allList) {
        Set<Integer> jigIds = allList.stream().map(OrderCamResp::getJigId).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Integer, StrategyJig> jigMap = strategyJigRepository.jigMapByIds(jigIds);
        Set<Integer> machineIds = allList.stream().map(OrderCamResp::getStrategyMachineId).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Integer, StrategyMachineConfig> machineMap = strategyMachineConfigRepository.getIdMap(machineIds);

        for (OrderCamResp orderCamResp : allList) {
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
        // Returns null when nothing is to be placed on top. With no height list, it fetches every
        // cam at the recommended height. When the list holds that height among others, it fetches
        // them too and removes the height from the filter, so the paged query skips it. When it is
        // the only height, it removes it and signals the caller through judgeRecommend false. The
        // filter's list is changed in place.
        HistoryCamDto historyCamDto = new HistoryCamDto();
        historyCamDto.setJudgeRecommend(Boolean.TRUE);
        if (ObjectUtils.isEmpty(pageQuery.getFilter().getRecommendHeight())
                || pageQuery.getCurrent() > 1)
            return null;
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
            pageQuery.getFilter().getCadModelHeights()
                    .remove(pageQuery.getFilter().getRecommendHeight());
            historyCamDto.setJudgeRecommend(Boolean.FALSE);
            return historyCamDto;
        } else if (cadModelHeights.contains(pageQuery.getFilter().getRecommendHeight())) {
            // The type-0 query is built before the removal but does not read the height list, so
            // it still matches the recommended height.
            Query recommendCamQuery = getHistoryCamQuery(pageQuery, 0);
            pageQuery.getFilter().getCadModelHeights()
                    .remove(pageQuery.getFilter().getRecommendHeight());
            List<OrderCam> orderCams = mongoTemplate.find(recommendCamQuery, OrderCam.class);
            if (ObjectUtils.isEmpty(orderCams))
                return null;
            historyCamDto.setOrderCams(BeanCopierUtil.copyList(orderCams, OrderCamResp.class));
            return historyCamDto;
        }
        return null;
    }

    /**
     * Builds the cam history query. queryType 0 matches only the recommended height. Any other
     * value matches the chosen heights or, when none are chosen, every height except the
     * recommended one. Deleted cams are excluded unless isDelete is given. Completely deleted
     * cams, ncShow cams and virtual auto-cam cams are always excluded.
     */
    @NotNull
    private Query getHistoryCamQuery(PageQuery<HistoryCamPageReq> pageQuery, Integer queryType) {
        Query query = new Query();
        Criteria criteria = new Criteria();
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getIds()))
            criteria.and("id").in(pageQuery.getFilter().getIds());
        // noIds applies only when no id list is given.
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
                List<Decimal128> heights = new ArrayList<>();
                pageQuery.getFilter().getCadModelHeights()
                        .forEach(e -> heights.add(new Decimal128(new BigDecimal(e))));
                criteria.and("height").in(heights);
            }
            // Leaves out the recommended height, which getRecommendList already placed on top.
            if (!ObjectUtils.isEmpty(pageQuery.getFilter().getRecommendHeight())
                    && ObjectUtils.isEmpty(pageQuery.getFilter().getCadModelHeights()))
                criteria.and("height").ne(new Decimal128(new BigDecimal(pageQuery.getFilter().getRecommendHeight())));
        }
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
                // andOperator, as the machine ids below may set strategyMachineId as well.
                criteria.andOperator(Criteria.where("strategyMachineId").in(ids));
            }
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getStrategyMachineIds())) {
            criteria.and("strategyMachineId").in(pageQuery.getFilter().getStrategyMachineIds());
        }
        List<Criteria> criteriaList = new ArrayList<>();
        // Batch, camName and the material matches all land in one $or, so a cam passes when any
        // one of them matches, not all of them.
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getBatch())) {
            criteriaList.add(Criteria.where("batch")
                    .regex(Pattern.quote(pageQuery.getFilter().getBatch())));
        }
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getCamName())) {
            criteriaList.add(Criteria.where("camName")
                    .regex(Pattern.quote(pageQuery.getFilter().getCamName())));
        }
        // When jigs carry these user material names and no id filter is set, a cam matches through
        // one of its jigs or through its own userMaterialName. Otherwise only the cam's own field
        // is checked, as an AND.
        if (!ObjectUtils.isEmpty(pageQuery.getFilter().getUserMaterialNames())) {
            List<String> camIds = orderCamJigService
                    .getCamIds(pageQuery.getFilter().getUserMaterialNames());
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
        if (!ObjectUtils.isEmpty(criteriaList))
            criteria.orOperator(criteriaList);
        if (pageQuery.getFilter().getIsDelete() != null) {
            criteria.and("isDelete").is(pageQuery.getFilter().getIsDelete());
        } else {
            criteria.and("isDelete").is(Boolean.FALSE);
        }
        criteria.and("completelyDelete").ne(Boolean.TRUE);
        criteria.and("ncShow").is(Boolean.FALSE);
        criteria.and("isAutoCamVirtually").is(Boolean.FALSE);
        // With no sort given, the newest gmtCreate comes first, then gmtCreateSort. A given field
        // sorts ascending unless asc is exactly false, so a null asc also sorts ascending.
        if (ObjectUtils.isEmpty(pageQuery.getSort()))
            query.with(Sort.by(Sort.Order.desc("gmtCreate"), Sort.Order.desc("gmtCreateSort")));
        else {
            List<Sort.Order> list = new ArrayList<>();
            for (SortModel sortModel : pageQuery.getSort()) {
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

    /**
     * Adds display data to cam rows in bulk: area text, tooth count, model names, equipment model
     * and processing flag. Type 1 fills the jig-based or single-value specification lists, and
     * type 2 fills single-value lists for every row. Each lookup is loaded once for the whole list
     * and joined in memory.
     */
    @Override
    public void afterQuery(List<OrderCamResp> list, Integer type) {
        for (OrderCamResp orderCamResp : list) {
            // A cam without an area shows "100".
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
        // Rows without ids end the method here, after the area and type-2 list filling.
        if (orderIds.isEmpty())
            return;
        List<OrderCamDetail> orderCamDetails = orderCamDetailService.getByCamIds(orderIds);
        Map<String, List<OrderCamDetail>> camDetailMap = orderCamDetails.stream()
                .collect(Collectors.groupingBy(OrderCamDetail::getCamId));
        Set<String> modelIds = orderCamDetails.stream()
                .map(OrderCamDetail::getModelId).collect(Collectors.toSet());
        List<OrderModel> modelList = mongoHelper.findByIds(modelIds, OrderModel.class);
        Map<String, String> modelToothMap = modelList.stream()
                .filter(e -> e.getTooth() != null).collect(Collectors
                        .toMap(OrderModel::getId, OrderModel::getTooth));
        Map<String, String> modelNameMap = modelList.stream()
                .collect(Collectors.toMap(OrderModel::getId, OrderModel::getName));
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
                    // A model linked with count 2 appears twice in modelNames.
                    for (int i = 0; i < e.getCount(); i++) {
                        modelNames.add(modelNameMap.get(e.getModelId()));
                    }
                });
                orderCamResp.setModelNames(modelNames);
            }
            String equipmentModel = equipmentModelMap.get(orderCamResp.getEquipmentId());
            if (!ObjectUtils.isEmpty(equipmentModel))
                orderCamResp.setEquipmentModel(equipmentModel);
            // Only a cam's first queue entry is checked for IN_PROGRESS. camQueueMap is null when
            // none of the cams is queued.
            if (camQueueMap != null && !ObjectUtils.isEmpty(camQueueMap.get(orderCamResp.getId()))) {
                List<CamQueue> camQueues = camQueueMap.get(orderCamResp.getId());
                orderCamResp.setIsProcessing(camQueues.getFirst().getCamQueueStatus().intValue() == CamQueueStatusEnum.IN_PROGRESS.code);
            }
            // Rows without a blank type skip the type-1 specification lists.
            if (orderCamResp.getType() == null)
                continue;
            if (type == 1)
                embAndColorExtracted(jigMap, orderCamResp);

        }
    }

    /**
     * Wraps the cam's own specification, colour, user material and material data into one-element
     * lists. This is used for cams that keep their blank data on themselves.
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
     * Turns a long decimal area into percent text from the two digits after "0.". For example,
     * "0.4567" gives "45", and "0.0567" gives "5" once the leading zero is dropped. Values of four
     * characters or fewer are kept, except "1" and "1.0", which become "100".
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
     * Round cakes and retention rings get single-value lists from the cam itself. Every type
     * except round cakes is then overwritten from its jigs when jigs were loaded. The first jig's
     * values become the row's single specification, colour and user material name.
     */
    private static void embAndColorExtracted(Map<String, List<OrderCamJig>> jigMap, OrderCamResp orderCamResp) {
        if (orderCamResp.getType().intValue() == EmbryopieceEnum.ROUND_CAKES.getCode()
                || orderCamResp.getType().intValue() == EmbryopieceEnum.RETENTION_RING.getCode())
            extractedSpecification(orderCamResp);
        if (orderCamResp.getType().intValue() != EmbryopieceEnum.ROUND_CAKES.getCode()
                && jigMap != null) {
            List<OrderCamJig> orderCamJigs = jigMap.get(orderCamResp.getId());
            if (orderCamJigs == null)
                return;
            List<CamDetailSpecificationDto> CamDetailSpecifications = BeanCopierUtil
                    .copyList(orderCamJigs, CamDetailSpecificationDto.class);
            List<String> specifications = orderCamJigs.stream().map(OrderCamJig::getSpecification)
                    .collect(Collectors.toList());
            orderCamResp.setSpecifications(specifications);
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

    /**
     * Creates one material entry per jig, from the jig's system material name, brand and category,
     * in jig order.
     */
    @NotNull
    private static List<CamDetailMaterialDto> getMaterials(List<OrderCamJig> orderCamJigs) {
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
     * Groups queue entries by cam id. Returns null, not an empty map, when no queue entries exist,
     * so callers check for null.
     */
    private Map<String, List<CamQueue>> getCamQueueMap(Set<String> orderIds) {
        List<CamQueue> camQueues = camQueueService.getByCamIds(orderIds);
        if (ObjectUtils.isEmpty(camQueues)) {
            return null;
        }
        return camQueues.stream().collect(Collectors.groupingBy(CamQueue::getCamId));
    }

    /**
     * Loads jigs only for porcelain-cube and bar-stock rows, grouped by cam id. Returns null when
     * the list has none of those types.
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

    /**
     * Sums teeth over a cam's details, counting each model's comma-separated teeth times the
     * detail count; a null count counts as 1, and models without a tooth are skipped. For example,
     * "11,12" with count 2 plus "21" with no count gives 2×2 + 1 = 5. No details gives 0.
     */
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

    /**
     * Builds the detail view of one cam: NC files with their models, the cam's model list, tooth
     * count, area as a percentage, jig or scaling data, a re-select flag, and blank fields when a
     * blank is bound. Returns null for an unknown id.
     */
    @Override
    public CamDetailResp getCamDetailById(String camId) {

        OrderCam orderCam = getById(camId);
        if (orderCam == null) {
            return null;
        }

        List<OrderCamDetail> orderCamDetails = orderCamDetailService.getByCamId(camId);

        Set<String> modelIds = orderCamDetails.stream().map(OrderCamDetail::getModelId).collect(Collectors.toSet());
        List<OrderModel> models = orderModelService.getByIds(modelIds);
        Map<String, OrderCamDetail> camDetailMap = orderCamDetails.stream().collect(Collectors.toMap(OrderCamDetail::getModelId, t -> t));
        Map<String, OrderModel> orderModelMap = models.stream().collect(Collectors.toMap(OrderModel::getId, t -> t));
        List<CamDetailModelDto> modelNcDtos = new ArrayList<>();
        // Collects the models found in NC files into modelNcDtos. getModelDtos reads that list to
        // fill the NC time of models whose own value is missing, so this call must run first.
        List<NcFileDto> ncFileDtos = getNcFileDtos(orderCam, camDetailMap, orderModelMap, modelNcDtos);

        List<CamDetailModelDto> modelDtos = getModelDtos(camDetailMap, models, orderModelMap, modelNcDtos);
        modelDtos.forEach(e -> {
            // Rounded half up to two decimals; each model is expected to have a CAD height.
            e.setCadModelHeight(e.getCadModelHeight().setScale(2, RoundingMode.HALF_UP));
            // Any tooth string containing "-1" is shown as just "-1".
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
        // Re-select is offered for a non-dummy cam that has no queue entry.
        if (!orderCam.getDummy() && (camQueueMap == null || ObjectUtils.isEmpty(camQueueMap.get(orderCam.getId())))) {
            camDetailResp.setIsReSelect(Boolean.TRUE);
        }

        Blank blank = blankRepository.getByCamId(camId);
        // A cam made without a blank, such as a denture CAD's NC cam, has no blank details.
        if (blank == null) {
            return camDetailResp;
        }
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

    /**
     * Lists the cam's NC files except SUSPENDED ones. Each file gets the cam's equipment name and
     * silo, its models from its comma-separated modelIds, and the print files with the same
     * globalBatchId. Model ids that are not among the cam's models are skipped.
     */
    @NotNull
    private List<NcFileDto> getNcFileDtos(OrderCam orderCam, Map<String, OrderCamDetail> camDetailMap, Map<String, OrderModel> orderModelMap, List<CamDetailModelDto> modelNcDtos) {
        List<OrderCamNcFile> list = orderCamNcFileService.getByCamIdAndNotNcStatus(orderCam.getId(), NCStatusEnum.SUSPENDED.code);
        List<NcFileDto> ncFileDtos = BeanCopierUtil.copyList(list, NcFileDto.class);

        List<OrderCamPrintFile> camPrintFiles = orderCamPrintFileRepository.getByCamId(orderCam.getId());
        Map<Long, List<OrderCamPrintFile>> printFileMap = camPrintFiles.stream().collect(Collectors.groupingBy(OrderCamPrintFile::getGlobalBatchId));

        for (NcFileDto ncFileDto : ncFileDtos) {
            ncFileDto.setEquipmentName(orderCam.getEquipmentName());
            ncFileDto.setSilo(orderCam.getSilo());
            List<CamDetailModelDto> modelDtos = new ArrayList<>();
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
     * Picks digits the same way as areaExtracted but adds a "%" sign. For example, "0.4567" gives
     * "45%" and "0.0567" gives "5%". Null or short values give "100%".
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

    /**
     * Adds blank-shape details. Zirconia round cakes get their scaling from the cam's config JSON,
     * and porcelain cubes get one jig DTO each with its scaling. Bar stock copies specification,
     * colour, material, brand and category from the first jig, so a bar-stock cam must have at
     * least one jig.
     */
    private void camJigDtoExtracted(String camId, OrderCam orderCam, CamDetailResp camDetailResp) {
        //填充cam缩放数据
        if (orderCam.getType() == null) {
            return;
        }
        // The material is matched ignoring case here, unlike the exact "Zirconia" check in the
        // model lists.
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
            camDetailResp.setSpecification(orderCamJigs.getFirst().getSpecification());
            camDetailResp.setColorName(orderCamJigs.getFirst().getColorName());
            camDetailResp.setUserMaterialName(orderCamJigs.getFirst().getUserMaterialName());
            camDetailResp.setBrand(orderCamJigs.getFirst().getBrand());
            camDetailResp.setCategory(orderCamJigs.getFirst().getCategory());
        }
    }

    /**
     * Reads the cube's config JSON, and the overall scale is always copied. For Zirconia, a null
     * uniform flag means uniform scaling, while an explicit false adds the X, Y and Z scales.
     */
    private static void uniformScalingPorcelain(OrderCamJig camJig, CamJigDto camJigDto) {
        Embryopiece.PorcelainCube porcelainCube = JSON.parseObject(camJig.getConfigJson(), Embryopiece.PorcelainCube.class);
        camJigDto.setEnlargeScale(String.valueOf(porcelainCube.getEnlargeScale().getValue()));
        //处理锆块缩放数据
        if (camJigDto.getSysMaterialName().equalsIgnoreCase("Zirconia")) {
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

    /**
     * Applies the same rule to a round cake: a null uniform flag means uniform scaling, and false
     * exposes the X, Y and Z scales, read as BigDecimal values.
     */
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

    /**
     * Creates one DTO per model, with sort, tooth count, create time and status taken from its
     * detail row. Each DTO is added count times, and the repeats are the same object, so a change
     * to one shows in all. Each model must have a detail row.
     */
    @NotNull
    private static List<CamDetailModelDto> getModelDtos(Map<String, OrderCamDetail> camDetailMap, List<OrderModel> models, Map<String, OrderModel> orderModelMap, List<CamDetailModelDto> modelNcDtos) {
        List<CamDetailModelDto> modelDtos = new ArrayList<>();
        Map<String, List<CamDetailModelDto>> collect = modelNcDtos.stream().collect(Collectors.groupingBy(CamDetailModelDto::getId));
        for (OrderModel model : models) {
            CamDetailModelDto camDetailModelDto = BeanCopierUtil.copy(model, CamDetailModelDto.class);
            if (camDetailModelDto.getNcGmtModified() == null && !ObjectUtils.isEmpty(collect.get(camDetailModelDto.getId()))) {
                camDetailModelDto.setNcGmtModified(collect.get(camDetailModelDto.getId()).getFirst().getNcGmtModified());
            }
            OrderCamDetail orderCamDetail = camDetailMap.get(camDetailModelDto.getId());
            camDetailModelDto.setSort(orderCamDetail.getSort());
            camDetailModelDto.setToothNum(orderModelMap.get(camDetailModelDto.getId()).getTooth().split(",").length);
            camDetailModelDto.setGmtCreate(orderCamDetail.getGmtCreate());
            camDetailModelDto.setCamStatus(orderCamDetail.getCamStatus());
            for (int i = 0; i < orderCamDetail.getCount(); i++) {
                modelDtos.add(camDetailModelDto);
            }
        }
        return modelDtos;
    }

    /**
     * Counts CAD models per colour name with an aggregation on the orderModel collection, sorted
     * by name. False selects camStatus not 0, and null or true selects camStatus 0. Only
     * non-deleted models with a path are counted.
     */
    @Override
    public List<ModelColorGroup> getModelColorGroup(Boolean camType) {

        Criteria criteria = new Criteria();
        criteria.and("type").is(ModelTypeEnum.CAD_MODEL.code);
        if (camType != null && !camType) {
            criteria.and("camStatus").ne(0);
        } else {
            criteria.and("camStatus").is(0);
        }
        criteria.and("path").nin("", null);
        criteria.and("isDelete").is(false);

        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(criteria),
                Aggregation.group("colorName").first("colorName").as("colorName").count().as("count"),
                Aggregation.sort(Sort.by(Sort.Order.asc("colorName")))
        );
        AggregationResults<ModelColorGroup> deviceGroupByResults = mongoTemplate.aggregate(aggregation, "orderModel", ModelColorGroup.class);

        return deviceGroupByResults.getMappedResults();
    }

    /**
     * Loads only recommendHeight for the same set of models and buckets the values in memory with
     * getGroupHeight.
     */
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
        criteria.and("path").nin("", null);
        criteria.and("isDelete").is(false);
        query.addCriteria(criteria);
        query.fields().include("recommendHeight");

        List<OrderModel> orderModelList = mongoTemplate.find(query, OrderModel.class);

        return getGroupHeight(orderModelList);
    }

    /**
     * Counts models per height bucket label, skipping models whose height is missing or falls in
     * no bucket. The result is sorted by the label as text.
     */
    private List<ModelHeightGroup> getGroupHeight(List<OrderModel> orderModelList) {
        List<String> heights = new ArrayList<>();
        for (OrderModel orderModel : orderModelList) {
            String height = getGroupHeight(orderModel.getRecommendHeight());
            if (StringUtils.hasText(height)) {
                heights.add(height);
            }
        }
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
     * Returns the label of the first GroupHeightEnum bucket, in map order, that contains the
     * height. A bucket with an upper bound covers key ≤ h < value and is named "key-value"; a
     * bucket without one covers h ≥ key and is named "key". Bounds print as integers.
     */
    private String getGroupHeight(BigDecimal cadModelHeight) {

        if (cadModelHeight == null) {
            return null;
        }

        for (Map.Entry<BigDecimal, BigDecimal> entry : GroupHeightEnum.getMap().entrySet()) {
            if (entry.getValue() == null && cadModelHeight.compareTo(entry.getKey()) > -1) {
                return "" + entry.getKey().intValue();
            }
            // For example, a bucket with key 10 and value 12 labels 11.5 as "10-12", while 12
            // itself falls through to a later bucket.
            if (entry.getValue() != null && cadModelHeight.compareTo(entry.getKey()) > -1 && cadModelHeight.compareTo(entry.getValue()) < 0) {
                return entry.getKey().intValue() + "-" + entry.getValue().intValue();
            }

        }
        return null;
    }

    /**
     * Counts models per user material name by aggregation, sorted by name descending. Null or true
     * selects camStatus 0, the same choice as in the other group methods.
     */
    @Override
    public List<ModelMaterialGroup> getModelMaterialGroup(Boolean camType) {
        Criteria criteria = new Criteria();
        criteria.and("type").is(ModelTypeEnum.CAD_MODEL.code);
        if (camType == null || camType) {
            criteria.and("camStatus").is(0);
        } else {
            criteria.and("camStatus").ne(0);
        }
        criteria.and("path").nin("", null);
        criteria.and("isDelete").is(false);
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

    /**
     * Counts models per colour under the full page filter. Blank colour names are left out, and
     * the order follows map iteration.
     */
    @Override
    public List<ModelColorGroup> getModelColorGroupCondition(ToCamPageReq req) {
        Query query = getOrderModelQuery(req);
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

    /**
     * Returns height buckets under the full page filter. Unlike getModelHeightGroup, no projection
     * is set, so whole models are loaded.
     */
    @Override
    public List<ModelHeightGroup> getModelHeightGroupCondition(ToCamPageReq req) {
        Query query = getOrderModelQuery(req);
        List<OrderModel> modelList = mongoTemplate.find(query, OrderModel.class);
        return getGroupHeight(modelList);
    }


    /**
     * Builds a tree for the filtered models: system material and shape, then brand, then user
     * material, each with model counts. User materials are grouped by a combined "material@shape"
     * key that is split back apart. Counts come from scanning the loaded models once per user
     * material.
     */
    @Override
    public List<ModelMaterialGroup> getModelMaterialGroupCondition(ToCamPageReq req) {
        Query query = getOrderModelQuery(req);
        query.fields().include("userMaterialName");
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

            String[] split = entry.getKey().split("@");
            String material = split[0];
            // The part after "@" must parse as an integer, since it holds the shape type.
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
                // A brand's count is the sum of its user materials' counts.
                int count = 0;
                for (ModelMaterialGroup.UserMaterialCount userMaterialCount : userMaterialBrandCount.getUserMaterialCounts()) {
                    count += userMaterialCount.getCount();
                }
                userMaterialBrandCount.setCount(count);
                userMaterialBrandCount.setUserMaterialIds(new ArrayList<>(ids));
                userMaterialBrandCounts.add(userMaterialBrandCount);
            }
            modelMaterialGroup.setUserMaterialBrandCounts(userMaterialBrandCounts);
            List<ModelMaterialGroup.UserMaterialCount> userMaterialCounts = getUserMaterialCounts(entry.getValue(), modelList);
            modelMaterialGroup.setUserMaterialCounts(userMaterialCounts);
            list.add(modelMaterialGroup);
        }
        return list;
    }

    /**
     * For each user material, counts the models that carry its id. The cost grows with the number
     * of materials times the number of models.
     */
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

    /**
     * Groups models for the CAM screen. Models without a user material name are grouped by system
     * material name, the rest by user material name. Each group takes brand and category from its
     * first model. A user-material group takes its shape type from the first model's user material
     * when that material still exists. All user materials are loaded once into an id map.
     */
    @NotNull
    private List<OrderCamModelResp> getOrderCamModelResps(List<OrderModel> cadModels) {
        List<OrderCamModelResp> list = new ArrayList<>();
        List<UserMaterial> allList = userMaterialService.list();
        Map<String, UserMaterial> materialBooleanMap = allList.stream().collect(Collectors.toMap(UserMaterial::getId, t -> t));

        List<OrderModel> userMaterialNull = cadModels.stream().filter(e -> ObjectUtils.isEmpty(e.getUserMaterialName())).toList();
        Map<String, List<OrderModel>> userMaterialNullMap = userMaterialNull.stream().collect(Collectors.groupingBy(OrderModel::getMaterialName));
        for (Map.Entry<String, List<OrderModel>> material : userMaterialNullMap.entrySet()) {
            OrderCamModelResp orderCamModelResp = new OrderCamModelResp();
            orderCamModelResp.setMaterialName(material.getKey());
            List<CamDigitalModelResp> digitalModels = BeanCopierUtil.copyList(material.getValue(), CamDigitalModelResp.class);
            modelCamExtracted(digitalModels);
            orderCamModelResp.setList(digitalModels);
            orderCamModelResp.setSysMaterialName(material.getKey());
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
            orderCamModelResp.setSysMaterialName(digitalModels.getFirst().getMaterialName());
            UserMaterial firstUserMaterial = materialBooleanMap.get(digitalModels.getFirst().getUserMaterialId());
            if (firstUserMaterial != null) {
                orderCamModelResp.setType(firstUserMaterial.getShapeType());
            }
            modelCamExtracted(digitalModels);
            userMaterialIdExtracted(materialBooleanMap, digitalModels);
            orderCamModelResp.setList(digitalModels);
            orderCamModelResp.setBrand(digitalModels.getFirst().getBrand());
            orderCamModelResp.setCategory(digitalModels.getFirst().getCategory());
            list.add(orderCamModelResp);
        }
        return list;
    }

    /**
     * Clears the user material id on models that name a user material which can no longer be found
     * by that id.
     */
    private static void userMaterialIdExtracted(Map<String, UserMaterial> materialBooleanMap, List<CamDigitalModelResp> digitalModels) {
        digitalModels.forEach(e -> {
            UserMaterial userMaterial = materialBooleanMap.get(e.getUserMaterialId());
            if ((e.getUserMaterialName() != null) && (userMaterial == null)) {
                e.setUserMaterialId(null);
            }
        });
    }

    /**
     * Fills tooth count, rounded heights, display tooth and a default scale, then the linked cam
     * ids and copy counts. A tooth containing "-1" is shown as "-", unlike the "-1" in the cam
     * detail view.
     */
    private void modelCamExtracted(List<CamDigitalModelResp> digitalModels) {
        for (CamDigitalModelResp e : digitalModels) {
            e.setToothNum(e.getTooth().split(",").length);
            // Two decimals, half up, e.g. 12.345 becomes 12.35. A missing recommended height falls
            // back to this rounded CAD height.
            e.setCadModelHeight(e.getCadModelHeight() == null ? null : e.getCadModelHeight().setScale(2, RoundingMode.HALF_UP));
            e.setRecommendHeight(e.getRecommendHeight() == null ? e.getCadModelHeight() : e.getRecommendHeight().setScale(2, RoundingMode.HALF_UP));

            if (e.getTooth().contains("-1")) {
                e.setTooth("-");
            }

            // A stored scale is kept; only missing scales get the Zirconia 1.2500 or general
            // 1.0000 default.
            if (e.getEnlargeScale() != null) {
                continue;
            }

            if (e.getMaterialName() != null && e.getMaterialName().equals("Zirconia")) {
                e.setEnlargeScale("1.2500");
            } else {
                e.setEnlargeScale("1.0000");
            }
        }
        getcamIds(digitalModels);
    }

    /**
     * Adds, for each model, the ids of the cams it is linked to and the total number of copies
     * over all links. For example, two details with counts 2 and null give 3. Models without links
     * are left unchanged.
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

    /**
     * Keeps the blanks' exhausted flag in step with the cam's.
     */
    @Override
    public void updateIsExhaustedAndBlank(String id, Boolean isExhausted) {
        lambdaUpdate()
                .set(OrderCam::getIsExhausted, isExhausted)
                .eq(OrderCam::getId, id)
                .update();
        blankRepository.updateIsExhaustedByCamId(id, isExhausted);
    }

    /**
     * Soft-deletes the cam through its isDelete flag; the blank repository's deleteByCamId handles
     * its blanks.
     */
    @Override
    public void deleteCamAndBlank(String id) {
        lambdaUpdate()
                .set(OrderCam::getIsDelete, true)
                .eq(OrderCam::getId, id)
                .update();
        blankRepository.deleteByCamId(id);
    }

    /**
     * Flags the cams as completely deleted and asks minioService to remove each stored order file.
     * Returns one workspace path for every requested id, including ids with no cam. An empty id
     * list does nothing and returns an empty list.
     */
    @Override
    public List<String> completelyDelete(CompletelyDeleteReq req) {
        if (ObjectUtils.isEmpty(req.getIds())) {
            return List.of();
        }
        List<OrderCam> orderCams = getByIds(req.getIds());
        lambdaUpdate()
                .set(OrderCam::getCompletelyDelete, true)
                .in(OrderCam::getId, req.getIds())
                .update();
        for (OrderCam orderCam : orderCams) {
            if (orderCam.getCamOrderFile() == null) {
                continue;
            }
            minioService.removeAsyncSneakyThrow(List.of(orderCam.getCamOrderFile()));
        }
        List<String> deletePath = new ArrayList<>();
        for (String id : req.getIds()) {
            deletePath.add(PathUtil.camOrderWork(req.getWorkspace(), id));
        }
        return deletePath;
    }

    /**
     * Undoes the soft delete for both the cams and their blanks.
     */
    @Override
    public void restoreByIds(List<String> ids) {
        lambdaUpdate()
                .set(OrderCam::getIsDelete, false)
                .in(OrderCam::getId, ids)
                .update();
        blankRepository.restoreByCamIds(ids);
    }

    /**
     * Soft-deletes the cam and its blanks, then returns the linked models to camStatus 0.
     */
    @Override
    public void releaseCam(String id) {
        this.deleteCamAndBlank(id);
        List<OrderCamDetail> orderCamDetails = orderCamDetailService.getByCamId(id);
        if (ObjectUtils.isEmpty(orderCamDetails)) {
            return;
        }
        List<String> modelIds = orderCamDetails.stream().map(OrderCamDetail::getModelId).collect(Collectors.toList());
        orderModelService.updateCamStatus(modelIds, 0);
    }

    /**
     * Picks the most recently modified cam that is not deleted, is flagged exhausted and has a
     * height at least as large as the tallest requested model height. For example, models of 10.5
     * and 12.2 need a cam height of 12.2 or more. Returns null when no height is given or nothing
     * matches; otherwise the cam is flagged recommended and its tooth count is filled.
     */
    @Override
    public OrderCamResp getRecommendEmb(RecommendEmbReq req) {
        if (ObjectUtils.isEmpty(req.getCadModelHeights())) {
            return null;
        }
        BigDecimal height = req.getCadModelHeights().stream().max(BigDecimal::compareTo).get();
        Query query = new Query();
        Criteria criteria = new Criteria();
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
            // Keeps only the characters at index 2 and 3, e.g. "0.456" and "0.45" become "45"; a
            // shorter value, such as a whole blank's "1" or "1.0", becomes "100".
            orderCamResp.setArea(orderCamResp.getArea().length() < 4 ? "100" : orderCamResp.getArea().substring(2, 4));
        }
        List<OrderCamDetail> orderCamDetails = orderCamDetailService.getByCamId(orderCamResp.getId());

        if (ObjectUtils.isEmpty(orderCamDetails)) {
            return orderCamResp;
        }
        Map<String, List<OrderCamDetail>> camDetailMap = orderCamDetails.stream().collect(Collectors.groupingBy(OrderCamDetail::getCamId));
        Set<String> modelIds = orderCamDetails.stream().map(OrderCamDetail::getModelId).collect(Collectors.toSet());
        List<OrderModel> modelList = mongoHelper.findByIds(new ArrayList<>(modelIds), OrderModel.class);
        Map<String, String> modelToothMap = modelList.stream().collect(Collectors.toMap(OrderModel::getId, OrderModel::getTooth));
        List<OrderCamDetail> camDetails = camDetailMap.get(orderCamResp.getId());
        Integer toothNum = getToothNum(modelToothMap, camDetails);
        orderCamResp.setToothNum(toothNum);
        return orderCamResp;
    }

    /**
     * Returns the tallest model height times the enlarge scale, rounded half up to two decimals.
     * For example, 11.37 × "1.25" = 14.2125 gives 14.21. The scale must be a numeric string, and
     * null is returned when no height is given.
     */
    @Override
    public BigDecimal getRecommendHeight(RecommendEmbReq req) {
        if (ObjectUtils.isEmpty(req.getCadModelHeights())) {
            return null;
        }
        BigDecimal height = req.getCadModelHeights().stream().max(BigDecimal::compareTo).get();
        return height.multiply(new BigDecimal(req.getEnlargeScale())).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Finds NC files whose modelIdList holds the model; an "in" on an array field matches when any
     * element is equal. Batch, equipment, height and colour are then added from each file's cam.
     */
    @Override
    public List<ModelCamRecordItemResp> getModelCamRecordByModelId(String modelId) {
        List<OrderCamNcFile> list = orderCamNcFileService.lambdaQuery()
                .in(OrderCamNcFile::getModelIdList, Collections.singletonList(modelId))
                .list();
        List<ModelCamRecordItemResp> recordList = BeanCopierUtil.copyList(list, ModelCamRecordItemResp.class);
        setCamInfo(recordList);
        return recordList;
    }


    /**
     * Loads all referenced cams in one query. Records whose cam no longer exists keep empty cam
     * fields.
     */
    private void setCamInfo(List<ModelCamRecordItemResp> recordList) {
        List<String> camIds = recordList.stream().map(ModelCamRecordItemResp::getCamId).toList();

        Map<String, OrderCam> collect = lambdaQuery()
                .in(OrderCam::getId, new ArrayList<>(camIds))
                .list()
                .stream()
                .collect(Collectors.toMap(OrderCam::getId, oc -> oc));

        for (ModelCamRecordItemResp item : recordList) {

            OrderCam orderCam = collect.get(item.getCamId());
            if (orderCam != null) {
                item.setBatch(orderCam.getBatch());
                item.setEquipmentName(orderCam.getEquipmentName());
                item.setHeight(orderCam.getHeight());
                item.setColorName(orderCam.getColorName());
            }


        }

    }
    /**
     * Counts every cam document and returns that count plus one as text; the whole collection is
     * read to do this.
     */
    @Override
    public String getMaxId() {
        Query query = new Query();

        List<OrderCam> orderCams = mongoTemplate.find(query, OrderCam.class);

        return String.valueOf(orderCams.size() + 1);
    }

    /**
     * Maps cam id to cam; ids with no cam are absent from the map.
     */
    @Override
    public Map<String, OrderCam> getMap(Collection<String> ids) {

        List<OrderCam> list = lambdaQuery()
                .in(OrderCam::getId, new ArrayList<>(ids))
                .list();

        return list.stream().collect(Collectors.toMap(OrderCam::getId, c -> c));
    }
    @Override
    public void updateEquipmentInfo(String id, String equipmentId, String equipmentName) {
        lambdaUpdate()
                .set(OrderCam::getEquipmentId, equipmentId)
                .set(OrderCam::getEquipmentName, equipmentName)
                .eq(OrderCam::getId, id)
                .update();
    }

    /**
     * Returns one entry per silo of the equipment. Every entry has the silo code, and silos that
     * hold a cam also get its height, colour, scale, material, type and jigs. A silo's cam id is
     * expected to exist.
     */
    @Override
    public List<CamEquipmentSilo> getSiloCamByEquipmentId(String equipmentId) {
        List<EquipmentSilo> equipmentSilos = equipmentSiloService.getByEquipmentId(equipmentId);
        Set<String> camIds = equipmentSilos.stream()
                .map(EquipmentSilo::getCamId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        Map<String, OrderCam> orderCamMap = getOrderCamMap(camIds);
        Map<String, List<OrderCamJig>> jigMap = getJigMap(camIds);
        List<CamEquipmentSilo> list = new ArrayList<>();
        for (EquipmentSilo equipmentSilo : equipmentSilos) {
            CamEquipmentSilo camEquipmentSilo = new CamEquipmentSilo();
            camEquipmentSilo.setSiloCode(equipmentSilo.getSiloCode());
            if (equipmentSilo.getCamId() != null) {
                OrderCam orderCam = orderCamMap.get(equipmentSilo.getCamId());
                camEquipmentSilo.setCamId(orderCam.getId());
                camEquipmentSilo.setHeight(orderCam.getHeight());
                camEquipmentSilo.setColorName(orderCam.getColorName());
                camEquipmentSilo.setEnlargeScale(orderCam.getEnlargeScale());
                camEquipmentSilo.setUserMaterialName(orderCam.getUserMaterialName());
                camEquipmentSilo.setType(orderCam.getType());
                camEquipmentSilo.setJigList(jigMap.get(equipmentSilo.getCamId()));
            }
            list.add(camEquipmentSilo);
        }
        return list;
    }

    /**
     * An empty id set returns an empty map without querying.
     */
    private Map<String, OrderCam> getOrderCamMap(Set<String> camIds) {
        if (camIds.isEmpty()) {
            return new HashMap<>();
        }
        List<OrderCam> orderCams = getByIds(camIds);
        return orderCams.stream().collect(Collectors.toMap(OrderCam::getId, t -> t));
    }

    /**
     * Returns jigs grouped by cam id. Empty input returns an empty map, unlike the list-based
     * getJigMap, which returns null.
     */
    private Map<String, List<OrderCamJig>> getJigMap(Collection<String> camIds) {
        if (CollectionUtils.isEmpty(camIds)) {
            return new HashMap<>();
        }
        List<OrderCamJig> jigList = orderCamJigService.getByCamIds(camIds);
        return jigList.stream().collect(Collectors.groupingBy(OrderCamJig::getCamId));
    }


    /**
     * Copies a user material's names, brand and category onto every cam that references its id.
     */
    @Override
    public void updateMaterial(UserMaterial userMaterial) {
        lambdaUpdate().set(OrderCam::getMaterialName, userMaterial.getMaterialName())
                .set(OrderCam::getUserMaterialName, userMaterial.getUserMaterialName())
                .set(OrderCam::getBrand, userMaterial.getBrand())
                .set(OrderCam::getCategory, userMaterial.getCategory())
                .eq(OrderCam::getUserMaterialId, userMaterial.getId())
                .update();
    }

    /**
     * Fills in a user material on cams that have none, and through orderCamJigService on such
     * jigs, using user materials grouped by system material name.
     */
    @Override
    public void correctMaterial() {
        List<UserMaterial> userMaterials = userMaterialService.list();

        if (ObjectUtils.isEmpty(userMaterials)) {
            return;
        }

        Map<String, List<UserMaterial>> userMaterialMap = userMaterials
                .stream()
                .collect(Collectors.groupingBy(UserMaterial::getMaterialName));

        correctCamExtracted(userMaterialMap);

        orderCamJigService.correctMaterial( userMaterialMap);


    }

    /**
     * Cams whose user material id and name are both null get the first user material with the same
     * system material name. Cams whose material has no user material are left as they are.
     */
    private void correctCamExtracted(Map<String, List<UserMaterial>> userMaterialMap) {
        List<OrderCam> list = lambdaQuery().eq(OrderCam::getUserMaterialId, null).eq(OrderCam::getUserMaterialName, null).list();

        if (ObjectUtils.isEmpty(list)) {
            return;
        }

        for (OrderCam orderCam : list) {
            List<UserMaterial> materials = userMaterialMap.get(orderCam.getMaterialName());
            if (ObjectUtils.isEmpty(materials)) {
                continue;
            }
            //后续把该材料并入当前材料
            orderCam.setUserMaterialId(materials.getFirst().getId());
            orderCam.setUserMaterialName(materials.getFirst().getUserMaterialName());

           this.updateById(orderCam);
        }

    }

    /**
     * Copies a cam onto an equipment for reprocessing. The copy keeps the source's fields but gets
     * a new equipment, silo, name, times, ncShow true and isCadCam false, and a new id on save.
     * The chosen NC files are copied to it, the copy is queued, and then the equipment and the cnc
     * topic are notified.
     */
    @Override
    public void forkCam(ForkCamDto forkCam, Boolean isUseSpecified) {
        Equipment equipment = equipmentService.getById(forkCam.getEquipmentId());

        long time = DateUtil.nowByStamp();

        OrderCam orderCam = this.getById(forkCam.getCamId());

        OrderCam newOrderCam = BeanCopierUtil.copy(orderCam, OrderCam.class);

        newOrderCam.setEquipmentId(forkCam.getEquipmentId());

        newOrderCam.setSilo(forkCam.getSilo());

        // A silo of null or 0 becomes 1, and a warning is logged.
        if (forkCam.getSilo() == null || forkCam.getSilo() == 0) {
            newOrderCam.setSilo(1);
            log.warn("检测到复制cam订单料仓传了0, req: {}", forkCam);
        }

        // The new batch keeps the part of the old batch before the first "@", then adds "@" and
        // the current time as yyyyMMddHHmmss. A batch without "@" keeps the whole batch as the
        // prefix.
        String[] split = orderCam.getBatch().split("@");
        String name = split[0] + "@" + DateUtil.stampToDate(DateUtil.nowByStamp(), "yyyyMMddHHmmss");

        newOrderCam.setBatch(name);

        newOrderCam.setCamName(name);

        newOrderCam.setEquipmentName(equipment.getName());

        newOrderCam.setGmtCreate(time);
        newOrderCam.setGmtModified(time);
        newOrderCam.setNcShow(Boolean.TRUE);
        newOrderCam.setIsCadCam(Boolean.FALSE);

        // Clearing the copied id makes save insert a new document instead of writing over the
        // source.
        newOrderCam.setId(null);

        this.save(newOrderCam);
        //加工文件
        orderCamNcFileService.addCamNcFileReProcess(forkCam.getEquipmentId(), newOrderCam.getId(), forkCam.getCamId(), forkCam.getNcFileIds(), isUseSpecified);
        //加入生产队列
        camQueueService.addCamQueue(newOrderCam);


        //先发生产通知
        onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));
        messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, equipment.getId());
    }


    /**
     * Handles the upload callback of a CAM run. For each upload item, the folder is queued first
     * and then its files, and the auto-cam record is updated once afterwards. Returns the
     * local-file instructions for every queued upload.
     */
    @Override
    public List<LocalFileDto> handleTask(CamUploadTaskReq req) {

        AutoCamConfig autoCamConfig = autoCamConfigService.getAutoCamConfig();



        List<LocalFileDto> localFileDtos = new ArrayList<>();
        TaskTypeEnum taskType = TaskTypeEnum.getByCode(req.getTaskType());
        List<CamUploadFileDto> uploadFiles = req.getUploadFiles();
        OrderCam orderCam = this.getById(req.getCamOrderId());
        // camFolder reads the same item's file list to decide the folder's camStatus, so both
        // calls work on item i.
        for (int i = 0; i < uploadFiles.size(); i++) {

            camFolder(req, localFileDtos, taskType, uploadFiles, orderCam, autoCamConfig, i);
            camFile(req, autoCamConfig, localFileDtos, taskType, uploadFiles, orderCam, i);
        }




        this.autoCam(req, orderCam, autoCamConfig);

        return localFileDtos;

    }

    /**
     * Does the bookkeeping after an auto-cam run. For a real auto-cam order, it records and
     * deletes the failed models in the cloud, deletes an obsolete non-round cam after resetting
     * its blank, clears the models' auto-cam flag and stores the run's models. For fine-tuning, it
     * also drops deleted models from the batch and the record, replaces the stored error data and
     * pushes the batch status.
     */
    private void autoCam(CamUploadTaskReq req, OrderCam orderCam, AutoCamConfig autoCamConfig) {

        // The record is read before the updates below, so the model id list and status used here
        // are the values from before this callback.
        OrderAutoCam orderAutoCam = orderAutoCamService.getById(req.getOrderAutoCamId());

        if (orderCam.getIsAutoCam() && !orderCam.getIsAutoCamVirtually()) {

            if (!ObjectUtils.isEmpty(req.getDeleteModelList())) {


                OrderAutoCam updateOrderAutoCam = new OrderAutoCam();
                updateOrderAutoCam.setId(req.getOrderAutoCamId());
                updateOrderAutoCam.setDeleteFailModelList(req.getDeleteModelList());
                orderAutoCamService.updateById(updateOrderAutoCam);

                //从云端删除模型
                cloudService.deleteCamModel(req.getDeleteModelList(), req.getCamOrderId());
            }

            //如果是贴胚体需要删除对应cam订单
            if (orderCam.getIsObsolete() && orderCam.getType() != EmbryopieceEnum.ROUND_CAKES.getCode()) {
                blankRepository.reSetByCamId(orderCam.getId());
                lambdaUpdate().set(OrderCam::getIsDelete, Boolean.TRUE).eq(OrderCam::getId, orderCam.getId()).update();
            }

            orderModelService.updateIsAutoCam(Boolean.FALSE, orderAutoCam.getModelIds());

            if (!ObjectUtils.isEmpty(req.getModelList())) {

                OrderAutoCam updateOrderAutoCam = new OrderAutoCam();
                updateOrderAutoCam.setId(req.getOrderAutoCamId());
                updateOrderAutoCam.setCamModels(req.getModelList());
                orderAutoCamService.updateById(updateOrderAutoCam);

            }
        }

        // 微调
        if (orderCam.getFineTuning()) {

            List<String> newModelIds = orderAutoCam.getModelIds();
            if (!ObjectUtils.isEmpty(req.getDeleteModelList())) {
                req.getDeleteModelList().forEach(newModelIds::remove);

                autoCamBatchService.updateModelIds(orderAutoCam.getAutoCamBatchId(),req.getDeleteModelList());

                orderAutoCamService.updateModelIds(req.getOrderAutoCamId(), newModelIds);
            }
            // The error collet, model and NC rows of this record are removed before judgeFail may
            // store new ones.
            Query query = new Query();
            Criteria criteria = new Criteria();
            criteria.and("orderAutoCamId").is(req.getOrderAutoCamId());
            query.addCriteria(criteria);

            //先删除
            mongoTemplate.remove(query, CamAutoErrorCollet.class);
            mongoTemplate.remove(query, CamAutoErrorModel.class);
            mongoTemplate.remove(query, CamAutoErrorNc.class);
            //保存降级
            if (req.getErrorInfo() != null ) {
                // New error info goes through judgeFail. With none, a record whose status read at
                // the start was CAM_FAIL is moved back to TO_BE_CONFIRMED.
                judgeFail(req, autoCamConfig);
            }else if(orderAutoCam.getStatus() == OrderAutoCamStatusEnum.CAM_FAIL.code){
                //取消降级,改回状态
                orderAutoCamService.updateStatus(req.getOrderAutoCamId(), OrderAutoCamStatusEnum.TO_BE_CONFIRMED.code);
            }



            autoCamBatchService.pushAutoCamStatus(orderAutoCam.getAutoCamBatchId());
        }

    }


    /**
     * Keeps only the error models whose ids belong to this auto-cam record, replacing the
     * request's list in place. For example, errors for models 7 and 9 on a record holding 7 and 8
     * leave only 7.
     */
    private static void setErrorModelList(CamUploadTaskReq req, OrderAutoCam orderAutoCam) {
        List<CamAutoErrorModelDto> erroModelList = req.getErrorInfo().getModelList();
        if(!ObjectUtils.isEmpty(erroModelList)){
            List<CamAutoErrorModelDto> newErroModelList = new ArrayList<>();
            List<String> modelIds = orderAutoCam.getModelIds();
            erroModelList.forEach(e -> {
                if(modelIds.contains(e.getId())){
                    newErroModelList.add(e);
                }
            });

            req.getErrorInfo().setModelList(newErroModelList);
        }

    }

    /**
     * Queues an upload for each result file with a type-1 callback. Model files (type 0) also
     * update model volumes and carry their collet ids. Then the run outcome is set. Files without
     * any model file, or no files at all, send a real auto-cam order through judgeFail. When a
     * model file is present and an auto-cam id is given, the record is marked COMPLETED.
     */
    private void camFile(CamUploadTaskReq req, AutoCamConfig autoCamConfig, List<LocalFileDto> localFiles, TaskTypeEnum taskType, List<CamUploadFileDto> uploadFiles, OrderCam orderCam, int i) {
        List<CamBaseFileDto> files = uploadFiles.get(i).getFiles();
        if (!ObjectUtils.isEmpty(files)) {

            for (CamBaseFileDto file : files) {
                CamCallBackDto camCallBackDto = BeanCopierUtil.copy(file, CamCallBackDto.class);
                camCallBackDto.setType(1);
                camCallBackDto.setOrderAutoCamId(req.getOrderAutoCamId() ==null ?null : req.getOrderAutoCamId());

                if (file.getFileType() == 0) {// 0 表示模型文件
                    List<CamModelDto> modelInfoList = file.getModelInfoList();
                    //更新模型体积等信息
                    updateModelWeight(modelInfoList);
                    List<Integer> colletIds = modelInfoList.stream().map(CamModelDto::getColletId).collect(Collectors.toList());

                    camCallBackDto.setColletIds(colletIds);
                }


                // The cloud path is built from the cam, the task type and the file name, and the
                // callback JSON is stored with the upload task.
                String ossPath = cloudPathService.getCloudPath(req.getCamOrderId(), req.getTaskType(), camCallBackDto.getFileName());
                String callbackId = uploadTaskService.saveTask(taskType.getCode(), ossPath, JSON.toJSONString(camCallBackDto), req.getCamOrderId(), null);
                LocalFileDto localFileDto = localFileService.generateUploadFileNoZip(orderCam.getId(), orderCam.getCamName(), ossPath,file.getFilePath(), file.getFilePath(), callbackId, taskType);
                localFiles.add(localFileDto);
            }

            Set<Integer> types = files.stream().map(CamBaseFileDto::getFileType).collect(Collectors.toSet());

            //自动排产
            if (!types.contains(0)) {//如果文件中不包含模型就是失败
                //自动生成降级流程信息
                if(orderCam.getIsAutoCam() && !orderCam.getIsAutoCamVirtually()){
                    if(judgeFail(req, autoCamConfig)){
                        return;
                    }
                }
            }else if(!ObjectUtils.isEmpty(req.getOrderAutoCamId())){
                orderAutoCamService.updateStatus(req.getOrderAutoCamId(), OrderAutoCamStatusEnum.COMPLETED.code);

            }
        }else{
            //排产失败
            if (orderCam.getIsAutoCam() && !orderCam.getIsAutoCamVirtually()) {
                judgeFail(req, autoCamConfig);
            }

        }
    }

    /**
     * Writes volumes model by model; models without a volume are skipped.
     */
    private void updateModelWeight(List<CamModelDto> modelInfoList) {
        for (CamModelDto camModelDto : modelInfoList) {
            if(ObjectUtils.isEmpty(camModelDto.getVolume())){
                continue;
            }
            orderModelService.updateModelWeight(camModelDto.getModelId(),camModelDto.getVolume());
        }
    }




    /**
     * Sets the auto-cam record's status after a run. An OBSOLETE record is left alone and true is
     * returned; otherwise error data is saved, the status is chosen and false is returned. In
     * confirm-before-milling mode, errors give CAM_FAIL only when every model failed, any NC entry
     * has error codes or any collet failed, and TO_BE_CONFIRMED otherwise. Without confirm mode,
     * any error gives CAM_FAIL.
     */
    private boolean judgeFail(CamUploadTaskReq req, AutoCamConfig autoCamConfig) {
        OrderAutoCam orderAutoCam = orderAutoCamService.getById(req.getOrderAutoCamId());
        if (orderAutoCam.getStatus() == OrderAutoCamStatusEnum.OBSOLETE.code) {
            return true;
        }
        CamAutoErrorDto autoError = req.getErrorInfo();
        // updateAutoCamErrorInfo trims the error model list to this record's models, so the
        // all-failed test below uses the trimmed list. For example, 2 of 5 models failing gives
        // TO_BE_CONFIRMED, while 5 of 5 gives CAM_FAIL.
        if (!ObjectUtils.isEmpty(autoError)) {
            //保存异常数据
            updateAutoCamErrorInfo(req, orderAutoCam);
        }
        //判断是否在自动cam之后需要确认
        if (autoCamConfig.getAutoMilling() == AutoCamConfigEnum.AUTO_MILLING_CONFIRM.getStatus()) {
            //需要确认
            if (!ObjectUtils.isEmpty(autoError)) {
                //有异常,如果是全部排版失败或者其他异常需要重新排版，否则应当进入待确定状态
                if ((!ObjectUtils.isEmpty(autoError.getModelList()) && autoError.getModelList().size() == orderAutoCam.getModelIds().size()) //全部排版失败
                        || isNcError(autoError.getNcList()) || (!ObjectUtils.isEmpty(autoError.getColletList())) //其他需要重新排版的异常
                ) {
                    orderAutoCamService.updateStatus(req.getOrderAutoCamId(), OrderAutoCamStatusEnum.CAM_FAIL.code);
                } else {
                    orderAutoCamService.updateStatus(req.getOrderAutoCamId(), OrderAutoCamStatusEnum.TO_BE_CONFIRMED.code);
                }
            } else {
                //无异常修改为待确认
                orderAutoCamService.updateStatus(req.getOrderAutoCamId(), OrderAutoCamStatusEnum.TO_BE_CONFIRMED.code);
            }
        } else if (!ObjectUtils.isEmpty(autoError)) {
            //不需要确认且有异常cam失败
            orderAutoCamService.updateStatus(req.getOrderAutoCamId(), OrderAutoCamStatusEnum.CAM_FAIL.code);
        } else {
            //不需要确认且没有异常修改为待确认
            orderAutoCamService.updateStatus(req.getOrderAutoCamId(), OrderAutoCamStatusEnum.TO_BE_CONFIRMED.code);
        }
        return false;
    }

    /**
     * Returns true when at least one NC entry has a non-empty error code list; null or empty input
     * gives false.
     */
    private Boolean isNcError(List<CamAutoErrorNcDto> ncList) {
        if (ObjectUtils.isEmpty(ncList)) {
            return false;
        }
        List<CamAutoErrorNcDto> collect = ncList.stream().filter(e -> !ObjectUtils.isEmpty(e.getErrorCodeList())).collect(Collectors.toList());
        return !ObjectUtils.isEmpty(collect);
    }

    /**
     * Trims the error models, then stores the error info only when a model, collet or NC error
     * remains. Otherwise nothing is stored, and a record in CAM_FAIL is moved to TO_BE_CONFIRMED.
     */
    private void updateAutoCamErrorInfo(CamUploadTaskReq req, OrderAutoCam orderAutoCam) {
        //设置模型错误id
        setErrorModelList(req, orderAutoCam);
        if (ObjectUtils.isEmpty(req.getErrorInfo().getModelList()) && ObjectUtils.isEmpty(req.getErrorInfo().getColletList()) && !isNcError(req.getErrorInfo().getNcList())) {
            //无需保存错误信息 判断状态是否需要修改
            if (orderAutoCam.getStatus() == OrderAutoCamStatusEnum.CAM_FAIL.code) {
                //需要修改
                orderAutoCamService.updateStatus(req.getOrderAutoCamId(), OrderAutoCamStatusEnum.TO_BE_CONFIRMED.code);
            }
            return;
        }
        orderAutoCamService.updateErrorInfo(req.getOrderAutoCamId(), req.getErrorInfo());
    }

    /**
     * Queues the zipped output folder of one upload item with a type-0 callback that carries area,
     * camStatus and the auto-cam id. The zip is "<outputPath>/<folder>.zip", built from
     * "<outputPath>/<folder>". The cam's local cache path, cache id and usable blanks are then
     * saved.
     */
    private void camFolder(CamUploadTaskReq req, List<LocalFileDto> localFiles, TaskTypeEnum taskType, List<CamUploadFileDto> uploadFiles, OrderCam orderCam, AutoCamConfig autoCamConfig, int i) {
        CamFolderDto folder = uploadFiles.get(i).getFolder();
        if (!ObjectUtils.isEmpty(folder)) {
            //不为空处理
            CamCallBackDto camCallBackDto = new CamCallBackDto();
            camCallBackDto.setType(0);
            camCallBackDto.setArea(req.getArea());
            camCallBackDto.setOrderAutoCamId(req.getOrderAutoCamId() == null ? null : req.getOrderAutoCamId());
            //camStatus
            getCamStatus(uploadFiles, orderCam, autoCamConfig, i, camCallBackDto);
            //添加到队列中
            String folderName = folder.getFolderName() + ".zip";
            String ossPath = cloudPathService.getCloudPath(req.getCamOrderId(), req.getTaskType(), folderName);
            String callbackId = uploadTaskService.saveTask(taskType.getCode(), ossPath, JSON.toJSONString(camCallBackDto), req.getCamOrderId(),null);
            String localPath = req.getOutputPath() + "/" + req.getUploadFiles().get(i).getFolder().getFolderName() + ".zip";
            String zipTarget = req.getOutputPath() + "/" + req.getUploadFiles().get(i).getFolder().getFolderName();
            LocalFileDto localFileDto = localFileService.generateUploadFileZip(orderCam.getId(), orderCam.getCamName(), ossPath, localPath,
                    zipTarget, callbackId, taskType);
            localFiles.add(localFileDto);
            //修改订单cam信息
            camCache(req, folder);
        }
    }

    /**
     * Chooses the camStatus sent with the folder callback. Outside confirm-before-milling
     * auto-cam, a fine-tuning run with files gets 2 when a model file is present and 1 otherwise,
     * and every other case gets 2. In that mode, an obsolete cam gets 2, no files gives 1, and
     * files give 2 with a model file and 1 without.
     */
    private static void getCamStatus(List<CamUploadFileDto> uploadFiles, OrderCam orderCam, AutoCamConfig autoCamConfig, int i, CamCallBackDto camCallBackDto) {
        List<CamBaseFileDto> files = uploadFiles.get(i).getFiles();
        if (!orderCam.getIsAutoCam() || orderCam.getIsAutoCamVirtually() || autoCamConfig.getAutoMilling() != AutoCamConfigEnum.AUTO_MILLING_CONFIRM.getStatus()) {
            // 1 只要有不需要铣削的  2 cm没有文件直接待铣削
            if (!ObjectUtils.isEmpty(files) && orderCam.getFineTuning()) {
                Set<Integer> types = files.stream().map(CamBaseFileDto::getFileType).collect(Collectors.toSet());
                camCallBackDto.setCamStatus(types.contains(0) ? 2 : 1);
            } else {
                camCallBackDto.setCamStatus(2);
            }

        } else {
            //需要确认的铣削手动修改的需要铣削逻辑
            if (orderCam.getIsObsolete()) {
                //已废弃CAM
                camCallBackDto.setCamStatus(2);
            } else {
                if (ObjectUtils.isEmpty(files)) {
                    //不需要cam
                    camCallBackDto.setCamStatus(1);
                } else {
                    //铣削过  手动直接铣削
                    Set<Integer> types = files.stream().map(CamBaseFileDto::getFileType).collect(Collectors.toSet());
                    camCallBackDto.setCamStatus(types.contains(0) ? 2 : 1);
                }

            }
        }
    }

    @NotNull
    private String getName(OrderCam orderCam, Integer batchId, String suffix) {
        String materialName = "";
        if (ObjectUtils.isEmpty(orderCam.getMaterialName())) {
            List<OrderCamJig> orderCamJigs = orderCamJigService.getByCamId(orderCam.getId());
            materialName = orderCamJigs.getFirst().getSysMaterialName();
        } else {
            materialName = orderCam.getMaterialName();
        }
        StrategyMachineConfig strategyMachineConfig = strategyService.getStrategyMachineConfigByCamId(orderCam.getId());
        return strategyMachineConfig.getName() + "-" + orderCam.getId() + "-" + materialName + "-" + DateUtil.stampToDate(DateUtil.nowByStamp(), "yyyyMMddHHmmss") + "-" + batchId + "." + suffix;
    }

    /**
     * Writes a partial update of the cam with the folder's local cache path, its cache id and the
     * request's usable blanks.
     */
    private void camCache(CamUploadTaskReq req, CamFolderDto folder) {
        OrderCam updateCam = new OrderCam();
        updateCam.setId(req.getCamOrderId());
        updateCam.setLocalPath(folder.getLocalCachePath());
        updateCam.setCacheUuid(folder.getCamCacheUuid());
        updateCam.setUsableBlanks(req.getUsableBlanks());
        updateById(updateCam);
    }


    /**
     * Finds round-cake cams, smallest area first, that have at least the given area and height and
     * are flagged exhausted. They must also match the user material when one is set, not be
     * virtual or camStatus 1, have ncShow false and not be deleted. The area test runs as a
     * server-side JavaScript $where, where >= converts the stored area text to a number.
     */
    @Override
    public List<OrderCam> getByArea(BigDecimal area, OrderCam orderCam) {
        Query query = new Query();
        query.addCriteria(Criteria.where("$where").is(String.format("function () { return this.area >= %s }", area)));
        query.addCriteria(Criteria.where("type").is(EmbryopieceEnum.ROUND_CAKES.getCode()));
        query.addCriteria(Criteria.where("height").gte(new Decimal128(orderCam.getHeight())));
        query.addCriteria(Criteria.where("isExhausted").is(Boolean.TRUE));
        if (orderCam.getUserMaterialId() != null) {
            query.addCriteria(Criteria.where("userMaterialId").is(orderCam.getUserMaterialId()));
        }
        query.addCriteria(Criteria.where("isAutoCamVirtually").is(Boolean.FALSE));
        query.addCriteria(Criteria.where("camStatus").ne(1));
        query.addCriteria(Criteria.where("ncShow").is(Boolean.FALSE));
        query.addCriteria(Criteria.where("isDelete").is(Boolean.FALSE));
        query.with(Sort.by(Sort.Order.asc("area")));
        return mongoTemplate.find(query, OrderCam.class);
    }

    /**
     * Renames the equipment on every cam assigned to it.
     */
    @Override
    public void updateEquipmentName(String equipmentId, String equipmentName) {
        lambdaUpdate().set(OrderCam::getEquipmentName, equipmentName).eq(OrderCam::getEquipmentId, equipmentId).update();
    }

    /**
     * Sets camStatus 2 on the cam.
     */
    @Override
    public void updateFinishCamStatus(String id) {
        lambdaUpdate().set(OrderCam::getCamStatus, 2).eq(OrderCam::getId, id).update();
    }

    /**
     * Returns the distinct equipmentId values of the given cams.
     */
    @Override
    public List<String> getByEquipmentIds(List<String> camIds) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").in(camIds));
        query.fields().include("equipmentId");
        return mongoTemplate.findDistinct(query, "equipmentId", OrderCam.class, String.class);
    }

    private List<OrderCamJig> getJigList() {
        Query query = new Query();
        query.addCriteria(Criteria.where("ncFileId").exists(true));
        query.fields().include("id", "ncFileId");
        return mongoTemplate.find(query, OrderCamJig.class);
    }

    /**
     * Returns download instructions for all models linked to the cam, together with the distinct
     * model ids.
     */
    @Override
    public CamOldModelRes camOldModelDownload(CamOldModelReq req) {
        List<OrderCamDetail> details = orderCamDetailService.getByCamId(req.getCamId());
        Set<String> modelIds = details.stream().map(OrderCamDetail::getModelId).collect(Collectors.toSet());
        List<OrderModel> models = orderModelService.getByIds(modelIds);
        List<LocalFileDto> files = localFileService.camModelDownloadFiles(models, req.getWorkspace());
        CamOldModelRes res = new CamOldModelRes();
        res.setModelIds(new ArrayList<>(modelIds));
        res.setModelFileList(files);
        return res;
    }

    /**
     * Builds the filter choices for the history screens, first from cams and then from all blanks.
     */
    @Override
    public HistoryUserMaterialRse getHistoryUserMaterial() {
        HistoryUserMaterialRse historyUserMaterialRse = new HistoryUserMaterialRse();
        camFilter(historyUserMaterialRse);
        blankStrategyMachines(historyUserMaterialRse);
        return historyUserMaterialRse;
    }

    /**
     * Collects, from visible cams (not deleted, ncShow false, not virtual), the distinct heights
     * in ascending order, the material and shape groups, the equipments used and the strategy
     * machines of their blanks. With no cams, nothing is set.
     */
    private void camFilter(HistoryUserMaterialRse historyUserMaterialRse) {
        Query query = new Query();
        Criteria criteria = new Criteria();
        criteria.and("isDelete").is(Boolean.FALSE);
        criteria.and("ncShow").is(Boolean.FALSE);
        criteria.and("isAutoCamVirtually").is(Boolean.FALSE);
        query.addCriteria(criteria);
        List<OrderCam> orderCams = mongoTemplate.find(query, OrderCam.class);
        if (ObjectUtils.isEmpty(orderCams)) {
            return;
        }

        //分选厚度
        Set<BigDecimal> heights = orderCams.stream().map(OrderCam::getHeight).collect(Collectors.toSet());
        heights.remove(null);
        List<BigDecimal> sortHeights = new ArrayList<>(heights);
        Collections.sort(sortHeights);
        //分选材料-形状
        Set<String> userMaterialIds = getUserMaterialIds(orderCams);
        List<UserMaterial> userMaterials = userMaterialService.getByIds(userMaterialIds);
        Map<String, List<UserMaterial>> materialMap = userMaterials.stream().collect(Collectors.groupingBy(UserMaterial::getMaterialName));
        List<HistoryUserMaterialRse.MaterialShapeMap> materialShapeMaps = new ArrayList<>();
        for (Map.Entry<String, List<UserMaterial>> material : materialMap.entrySet()) {
            getMaterialShapeMap(material.getKey(), material.getValue(), materialShapeMaps);
        }
        //获取设备
        Set<HistoryUserMaterialRse.CamHistoryEquipment> camHistoryEquipments = new HashSet<>();
        orderCams.forEach(e -> {
            if (e.getEquipmentId() != null) {
                HistoryUserMaterialRse.CamHistoryEquipment camHistoryEquipment = new HistoryUserMaterialRse.CamHistoryEquipment();
                camHistoryEquipment.setEquipmentId(e.getEquipmentId());
                camHistoryEquipment.setEquipmentName(e.getEquipmentName());
                camHistoryEquipments.add(camHistoryEquipment);
            }
        });
        //生成机器
        Set<String> camIds = orderCams.stream().map(OrderCam::getId).collect(Collectors.toSet());
        List<Blank> blanks = blankRepository.getByCamIds(camIds);
        Set<Integer> machineIds = blanks.stream().map(Blank::getStrategyMachineId).collect(Collectors.toSet());
        List<StrategyMachineConfig> strategyMachineConfigs = strategyMachineConfigRepository.getByIds(machineIds);
        Set<String> strategyMachineNames = strategyMachineConfigs.stream().map(StrategyMachineConfig::getName).collect(Collectors.toSet());
        List<HistoryUserMaterialRse.StrategyMachine> strategyMachines = BeanCopierUtil.copyList(strategyMachineConfigs, HistoryUserMaterialRse.StrategyMachine.class);
        historyUserMaterialRse.setMaterialMaps(materialShapeMaps);
        historyUserMaterialRse.setHeights(sortHeights);
        historyUserMaterialRse.setEquipments(new ArrayList<>(camHistoryEquipments));
        historyUserMaterialRse.setStrategyMachines(strategyMachines);
        historyUserMaterialRse.setStrategyMachineNames(strategyMachineNames);
    }

    /**
     * Computes the same choices over every blank: strategy machines, distinct sorted heights, and
     * material and shape groups. With no blanks, nothing is set.
     */
    private void blankStrategyMachines(HistoryUserMaterialRse historyUserMaterialRse) {
        //生成机器
        List<Blank> all = blankRepository.getAll();
        if (all.isEmpty()) {
            return;
        }
        Set<Integer> blankAllMachineIds = all.stream().map(Blank::getStrategyMachineId).collect(Collectors.toSet());
        List<StrategyMachineConfig> blankStrategyMachineConfigs = strategyMachineConfigRepository.getByIds(blankAllMachineIds);
        Set<String> blankStrategyMachineNames = blankStrategyMachineConfigs.stream().map(StrategyMachineConfig::getName).collect(Collectors.toSet());
        List<HistoryUserMaterialRse.StrategyMachine> blankStrategyMachines = BeanCopierUtil.copyList(blankStrategyMachineConfigs, HistoryUserMaterialRse.StrategyMachine.class);
        historyUserMaterialRse.setBlankStrategyMachines(blankStrategyMachines);
        historyUserMaterialRse.setBlankStrategyMachineNames(blankStrategyMachineNames);
        //分选厚度
        Set<BigDecimal> heights = all.stream().map(Blank::getHeight).collect(Collectors.toSet());
        heights.remove(null);
        List<BigDecimal> sortHeights = new ArrayList<>(heights);
        Collections.sort(sortHeights);
        historyUserMaterialRse.setBlankHeights(sortHeights);
        //分选材料-形状
        Set<String> userMaterialIds = all.stream().map(Blank::getUserMaterialId).collect(Collectors.toSet());
        List<UserMaterial> userMaterials = userMaterialService.getByIds(userMaterialIds);
        Map<String, List<UserMaterial>> materialMap = userMaterials.stream().collect(Collectors.groupingBy(UserMaterial::getMaterialName));
        List<HistoryUserMaterialRse.MaterialShapeMap> materialShapeMaps = new ArrayList<>();
        for (Map.Entry<String, List<UserMaterial>> materialName : materialMap.entrySet()) {
            getMaterialShapeMap(materialName.getKey(), materialName.getValue(), materialShapeMaps);
        }
        historyUserMaterialRse.setBlankMaterialMaps(materialShapeMaps);
    }

    /**
     * Adds one entry per shape of the material, in the order EmbryopieceEnums gives, skipping
     * shapes with no user material. Each entry groups its user materials by brand and carries the
     * shape's icon.
     */
    private void getMaterialShapeMap(String material, List<UserMaterial> userMaterials, List<HistoryUserMaterialRse.MaterialShapeMap> materialShapeMaps) {
        Map<Integer, List<UserMaterial>> shapeMap = userMaterials.stream().collect(Collectors.groupingBy(UserMaterial::getShapeType));
        for (EmbryopieceEnum embryopieceEnum : EmbryopieceEnum.EmbryopieceEnums()) {
            List<UserMaterial> userMaterialList = shapeMap.get(embryopieceEnum.getCode());
            if (userMaterialList == null) {
                continue;
            }
            HistoryUserMaterialRse.MaterialShapeMap materialShapeMap = new HistoryUserMaterialRse.MaterialShapeMap();
            materialShapeMap.setMaterialName(material);
            materialShapeMap.setShapeType(embryopieceEnum.getCode());
            materialShapeMap.setUserMaterials(userMaterialList);
            Map<String, List<UserMaterial>> brandMap = userMaterialList.stream().collect(Collectors.groupingBy(UserMaterial::getBrand));
            materialShapeMap.setBrandMap(brandMap);
            materialShapeMap.setIcon(materialService.getIcon(material, embryopieceEnum.getCode()));
            materialShapeMaps.add(materialShapeMap);
        }
    }

    /**
     * Reads only cams that have an image field, projected to id and image, so every value in the
     * map comes from a stored image.
     */
    @Override
    public Map<String, String> getImageMap(Collection<String> camIds) {
        List<OrderCam> list = lambdaQuery().in(OrderCam::getId, camIds)
                .exists(OrderCam::getImage, true)
                .projectDisplay(OrderCam::getId, OrderCam::getImage)
                .list();
        return list.stream().collect(Collectors.toMap(OrderCam::getId, OrderCam::getImage));
    }


    /**
     * Round cakes take the user material from the cam, while porcelain cubes and bar stock take it
     * from their jigs. Cams of any other type, or with no type, add nothing.
     */
    private Set<String> getUserMaterialIds(List<OrderCam> orderCams) {
        Set<String> userMaterialIds = new HashSet<>();
        List<OrderCam> collect = orderCams.stream().filter(e -> e.getType() != null).toList();
        Map<Integer, List<OrderCam>> typeMap = collect.stream()
                .collect(Collectors.groupingBy(OrderCam::getType));
        List<OrderCam> rounds = typeMap.get(EmbryopieceEnum.ROUND_CAKES.getCode());
        if (!ObjectUtils.isEmpty(rounds)) {
            userMaterialIds.addAll(rounds.stream()
                    .map(OrderCam::getUserMaterialId).collect(Collectors.toSet()));
        }
        List<OrderCam> noRounds = new ArrayList<>();
        List<OrderCam> cubes = typeMap.get(EmbryopieceEnum.PORCELAIN_CUBE.getCode());
        if (!ObjectUtils.isEmpty(cubes)) {
            noRounds.addAll(cubes);
        }
        List<OrderCam> bars = typeMap.get(EmbryopieceEnum.BAR_STOCK.getCode());
        if (!ObjectUtils.isEmpty(bars)) {
            noRounds.addAll(bars);
        }

        if (!ObjectUtils.isEmpty(noRounds)) {
            Set<String> ids = noRounds.stream().map(OrderCam::getId).collect(Collectors.toSet());
            List<OrderCamJig> orderCamJigs = orderCamJigService.getByCamIds(ids);
            userMaterialIds.addAll(orderCamJigs.stream()
                    .map(OrderCamJig::getUserMaterialId).collect(Collectors.toSet()));
        }
        return userMaterialIds;
    }

    /**
     * Returns true when the cam has no queue entry.
     */
    @Override
    public Boolean judgeAutoCamUpdate(String camId) {
        CamQueue camQueue = camQueueService.getByCamId(camId);
        return camQueue == null;
    }

    /**
     * Claims a cam under the interned-id lock. Returns false when camStatus is already 1;
     * otherwise sets it to 1 and returns true, so two callers in this JVM cannot both claim the
     * cam.
     */
    @Override
    public Boolean updateCamStatus(String camId) {
        synchronized (camId.intern()) {
            OrderCam orderCam = lambdaQuery().eq(OrderCam::getId, camId).one();
            if (orderCam.getCamStatus() == 1) {
                return Boolean.FALSE;
            }
            OrderCam orderCamUpdate = new OrderCam();
            orderCamUpdate.setId(camId);
            orderCamUpdate.setCamStatus(1);
            updateById(orderCamUpdate);
        }
        return Boolean.TRUE;
    }

    /**
     * Assigns the cam and its blank to an equipment, points the chosen NC files at it, queues the
     * cam and starts the queue entry through autoNotStarted. It then notifies the equipment and
     * the cnc topic; notifications are skipped when the equipment does not exist.
     */
    @Override
    public void sendNc(SendNcReq req) {
        OrderCam orderCamUpdate = new OrderCam();
        orderCamUpdate.setEquipmentId(req.getEquipmentId());
        orderCamUpdate.setEquipmentName(req.getEquipmentName());
        orderCamUpdate.setId(req.getCamId());
        updateById(orderCamUpdate);
        blankRepository.updateEquipmentIdByCamId(req.getEquipmentId(), req.getCamId());
        orderCamNcFileService.updateNcNotSpecified(req.getNcIds(), Boolean.FALSE, req.getEquipmentId());
        // 看该设备 + 模板 里 有没有未开始的， 有则直接继续， 没有则新加入
        OrderCam orderCam = getById(req.getCamId());
        // The cam is reloaded after the update, so addCamQueue sees the new equipment id.
        String camQueueId = camQueueService.addCamQueue(orderCam);
        camQueueService.autoNotStarted(camQueueId);
        Equipment equipment = equipmentService.getById(orderCam.getEquipmentId());
        if (equipment == null) {
            return;
        }
        // 触发设备状态变更
        onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));
        // 触发队列列表变更
        messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, equipment.getId());
    }

    /**
     * Prepares an export package description. The cam's temporary files are redirected to "<export
     * folder><camId>-camOrder.zip" with no zipping and no display. It also includes the strategy
     * files without their local file list, the user material of a round cake or retention ring or
     * of each jig, and this server's id.
     */
    @Override
    public ExportCamOrderRes exportCamOrder(ExportCamOrderReq req) {

        String exportCamOrderWork = PathUtil.exportCamOrderWork(req.getWorkspace(), req.getOrderId());
        OrderCamDownloadReq orderCamDownloadReq = BeanCopierUtil.copy(req, OrderCamDownloadReq.class);

        CamTempDownloadRes camTempDownloadFile = this.camTempDownloadFileV2(orderCamDownloadReq);
        LocalFileDto tempFile = camTempDownloadFile.getTempFile();
        tempFile.setLocalPath(exportCamOrderWork + req.getOrderId() + "-camOrder.zip");
        tempFile.setZipTarget(null);
        tempFile.setDisplay(LocalFileUtil.DISPLAY_NO);
        tempFile.setNeedZip(LocalFileUtil.NEED_ZIP_NO);
        camTempDownloadFile.setTempFile(tempFile);


        StartCamDownloadStrategyReq startCamDownloadStrategyReq = new StartCamDownloadStrategyReq();
        startCamDownloadStrategyReq.setCamId(req.getOrderId());
        startCamDownloadStrategyReq.setWorkspace(req.getWorkspace());
        CamStrategyDownloadFilesDto camStrategyDownloadFiles = strategyService.getCamStrategyDownloadFiles(startCamDownloadStrategyReq, 2);
        camStrategyDownloadFiles.setLocalFiles(null);

        ExportCamOrderDto exportCamOrderDto = new ExportCamOrderDto();
        OrderCam orderCam = this.getById(req.getOrderId());
        if (orderCam.getType().intValue() == EmbryopieceEnum.ROUND_CAKES.getCode() || orderCam.getType().intValue() == EmbryopieceEnum.RETENTION_RING.getCode()) {
            UserMaterial userMaterial = userMaterialService.getById(orderCam.getUserMaterialId());
            exportCamOrderDto.setUserMaterial(userMaterial);
        } else {
            List<ExportCamOrderDto.ExportCamJigDto> list = new ArrayList<>();
            List<OrderCamJig> orderCamJigs = this.orderCamJigService.getByCamId(req.getOrderId());

            for (OrderCamJig orderCamJig : orderCamJigs) {
                UserMaterial userMaterial = userMaterialService.getById(orderCamJig.getUserMaterialId());
                ExportCamOrderDto.ExportCamJigDto camJigDto = new ExportCamOrderDto.ExportCamJigDto();
                camJigDto.setColletId(orderCamJig.getColletId());
                camJigDto.setUserMaterial(userMaterial);
                list.add(camJigDto);
            }
            exportCamOrderDto.setJigMaterials(list);
        }


        ExportCamOrderRes exportCamOrderRes = new ExportCamOrderRes();
        exportCamOrderRes.setExportCamOrderWork(exportCamOrderWork);
        exportCamOrderRes.setCamTempDownloadFile(camTempDownloadFile);
        exportCamOrderRes.setCamStrategyDownloadFilesDto(camStrategyDownloadFiles);
        exportCamOrderRes.setServerId(serverDynamicConfigService.getServerId());
        exportCamOrderRes.setExportCamOrderWorkRoot(PathUtil.exportCamOrderWorkRoot(req.getWorkspace()));
        exportCamOrderRes.setExportCamOrderDto(exportCamOrderDto);

        return exportCamOrderRes;
    }

    /**
     * Creates a cam from exported order XML. Material names are corrected and the machine template
     * id is taken from the export. The strategy machine and jig are resolved through
     * syncCamService in a temporary folder that is deleted afterwards; if either cannot be
     * resolved, IMPORT_CAM_STRATEGY_ERROR is thrown. Returns the new cam id and the cloud paths
     * for the order zip, the snapshot and, if the strategy is used, the strategy zip.
     */
    @Override
    public ImportCamOrderRes importCamOrder(ImportCamOrderReq req) {

        CamStrategyDownloadFilesDto camStrategyDownloadFilesDto = req.getExportCamOrderRes().getCamStrategyDownloadFilesDto();


        OrderInfo orderInfo = XmlParser.parse(req.getXml(), OrderInfoXml.class);
        if (orderInfo == null) {
            throw GlobalException.except(StateCode.IMPORT_CAM_ORDER_ERROR);
        }

        // 修正材料名称， 用户云端材料
        SyncCamServiceImpl.corMaterial(orderInfo);

        //修改机器的模板ID
        orderInfo.setMachineTemplateId(camStrategyDownloadFilesDto.getMachineTemplateId());


        String machineType = camStrategyDownloadFilesDto.getMachineType();
        String jigName = camStrategyDownloadFilesDto.getJigName();

        // A template id known to MachineTemplateIdEnum overrides the machine type and jig name
        // from the export.
        if (orderInfo.getMachineTemplateId() != null) {
            MachineTemplateIdEnum machineTemplateIdEnum = MachineTemplateIdEnum.getByCode(orderInfo.getMachineTemplateId());
            if (machineTemplateIdEnum != null) {
                machineType = machineTemplateIdEnum.machineType;
                jigName = machineTemplateIdEnum.jigName;
            }
        }

        List<StrategyMachineResp> strategyMachineInfo = strategyService.getStrategyMachineInfo();
        String tempDirectoryPath = FileUtil.getTempDirectoryPath("DH-Import-temp");

        Map<String, Integer> strategyMachineIdAndJigId = syncCamService.getStrategyMachineIdAndJigId(
                strategyMachineInfo,
                tempDirectoryPath,
                SecurityContext.getLocalIP(),
                machineType,
                jigName,
                camStrategyDownloadFilesDto.getModeCode(),
                camStrategyDownloadFilesDto.getJigCloudId());

        FileUtil.deleteDirPath(tempDirectoryPath);

        Integer strategyMachineId = strategyMachineIdAndJigId.get("strategyMachineId");
        Integer jigId = strategyMachineIdAndJigId.get("jigId");

        if (strategyMachineId == null || jigId == null) {
            throw GlobalException.except(StateCode.IMPORT_CAM_STRATEGY_ERROR);
        }

        String camId = syncCamService.getCamId(orderInfo, strategyMachineId, jigId, req.getStaffName(), req.getExportCamOrderRes().getExportCamOrderDto());

        String area = syncCamService.getArea(orderInfo);
        OrderCam updateCam = new OrderCam();
        updateCam.setId(camId);
        updateCam.setArea(area);
        updateById(updateCam);


        String importCamOrderCloudPath = cloudPathService.getImportCamCloudPath(camId, camId + ".zip");
        String importCamSnapCloudPath = cloudPathService.getImportCamCloudPath(camId, "snap.png");

        ImportCamOrderRes importCamOrderRes = new ImportCamOrderRes();
        importCamOrderRes.setCamId(camId);
        importCamOrderRes.setOldId(orderInfo.getId());
        importCamOrderRes.setImportCamOrderCloudPath(importCamOrderCloudPath);
        importCamOrderRes.setImportCamSnapCloudPath(importCamSnapCloudPath);

        // Without the imported strategy, the cam takes the exported machine id when the export
        // came from this server.
        if (req.getUseStrategy()) {
            String importCamStrategyCloudPath = cloudPathService.getImportCamCloudPath(camId, strategyMachineId + "-strategy.zip");
            importCamOrderRes.setImportCamStrategyCloudPath(importCamStrategyCloudPath);
            importCamOrderRes.setStrategyMachineId(strategyMachineId);
        } else {
            this.updateStrategyMachineId(req.getExportCamOrderRes(), camId);
        }

        return importCamOrderRes;


    }

    /**
     * Finishes an import after upload. The cam gets its image and order file paths and camStatus
     * 2. When a strategy zip was uploaded, the machine's strategy file is pointed at it.
     */
    @Override
    public void updateImportOrder(ImportCamOrderRes req) {
        OrderCam updateCam = new OrderCam();
        updateCam.setId(req.getCamId());
        updateCam.setImage(req.getImportCamSnapCloudPath());
        updateCam.setCamOrderFile(req.getImportCamOrderCloudPath());
        updateCam.setCamStatus(2);
        this.updateById(updateCam);

        if (req.getStrategyMachineId() == null || req.getImportCamStrategyCloudPath() == null) {
            return;
        }
        StrategyConfig strategyConfig = strategyConfigRepository.getByMachineId(req.getStrategyMachineId());
        strategyPavilionFileRepository.updateStrategyFileByStrategyId(strategyConfig.getId(), req.getImportCamStrategyCloudPath());
    }

    /**
     * Moves non-deleted cams from one strategy machine to another, mapping each jig by name: old
     * jig id, then its name, then the new machine's jig with that name. Cams whose jig has no jig
     * of the same name on the new machine are left unchanged.
     */
    @Override
    public void changeStrategyMachineId(Integer oldStrategyMachineId, Integer newStrategyMachineId) {
        List<OrderCam> list = lambdaQuery().eq(OrderCam::getStrategyMachineId, oldStrategyMachineId).eq(OrderCam::getIsDelete, false).list();
        if (list.isEmpty()) {
            return;
        }
        List<StrategyJig> oldJigs = strategyJigRepository.getByMachineId(oldStrategyMachineId);
        Map<Integer, String> oldJigIdMap = oldJigs.stream().collect(Collectors.toMap(StrategyJig::getId, StrategyJig::getName));


        List<StrategyJig> newJigs = strategyJigRepository.getByMachineId(newStrategyMachineId);
        Map<String, Integer> newJigNameMap = newJigs.stream().collect(Collectors.toMap(StrategyJig::getName, StrategyJig::getId));
        // Cams are updated in one call per old jig.
        Map<Integer, List<OrderCam>> camJigMap = list.stream().collect(Collectors.groupingBy(OrderCam::getJigId));

        for (Map.Entry<Integer, List<OrderCam>> map : camJigMap.entrySet()) {
            String jigName = oldJigIdMap.get(map.getKey());
            Integer jigId = newJigNameMap.get(jigName);
            if (jigId == null) {
                continue;
            }
            Set<String> camIds = map.getValue().stream().map(OrderCam::getId).collect(Collectors.toSet());
            lambdaUpdate()
                    .set(OrderCam::getStrategyMachineId, newStrategyMachineId)
                    .set(OrderCam::getJigId, jigId)
                    .in(OrderCam::getId, camIds).update();
        }

    }

    /**
     * Sets the exported strategy machine on the imported cam and its blank only when the export
     * came from this server, carries strategy data and the machine is not deleted.
     */
    private void updateStrategyMachineId(ExportCamOrderRes exportCamOrderRes, String camId) {
        if (exportCamOrderRes == null) {
            return;
        }
        String serverId = serverDynamicConfigService.getServerId();
        if (!exportCamOrderRes.getServerId().equals(serverId)) {
            return;
        }
        if (ObjectUtils.isEmpty(exportCamOrderRes.getCamStrategyDownloadFilesDto())) {
            return;
        }
        Integer strategyMachineId = exportCamOrderRes.getCamStrategyDownloadFilesDto().getStrategyMachineId();

        StrategyMachineConfig strategyMachineConfig = this.strategyMachineConfigRepository.getById(strategyMachineId);
        if (strategyMachineConfig.getIsDelete()) {
            return;
        }
        OrderCam updateCam = new OrderCam();
        updateCam.setId(camId);
        updateCam.setStrategyMachineId(strategyMachineId);
        this.updateById(updateCam);
        this.blankRepository.updateStrategyIdByCamId(camId, strategyMachineId);
    }

}
