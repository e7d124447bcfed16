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

@Slf4j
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
    private OrderCamNcFileService orderCamNcFileService;
    @Autowired
    private OrderService orderService;
    @Autowired
    private MongoHelper mongoHelper;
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

    @Autowired
    private ServerProperties serverProperties;

    @Autowired
    private MinioService minioService;

    @Autowired
    private OrderCamPrintFileRepository orderCamPrintFileRepository;

    @Autowired
    private WavySheetService wavySheetService;

    @Override
    public List<BlankMaterialColorResp> getColorList() {
        List<BlankMaterialColorResp> list = new ArrayList<>();
        List<BlankMaterialColor> blankMaterialColors = blankMaterialColorMapper.getAll();
        // Colors are grouped by material name, giving one response entry per material.
        Map<String, List<BlankMaterialColor>> blankMap = blankMaterialColors.stream().collect(Collectors.groupingBy(BlankMaterialColor::getMaterialName));
        for (Map.Entry<String, List<BlankMaterialColor>> entry : blankMap.entrySet()) {
            List<Color> colorList = new ArrayList<>();
            BlankMaterialColorResp blankMaterialColorResp = new BlankMaterialColorResp();
            blankMaterialColorResp.setMaterialName(entry.getKey());
            blankMaterialColorResp.setColorList(colorList);
            list.add(blankMaterialColorResp);
        }
        return list;
    }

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

    @Override
    public CamAndModelNumResp getCamModelNum(CamAndModelNumReq req) {
        CamAndModelNumResp camAndModelNumResp = new CamAndModelNumResp();
        // Only the total counts are read, so every query asks for a single row of page 1.
        Integer current = 1;
        Integer size = 1;
        PageQuery<ToCamPageReq> processModelNumPage = new PageQuery<>();
        processModelNumPage.setFilter(req.getProcessModelNumReq() == null ? new ToCamPageReq() : req.getProcessModelNumReq());
        // This writes camType into the caller's own filter object when one was supplied.
        processModelNumPage.getFilter().setCamType(true);
        processModelNumPage.setCurrent(current);
        processModelNumPage.setSize(size);
        PageResult<CamDigitalModelResp> camModelPage = this.toCamModelPage(processModelNumPage);
        camAndModelNumResp.setProcessModelNum(camModelPage.getTotalSize());

        PageQuery<ToCamPageReq> processedModelNumPage = new PageQuery<>();
        processedModelNumPage.setFilter(req.getProcessedModelNumReq() == null ? new ToCamPageReq() : req.getProcessedModelNumReq());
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

        // The blank count and the cam count are built from the same camNumReq filter.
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
        // If the caller supplied a batch filter, both batch counts share that one object. Type 0
        // has to be counted before it is overwritten with 1 below, so these two blocks must stay
        // in this order.
        autoCamBatchPageReq.getFilter().setType(0);
        PageResult<AutoCamBatchResp> autoCamBatchRespPageResult = autoCamBatchService.autoCamBatchPage(autoCamBatchPageReq);
        camAndModelNumResp.setAutoCamBatchNum(autoCamBatchRespPageResult.getTotalSize());

        PageQuery<AutoCamBatchPageReq> camBatchPageReq = new PageQuery<>();
        camBatchPageReq.setFilter(req.getAutoCamBatchPageReq() == null ? new AutoCamBatchPageReq() : req.getAutoCamBatchPageReq());
        camBatchPageReq.setCurrent(current);
        camBatchPageReq.setSize(size);
        camBatchPageReq.getFilter().setType(1);
        PageResult<AutoCamBatchResp> camBatchRespPageResult = autoCamBatchService.autoCamBatchPage(camBatchPageReq);
        camAndModelNumResp.setCamBatchNum(camBatchRespPageResult.getTotalSize());

        return camAndModelNumResp;
    }

    @Override
    public PageResult<CamDigitalModelResp> toCamModelPage(PageQuery<ToCamPageReq> pageQuery) {
        Query query = getOrderModelQuery(pageQuery.getFilter());
        PageResult<OrderModel> page = mongoHelper.pageQuery(query, OrderModel.class, pageQuery.getSize(), pageQuery.getCurrent());
        List<CamDigitalModelResp> list = BeanCopierUtil.copyList(page.getContentData(), CamDigitalModelResp.class);
        toCamModelPageExtracted(list);

        return new PageResult<>(page.getPageNum(), page.getPageSize(), page.getTotalSize(), page.getTotalPages(), list);
    }

    private void toCamModelPageExtracted(List<CamDigitalModelResp> list) {
        if (list.isEmpty()) {
            return;
        }
        Set<String> userMaterialIds = list.stream().map(CamDigitalModelResp::getUserMaterialId).collect(Collectors.toSet());
        Map<String, UserMaterial> userMaterialMap = userMaterialService.getUserMaterialMap(userMaterialIds);
        for (CamDigitalModelResp e : list) {
            // Every model's user material must be found in the map, because the looked-up value is
            // dereferenced without a check.
            e.setShapeType(userMaterialMap.get(e.getUserMaterialId()).getShapeType());
            // "11,12,21" gives 3 teeth. An empty string still gives 1, because split returns one
            // empty element, and a null tooth throws.
            String[] split = e.getTooth().split(",");
            e.setToothNum(split.length);


            // Heights are rounded to 2 places with HALF_UP, so 12.345 becomes 12.35. A missing
            // recommended height falls back to this rounded CAD height.
            e.setCadModelHeight(e.getCadModelHeight() == null ? null : e.getCadModelHeight().setScale(2, RoundingMode.HALF_UP));
            if (e.getRecommendHeight() == null) {
                e.setRecommendHeight(e.getCadModelHeight());
            } else {
                e.setRecommendHeight(e.getRecommendHeight().setScale(2, RoundingMode.HALF_UP));
            }

            // A missing scale defaults to "1.2500" only for a material named exactly "Zirconia",
            // since the match is case-sensitive. Every other material gets "1.0000".
            if (e.getEnlargeScale() == null) {
                if (e.getMaterialName() != null && e.getMaterialName().equals("Zirconia")) {
                    e.setEnlargeScale("1.2500");
                } else {
                    e.setEnlargeScale("1.0000");
                }
            }
        }
    }

    private Query getOrderModelQuery(ToCamPageReq filter) {
        Query query = new Query();
        Criteria criteria = new Criteria();
        // Each date range applies only when both ends are given, and both ends are inclusive.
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
                // "12-15" becomes 12 <= recommendHeight <= 15. Any other shape uses only the first
                // part as a lower bound, so "15" and "15-" both mean >= 15. A part that is not a
                // number makes BigDecimal throw. The filter is named cadModelHeights but tests
                // recommendHeight.
                String[] strings = cadModelHeight.split("-");
                if (strings.length != 2) {
                    // Bounds are wrapped in Decimal128 so they compare against the stored decimal
                    // values.
                    criteriaList.add(Criteria.where("recommendHeight").gte(new Decimal128(new BigDecimal(strings[0]))));
                } else {
                    criteriaList.add(Criteria.where("recommendHeight").gte(new Decimal128(new BigDecimal(strings[0]))).lte(new Decimal128(new BigDecimal(strings[1]))));
                }
            }
        }

        if (!ObjectUtils.isEmpty(filter.getLabOrderNum())) {
            // The input is quoted, so regex characters are matched literally; this is an
            // unanchored substring match.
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
        // All height ranges are joined with $or, so a model matches if it falls in any one range;
        // that group is then ANDed with every other filter.
        if (!ObjectUtils.isEmpty(criteriaList)) {
            criteria.orOperator(criteriaList);
        }
        // Pending and processed models are split by camStatus: a null or true camType counts as
        // pending (camStatus 0, newest created first), and false matches any non-zero status, most
        // recently processed first. The id tie-breaker keeps page boundaries stable when
        // timestamps are equal.
        if (filter.getCamType() != null && !filter.getCamType()) {
            criteria.and("camStatus").ne(0);
            query.with(Sort.by(Sort.Order.desc("camGmtModified"), Sort.Order.desc("id")));
        } else {
            criteria.and("camStatus").is(0);
            query.with(Sort.by(Sort.Order.desc("gmtCreate"), Sort.Order.desc("id")));
        }

        criteria.and("type").is(ModelTypeEnum.CAD_MODEL.code);
        criteria.and("path").ne("").ne(null);
        criteria.and("isDelete").is(false);
        query.addCriteria(criteria);
        return query;
    }

    @Override
    public String addCam(AddCamReq req) {
        long time = DateUtil.nowByStamp();
        //保存damOrder
        OrderCam orderCam = saveCam(req, time);
        // saveCamJigs reads the first specification, so it runs only when the list is non-empty.
        if (!ObjectUtils.isEmpty(req.getSpecifications())) {
            //保存camJig
            saveCamJigs(req, orderCam);
        }
        if (!ObjectUtils.isEmpty(req.getFileModelIds())) {
        }
        return orderCam.getId();
    }

    @Override
    public void addCamJigs(AddCamJigReq req) {
        // The cam must already exist, since its id is used to link each new blank.
        OrderCam orderCam = this.getById(req.getCamOrderId());
        //保存camJig
        addOrderCamJigs(req.getCamOrderId(), req.getSpecifications());
        //保存新的坯料
        for (AddCamSysEmbryopieceReq specification : req.getSpecifications()) {
            // One blank is saved per specification and then attached to this cam.
            String blankId = blankService.saveBlankForAddCam(specification, orderCam);
            blankRepository.updateCamId(blankId, orderCam.getId());
        }
    }

    private void saveCamJigs(AddCamReq req, OrderCam orderCam) {
        List<OrderCamJig> orderCamJigs = addOrderCamJigs(orderCam.getId(), req.getSpecifications());
        // The first specification alone decides the cam's type, machine, jig and batch; the others
        // are stored only as jigs.
        orderCam.setType(req.getSpecifications().getFirst().getType());
        orderCam.setStrategyMachineId(req.getSpecifications().getFirst().getStrategyMachineId());
        orderCam.setJigId(req.getSpecifications().getFirst().getJigId());
        //落批次
        orderCam.setBatch(DateUtil.nowByStamp() + "-" + req.getSpecifications().getFirst().getSysMaterialName());
        if (req.getIsSync()) {
            orderCam.setBatch(req.getSpecifications().getFirst().getBatch());
        }
        // The cam name defaults to the batch when none is given.
        orderCam.setCamName(req.getCamName() == null ? orderCam.getBatch() : req.getCamName());
        this.updateById(orderCam);
        // The specification is set after updateById, so it is not written by that update; it
        // travels only in memory to updateBlank.
        orderCam.setSpecification(orderCamJigs.getFirst().getSpecification());
        updateBlank(orderCam, req);
    }

    private List<OrderCamJig> addOrderCamJigs(String orderCamId, List<AddCamSysEmbryopieceReq> specifications) {
        List<OrderCamJig> orderCamJigs = new ArrayList<>();
        for (AddCamSysEmbryopieceReq specification : specifications) {
            OrderCamJig orderCamJig = BeanCopierUtil.copy(specification, OrderCamJig.class);
            orderCamJig.setCamId(orderCamId);
            // An explicit colorId takes precedence over the name lookup. When colorId is absent,
            // the name must resolve to a color, or reading its id fails.
            Color color = colorRepository.getByName(specification.getColorName());
            orderCamJig.setColor(colorService.getColorDtoByColorId(specification.getColorId() != null ? specification.getColorId() : color.getId()));
            // The copied color scheme is cleared so that it is not stored on the jig.
            orderCamJig.setColorschemeJson(null);
            orderCamJigs.add(orderCamJig);
        }
        // All jigs are stored in a single batch save after the loop.
        orderCamJigService.saveBatch(orderCamJigs);
        return orderCamJigs;
    }

}
