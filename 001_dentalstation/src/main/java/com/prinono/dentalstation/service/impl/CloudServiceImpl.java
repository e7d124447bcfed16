/*
 * Connects cloud requests to local CAM data. It updates CAM orders (OrderCam), their per-collet
 * jigs (OrderCamJig), the Blank records that mirror them, NC files and CAD models. It also returns
 * local equipment, materials, colors, pages and storage endpoints in the shapes the cloud expects.
 * Edits usually go in three steps: a sparse update of the OrderCam, then its type-specific
 * configuration (round cake, porcelain cube or bar stock) parsed from and written back to
 * configJson, then the matching Blank, so cam, jig and blank stay in step. Collets are matched by
 * collet id across request, jigs and blanks. File URLs are built from the local IP plus the MinIO
 * port and bucket.
 */
package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.anwen.mongo.model.PageResult;
import com.google.common.collect.Lists;
import com.prinono.dentalstation.dao.EmbryopieceMapper;
import com.prinono.dentalstation.dao.MaterialMapper;
import com.prinono.dentalstation.entity.dto.AddModelCamCloudDto;
import com.prinono.dentalstation.entity.dto.CadCamFinishDto;
import com.prinono.dentalstation.entity.dto.CadCamSpecificationsDto;
import com.prinono.dentalstation.entity.dto.CamUpdateColletDto;
import com.prinono.dentalstation.entity.dto.ColorDto;
import com.prinono.dentalstation.entity.dto.EquipmentDto;
import com.prinono.dentalstation.entity.dto.LocalFileCamCloudDto;
import com.prinono.dentalstation.entity.dto.MinioStsDto;
import com.prinono.dentalstation.entity.dto.OrderModelCamCloudDto;
import com.prinono.dentalstation.entity.dto.StartCamParamDto;
import com.prinono.dentalstation.entity.dto.SysColorDto;
import com.prinono.dentalstation.entity.dto.UserMaterialCloudDto;
import com.prinono.dentalstation.entity.dto.UserMaterialDto;
import com.prinono.dentalstation.entity.dto.UserMaterialSpecificationCloudDto;
import com.prinono.dentalstation.entity.dto.UserMaterialSpecificationDto;
import com.prinono.dentalstation.entity.dto.blank.Embryopiece;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.Color;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.entity.entity.mongo.NcBatchId;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterialSpecification;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyJig;
import com.prinono.dentalstation.entity.entity.sys.Material;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.enums.I18nTypeEnum;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.request.AddCamSysEmbryopieceReq;
import com.prinono.dentalstation.entity.request.AutoCamNcProgressReq;
import com.prinono.dentalstation.entity.request.ChangeCamCollectReq;
import com.prinono.dentalstation.entity.request.CloudUpdateCamOrderReq;
import com.prinono.dentalstation.entity.request.DeleteCamCollectReq;
import com.prinono.dentalstation.entity.request.StartCamReq;
import com.prinono.dentalstation.entity.request.ToCamPageCloudReq;
import com.prinono.dentalstation.entity.request.ToCamPageReq;
import com.prinono.dentalstation.entity.request.UpdateCamCloudReq;
import com.prinono.dentalstation.entity.request.UpdateCamInfoReq;
import com.prinono.dentalstation.entity.request.UpdateDesignModelReq;
import com.prinono.dentalstation.entity.request.UserMaterialPageReq;
import com.prinono.dentalstation.entity.response.CadCamEmbResp;
import com.prinono.dentalstation.entity.response.CamDigitalModelCloudResp;
import com.prinono.dentalstation.entity.response.CamDigitalModelResp;
import com.prinono.dentalstation.entity.response.EquipmentsForCadCamRes;
import com.prinono.dentalstation.entity.response.SysFinishMaterial;
import com.prinono.dentalstation.entity.response.SysStandardRes;
import com.prinono.dentalstation.frame.config.MinioConfig;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.repository.BlankRepository;
import com.prinono.dentalstation.repository.ColorRepository;
import com.prinono.dentalstation.repository.NcBatchIdRepository;
import com.prinono.dentalstation.repository.StrategyJigRepository;
import com.prinono.dentalstation.service.BlankService;
import com.prinono.dentalstation.service.CloudService;
import com.prinono.dentalstation.service.ColorService;
import com.prinono.dentalstation.service.EmbryopieceService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.I18nService;
import com.prinono.dentalstation.service.MessagePushService;
import com.prinono.dentalstation.service.OrderCamDetailService;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.service.UserMaterialSpecificationService;
import com.prinono.dentalstation.service.builder.BlankBuilder;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.BlankUtil;
import com.prinono.dentalstation.util.DateUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * Spring creates this service as one shared instance by default, so the lock field is shared by
 * all concurrent callers in the process; every other field is an injected collaborator and holds
 * no per-request state.
 */
@Slf4j
@Service
public class CloudServiceImpl implements CloudService {

    @Autowired
    private OrderCamService orderCamService;

    @Autowired
    private OrderCamDetailService orderCamDetailService;
    @Autowired
    private I18nService i18nService;
    @Autowired
    private UserMaterialSpecificationService userMaterialSpecificationService;
    @Autowired
    private UserMaterialService userMaterialService;
    @Autowired
    private EquipmentService equipmentService;
    @Autowired
    private OrderCamJigService orderCamJigService;
    @Autowired
    private OrderCamNcFileService orderCamNcFileService;
    @Autowired
    private EmbryopieceMapper embryopieceMapper;
    @Autowired
    private MaterialMapper materialMapper;
    @Autowired
    private EmbryopieceService embryopieceService;
    @Autowired
    private MessagePushService messagePushService;
    @Autowired
    private BlankService blankService;
    @Autowired
    private ColorRepository colorRepository;
    @Autowired
    private MinioConfig minioConfig;
    @Autowired
    private OrderModelService orderModelService;
    @Autowired
    private ColorService colorService;
    @Autowired
    private BlankRepository blankRepository;
    @Autowired
    private BlankBuilder blankBuilder;
    @Autowired
    private StrategyJigRepository strategyJigRepository;
    @Autowired
    private NcBatchIdRepository ncBatchIdRepository;

    /**
     * Used only by getNcBatchId, where it makes the save-then-read-last sequence run one call at a
     * time within this process.
     */
    private final Object lock = new Object();

    /**
     * 云端删除或者添加cam里面的model
     *
     * @param req CloudUpdateCamOrderReq
     */
    @Override
    public void updateCamOrder(CloudUpdateCamOrderReq req) {
        // ObjectUtils.isEmpty treats null and an empty list alike, so either one ends the call
        // before the type is checked, and nothing changes for any type.
        if (ObjectUtils.isEmpty(req.getFileModelIds())) {
            return;
        }
        // The ids are turned into strings with String.valueOf because the downstream cam services
        // take string ids; for example 15 becomes "15", and the cam order id is converted the same
        // way.
        List<String> fileModelIds = new ArrayList<>();
        req.getFileModelIds().forEach(e -> {
            fileModelIds.add(String.valueOf(e));
        });
        String camOrderId = String.valueOf(req.getCamOrderId());
        // The three type checks are independent ifs on the same value, so exactly one branch runs
        // for 1, 2 or 3 and any other type does nothing; adding passes the current timestamp and
        // Boolean.FALSE on to addCamModelDetail.
        if (req.getType() == 1) {
            //type 1 添加cam   type 2 取消cam
            orderCamService.addCamModelDetail(fileModelIds, camOrderId, DateUtil.nowByStamp(), Boolean.FALSE);
        }
        if (req.getType() == 2) {
            deleteCamModel(fileModelIds, camOrderId);
        }
        // Type 3 only sets the models' cam status to 1; unlike type 2 it leaves the cam-to-model
        // detail rows as they are.
        if (req.getType() == 3) {
            orderCamService.updateModelCamStatus(fileModelIds, 1);
        }
    }

    /**
     * Used by updateCamOrder for type 2; the status reset is applied to the whole id list first,
     * and then the link rows for those same ids under camOrderId are deleted.
     */
    @Override
    public void deleteCamModel(List<String> fileModelIds, String camOrderId) {
        //更新cam model 为未添加到cam状态
        orderCamService.updateModelCamStatus(fileModelIds, 0);
        //删除cam和model的对应关系
        orderCamDetailService.deleteModel(camOrderId, fileModelIds);
    }

    /**
     * 订单列表修改cam
     *
     * @param req UpdateCamInfoReq
     */
    @Override
    public void updateCamInfo(UpdateCamInfoReq req) {
        // Indexes every system embryopiece by its specification string so the request's
        // specification can be resolved to a full row; Collectors.toMap throws
        // IllegalStateException if two rows share a specification.
        Map<String, SysEmbryopiece> collect = embryopieceMapper.getAll().stream().collect(Collectors.toMap(SysEmbryopiece::getSpecification, t -> t));
        OrderCam orderCam = new OrderCam();

        // With a specification, the update object starts as a copy of the matching system
        // embryopiece and then takes the request's color name and colorscheme; without one it
        // starts empty, so only the fields set below are written.
        if (!ObjectUtils.isEmpty(req.getSpecification())) {
            String specification = req.getSpecification().getSpecification();
            SysEmbryopiece sysEmbryopiece = collect.get(specification);
            orderCam = BeanCopierUtil.copy(sysEmbryopiece, OrderCam.class);
            orderCam.setColorName(req.getSpecification().getColorName() == null ? null : req.getSpecification().getColorName());
            orderCam.setColorschemeJson(req.getSpecification().getColorschemeJson() == null ? null : req.getSpecification().getColorschemeJson());
            orderCam.setBatch(null);
        }
        //cam需要的属性
        orderCam.setEnlargeScale(new BigDecimal(req.getEnlargeScale()).setScale(4, RoundingMode.HALF_UP).toString());
        orderCam.setUserMaterialId(req.getUserMaterialId() == null ? null : req.getUserMaterialId());
        orderCam.setUserMaterialName(req.getUserMaterialName() == null ? null : req.getUserMaterialName());
        orderCam.setEquipmentName(req.getEquipmentName());
        orderCam.setGmtModified(DateUtil.nowByStamp());
        orderCam.setDummy(req.getDummy());
        orderCam.setEquipmentId(req.getEquipmentId());
        orderCam.setId(req.getId());
        orderCam.setSilo(req.getSilo());
        // A null or 0 silo is replaced by 1 and logged together with the request; any other value,
        // including a negative one, is stored as sent.
        if (req.getSilo() == null || req.getSilo() == 0) {
            orderCam.setSilo(1);
            log.warn("检测到cam软件料仓传了0, req: {}", req);
        }

        // Persisted before the jig loop, because that loop reads the cam back with getById and
        // needs the new type, scale, equipment and color.
        orderCamService.updateById(orderCam);

        // Only when a specification was sent does orderCam hold geometry copied from the system
        // embryopiece, and updateRoundBlank pushes that geometry into the cam's blank.
        if (!ObjectUtils.isEmpty(req.getSpecification())) {
            // 更新round cake的数据
            updateRoundBlank(orderCam);
        }
        //载盘的cam最后需要修改nc文件里id
        orderCamNcFileService.lambdaUpdate()
                .set(OrderCamNcFile::getEquipmentId, req.getEquipmentId())
                .set(OrderCamNcFile::getNcDownloadStatus, 0)
                .eq(OrderCamNcFile::getCamId, req.getId())
                .update();

        // Per-collet jig updates are optional; without a specifications list the call ends after
        // the cam, blank and NC file updates.
        if (ObjectUtils.isEmpty(req.getSpecifications())) {
            return;
        }
        // Read back from storage so that getConfigJson works on the full cam row, including type,
        // equipment and color name, rather than on the sparse update object.
        OrderCam orderCamInfo = orderCamService.getById(orderCam.getId());
        List<OrderCamJig> camJigs = orderCamJigService.lambdaQuery().eq(OrderCamJig::getCamId, orderCam.getId()).list();
        // Existing jigs are indexed twice. By system material name, to find jigs whose user
        // material can supply a config for the requested specification. By collet id, to find the
        // jig each request entry updates. Duplicate collet ids make toMap throw
        // IllegalStateException.
        Map<String, List<OrderCamJig>> materialMap = camJigs.stream().collect(Collectors.groupingBy(OrderCamJig::getSysMaterialName));
        Map<Integer, OrderCamJig> jigMap = camJigs.stream().collect(Collectors.toMap(OrderCamJig::getColletId, t -> t));
        for (AddCamSysEmbryopieceReq specification : req.getSpecifications()) {
            // Each request entry must name a collet that already has a jig, because the old jig
            // supplies the fallback color fields and the id that is written back.
            OrderCamJig orderCamJig = jigMap.get(specification.getColletId());
            OrderCamJig updateCamJig = BeanCopierUtil.copy(specification, OrderCamJig.class);
            // Color name and colorscheme fall back to the existing jig's values when the request
            // leaves them null, so a partial request does not clear them.
            updateCamJig.setColorName(specification.getColorName() == null ? orderCamJig.getColorName() : specification.getColorName());
            updateCamJig.setColorschemeJson(specification.getColorschemeJson() == null ? orderCamJig.getColorschemeJson() : specification.getColorschemeJson());
            // An unknown material name gives an empty list; then no config is derived, and the
            // configJson and material fields copied from the request entry are kept.
            List<OrderCamJig> orderCamJigs = materialMap.getOrDefault(specification.getSysMaterialName(), new ArrayList<>());
            materialAndConfigExtracted(orderCamInfo, specification, updateCamJig, orderCamJigs);
            updateCamJig.setId(orderCamJig.getId());
            orderCamJigService.updateById(updateCamJig);
        }
    }


    /**
     * round cake cam需要更新载盘信息
     * @param orderCam
     */
    private void updateRoundBlank(OrderCam orderCam){
        // Builds a sparse blank keyed by cam id from the cam values just written; the blank stores
        // its color as an id, found by looking up the cam's color name in the color repository.
        Blank updateBlank = new Blank();
        updateBlank.setCamId(orderCam.getId());
        updateBlank.setHeight(orderCam.getHeight());
        updateBlank.setShapeType(orderCam.getType());
        updateBlank.setEnlargeScale(orderCam.getEnlargeScale());
        updateBlank.setEquipmentId(orderCam.getEquipmentId());
        Long colorId = colorRepository.getByName(orderCam.getColorName()).getId();
        updateBlank.setColorId(colorId);
        updateBlank.setSpecification(orderCam.getSpecification());
        updateBlank.setGmtModified(DateUtil.nowByStamp());
        // No collet id is set here, unlike updateJigBlank, which sets one for each jig.
        blankService.updateBlankForCam(updateBlank);

    }

    /**
     * model 更新cam的时候重新计算config属性
     *
     * @param orderCam OrderCam
     * @param specification AddCamSysEmbryopieceReq
     * @param orderCamJig  OrderCamJig
     * @return String
     */
    private String getConfigJson(OrderCam orderCam, AddCamSysEmbryopieceReq specification, OrderCamJig orderCamJig) {

        // The candidate embryopieces are produced by the embryopiece service from the jig's user
        // material and its specifications; only porcelain cubes and bar stock fill the list, so
        // any other cam type returns null.
        List<SysEmbryopiece> list = new ArrayList<>();
        UserMaterial userMaterial = userMaterialService.getById(orderCamJig.getUserMaterialId());
        List<UserMaterialSpecification> specificationList = userMaterialSpecificationService.getByUserMaterialId(orderCamJig.getUserMaterialId());
        if (orderCam.getType() == EmbryopieceEnum.PORCELAIN_CUBE.getCode()) {
            //陶瓷块载盘数据
            embryopieceService.porcelainCubeExtracted(list, userMaterial, specificationList);
        }
        if (orderCam.getType() == EmbryopieceEnum.BAR_STOCK.getCode()) {
            //棒料
            embryopieceService.barStokExtracted(list, specificationList);
        }
        // Candidates are grouped by specification string and the first one matching the requested
        // specification is used; if two candidates share that summary, the one produced first
        // supplies the config.
        Map<String, List<SysEmbryopiece>> embMap = list.stream().collect(Collectors.groupingBy(SysEmbryopiece::getSpecification));
        List<SysEmbryopiece> sysEmbryopieces = embMap.get(specification.getSpecification());
        if (ObjectUtils.isEmpty(sysEmbryopieces)) {
            return null;
        }
        //这里拿到配置更新载盘的中file里配置
        String configJson = sysEmbryopieces.get(0).getConfigJson();
        // Each successful lookup also rewrites the blank for the requested collet, so
        // materialAndConfigExtracted may update the same blank once for every matching jig.
        updateJigBlank(orderCam, specification, configJson);
        return configJson;
    }


    @Override
    public List<EquipmentsForCadCamRes> searchCamEquipment() {
        // Only machines whose sysId is -1 or -2 are offered; all other groups of the grouping are
        // never read.
        List<EquipmentsForCadCamRes> equipments = new ArrayList<>();
        List<EquipmentDto> equipmentList = equipmentService.getEquipmentList();
        Map<Integer, List<EquipmentDto>> equipmentMap = equipmentList.stream().collect(Collectors.groupingBy(Equipment::getSysId));

        //获取sysId为-1和-2的铣床
        List<EquipmentDto> equipmentDtos = new ArrayList<>();
        if (!ObjectUtils.isEmpty(equipmentMap.get(-1))) {
            equipmentDtos.addAll(equipmentMap.get(-1));
        }
        if (!ObjectUtils.isEmpty(equipmentMap.get(-2))) {
            equipmentDtos.addAll(equipmentMap.get(-2));
        }

        // With no such machine, a single default entry with id -1 is returned, so the caller
        // always gets at least one machine; its name, model, serial and image path are fixed
        // literals.
        if (ObjectUtils.isEmpty(equipmentDtos)) {
            //没有设备使用默认的
            EquipmentsForCadCamRes equipmentsForCadCamRes = new EquipmentsForCadCamRes();
            equipmentsForCadCamRes.setId(-1);
            equipmentsForCadCamRes.setEquipmentId(-1);
            equipmentsForCadCamRes.setEquipmentName("UPMillC420");
            equipmentsForCadCamRes.setSysEquipmentModelId(12);
            equipmentsForCadCamRes.setEquipmentModel("C420");
            // The image URL is built from this host's local IP on a fixed port, the same form used
            // for each real machine below.
            equipmentsForCadCamRes.setPath("http://" + SecurityContext.getLocalIP() + ":10600/img/equipment/C42.png");
            equipmentsForCadCamRes.setSerial("C420-G");
            equipmentsForCadCamRes.setJig(Lists.newArrayList());

            equipments.add(equipmentsForCadCamRes);
            return equipments;
        }
        for (EquipmentDto equipmentDto : equipmentDtos) {
            EquipmentsForCadCamRes equipmentsForCadCamRes = new EquipmentsForCadCamRes();
            // Equipment ids are strings and must hold integers, since Integer.valueOf throws
            // NumberFormatException otherwise; the same value fills both id and equipmentId.
            equipmentsForCadCamRes.setId(Integer.valueOf(equipmentDto.getId()));
            equipmentsForCadCamRes.setEquipmentId(Integer.valueOf(equipmentDto.getId()));
            // A machine without a name is shown by its serial; model id, model, serial and image
            // keep the fixed defaults for every machine, and the jig list stays empty.
            equipmentsForCadCamRes.setEquipmentName(equipmentDto.getName() == null ? equipmentDto.getSerial() : equipmentDto.getName());
            equipmentsForCadCamRes.setSysEquipmentModelId(12);
            equipmentsForCadCamRes.setEquipmentModel("C420");
            equipmentsForCadCamRes.setPath("http://"+SecurityContext.getLocalIP()+":10600/img/equipment/C42.png");
            equipmentsForCadCamRes.setSerial("C420-G");
            equipmentsForCadCamRes.setJig(Lists.newArrayList());

            equipments.add(equipmentsForCadCamRes);
        }

        return equipments;
    }

    @Override
    public CadCamEmbResp searchSpecification() {
        // Builds the cloud catalogue as two flat lists: one product for each finish material from
        // getFinishMaterial, and the specifications of all materials, each tagged with its
        // material's ids and display name.
        CadCamEmbResp cadCamEmbResp=new CadCamEmbResp();
        List<SysFinishMaterial> finishMaterial = getFinishMaterial();
        List<CadCamSpecificationsDto> specificationList=new ArrayList<>();
        List<CadCamFinishDto> products=new ArrayList<>();
        for(SysFinishMaterial sysFinishMaterial:finishMaterial){
            CadCamFinishDto cadCamFinishDto=new CadCamFinishDto();
            cadCamFinishDto.setFinishMaterialId(sysFinishMaterial.getId());
            cadCamFinishDto.setFinishMaterialName(sysFinishMaterial.getName());
            cadCamFinishDto.setSysMaterialId(sysFinishMaterial.getSysMaterialId());//两个相同
            cadCamFinishDto.setSysMaterialName(sysFinishMaterial.getMaterialName());//两个相同
            Set<String> aliasNew=new HashSet<>();
            aliasNew.add(sysFinishMaterial.getName());
            cadCamFinishDto.setAlias(aliasNew);
            products.add(cadCamFinishDto);
            List<CadCamSpecificationsDto>  specification=new ArrayList<>();
            // Embryopieces are fetched per user material id, because getFinishMaterial sets each
            // finish material's id to its user material id.
            List<SysEmbryopiece> sysEmbryopieces =orderCamService.getEmbryopiecesByUserMaterialId(String.valueOf(sysFinishMaterial.getId()));
            for(SysEmbryopiece sysEmbryopiece:sysEmbryopieces){
                CadCamSpecificationsDto camSpecificationsDto= BeanCopierUtil.copy(sysEmbryopiece, CadCamSpecificationsDto.class);
                // Every configJson is read as a porcelain cube, whatever the embryopiece's type;
                // dimensions and hardness come from its key/value fields, each passed through
                // String.valueOf before being parsed as BigDecimal or Integer.
                Embryopiece.PorcelainCube porcelainCube = JSON.parseObject(sysEmbryopiece.getConfigJson(), Embryopiece.PorcelainCube.class);
                //单独处理下硬度
                camSpecificationsDto.setHeight(new BigDecimal(String.valueOf(porcelainCube.getThickness().getValue())));
                camSpecificationsDto.setLength(new BigDecimal(String.valueOf(porcelainCube.getLngth().getValue())));
                camSpecificationsDto.setWidth(new BigDecimal(String.valueOf(porcelainCube.getWidth().getValue())));
                // Hardness must turn into a whole-number string: 5600 parses, while 5600.0 would
                // throw NumberFormatException.
                camSpecificationsDto.setHardness(Integer.valueOf(porcelainCube.getHardness().getValue().toString()));
                camSpecificationsDto.setSysMaterialId(sysFinishMaterial.getSysMaterialId());
                camSpecificationsDto.setFinishMaterialId(sysFinishMaterial.getId());
                camSpecificationsDto.setAlias(sysFinishMaterial.getName());
                // The specification id is the user material specification id, which must be
                // numeric text.
                camSpecificationsDto.setId(Integer.valueOf(sysEmbryopiece.getUserMaterialSpecificationId()));
                specification.add(camSpecificationsDto);
            }
            specificationList.addAll(specification);
        }
        cadCamEmbResp.setProducats(products);
        cadCamEmbResp.setSpecifications(specificationList);

        return cadCamEmbResp;
    }

    @Override
    public List<SysStandardRes> getcolor() {
        // Returns a one-element list whose single entry holds every color; each color's name is
        // used as both its name and its value.
        List<SysStandardRes> list=new ArrayList<>();
        SysStandardRes sysStandardRes=new SysStandardRes();
        List<Color> colors = colorRepository.getList();
        List<SysColorDto> colorDtos=new ArrayList<>();
        for(Color color:colors){
            SysColorDto sysColorDto=new SysColorDto();
            // Color ids are narrowed through their string form, so an id outside the int range
            // throws NumberFormatException.
            sysColorDto.setId(Integer.parseInt(color.getId().toString()));
            sysColorDto.setColorName(color.getName());
            sysColorDto.setValue(color.getName());
            //先兼容cam的颜色
            sysColorDto.setRgbsJson("{\"items\":[{\"colorName\":\"none\",\"colorRgb\":\"255, 255, 255\",\"isGradualChange\":false,\"weight\":0}],\"name\":\"W\"}");
            colorDtos.add(sysColorDto);
        }
        sysStandardRes.setSysColorRes(colorDtos);
        list.add(sysStandardRes);

        return list;
    }

    @Override
    public List<SysFinishMaterial> getFinishMaterial() {
        // System materials are indexed by name so each user material can carry its system material
        // id; duplicate names make toMap throw, and a user material whose material name is missing
        // gets a null sysMaterialId.
        List<Material> all = materialMapper.getAll();
        Map<String, Integer> materialMap = all.stream().collect(Collectors.toMap(Material::getMaterialName, Material::getId));
        List<SysFinishMaterial> list=new ArrayList<>();
        List<UserMaterial> glassList = userMaterialService.getCadCamMaterialList();
        glassList.forEach(e->{
            SysFinishMaterial sysFinishMaterial=new SysFinishMaterial();
            // Each CAD/CAM user material becomes one finish material whose id and parentId are
            // both the user material id; the display name goes through the i18n material-brand
            // translation with fallback, and the color, delete and sort flags are fixed.
            sysFinishMaterial.setId(Integer.valueOf(e.getId()));
            sysFinishMaterial.setName(i18nService.translationFallback(I18nTypeEnum.MATERIAL_BRAND, e.getUserMaterialName()));
            sysFinishMaterial.setIsColor(true);
            sysFinishMaterial.setIsDelete(true);
            sysFinishMaterial.setSysMaterialId(materialMap.get(e.getMaterialName()));
            sysFinishMaterial.setSort(1);
            sysFinishMaterial.setParentId(Integer.valueOf(e.getId()));
            sysFinishMaterial.setMaterialName(e.getMaterialName());
            list.add(sysFinishMaterial);

        });

        return list;
    }

    /**
     * 跟自动化的请求nc文件进度
     *
     * @param autoCamNcProgressReq autoCamNcProgressReq
     */
    @Override
    public void getAutoCamNcProgress(AutoCamNcProgressReq autoCamNcProgressReq) {
        // Pushing progress is best effort: any exception is caught and only the request is logged,
        // so callers never see a failure and the exception itself is not recorded.
        try {
            messagePushService.pushAutoCamNcProgress(autoCamNcProgressReq);
        } catch (Exception e) {
            log.warn("getAutoCamNcProgress, req: {}", autoCamNcProgressReq);
        }
    }

    @Override
    public PageResult<CamDigitalModelCloudResp> toCamModelCloudPage(PageQuery<ToCamPageCloudReq> pageQuery) {
        // The cloud query is turned into the local page query by copying the paging values and the
        // filter; the local result is then mapped back item by item, and the page counters are
        // carried over unchanged.
        PageQuery<ToCamPageReq> pageQueryNew = new PageQuery<>();
        pageQueryNew.setCurrent(pageQuery.getCurrent());
        pageQueryNew.setSize(pageQuery.getSize());
        pageQueryNew.setFilter(BeanCopierUtil.copy(pageQuery.getFilter(), ToCamPageReq.class));
        PageResult<CamDigitalModelResp> camModelPage = orderCamService.toCamModelPage(pageQueryNew);
        PageResult<CamDigitalModelCloudResp> pageResult = new PageResult<>();
        List<CamDigitalModelCloudResp> list = new ArrayList<>();

        // The prefix is made of the local IP, the MinIO port and the bucket, followed by a slash,
        // so a stored path such as models/a.stl becomes a full URL ending in the bucket name plus
        // /models/a.stl; a null path is appended as the text null.
        String ip = "http://" + SecurityContext.getLocalIP() + ":"+minioConfig.getPort()+"/"+minioConfig.getBucket()+"/";
        for (CamDigitalModelResp contentDatum : camModelPage.getContentData()) {
            CamDigitalModelCloudResp camDigitalModelCloudResp = BeanCopierUtil.copy(contentDatum, CamDigitalModelCloudResp.class);
            camDigitalModelCloudResp.setPath(ip + camDigitalModelCloudResp.getPath());
            camDigitalModelCloudResp.setCadModelScreenshots(ip + camDigitalModelCloudResp.getCadModelScreenshots());
            // Ids are strings locally and integers in the cloud response, so each must be numeric.
            camDigitalModelCloudResp.setId(Integer.parseInt(contentDatum.getId()));
            list.add(camDigitalModelCloudResp);
        }
        pageResult.setContentData(list);
        pageResult.setPageNum(camModelPage.getPageNum());
        pageResult.setPageSize(camModelPage.getPageSize());
        pageResult.setTotalPages(camModelPage.getTotalPages());
        pageResult.setTotalSize(camModelPage.getTotalSize());
        return pageResult;
    }

    @Override
    public List<LocalFileCamCloudDto> cadModelDownload(List<String> modelIds) {
        // Returns an immutable empty list both when no ids are given and when none of them resolve
        // to a stored model, which covers deleted models.
        if (modelIds.isEmpty()) {
            return List.of();
        }
        //已经删除或者不存在
        List<OrderModel> orderModels = orderModelService.getByIds(modelIds);
        if (orderModels.isEmpty()) {
            return List.of();
        }
        List<LocalFileCamCloudDto> list = new ArrayList<>();
        String bucket = minioConfig.getBucket();
        // Unlike toCamModelCloudPage, this endpoint leaves out the bucket, which is returned
        // separately along with each model's stored path.
        String endpoint = "http://" + SecurityContext.getLocalIP()  + ":" +minioConfig.getPort();
        for (OrderModel orderModel : orderModels) {
            LocalFileCamCloudDto localFileCamCloudDto = new LocalFileCamCloudDto();
            localFileCamCloudDto.setBucket(bucket);
            localFileCamCloudDto.setEndpoint(endpoint);
            localFileCamCloudDto.setOssPath(orderModel.getPath());
            localFileCamCloudDto.setModelId(Integer.parseInt(orderModel.getId()));
            list.add(localFileCamCloudDto);
        }
        return list;
    }

    /**
     * 云端返回model需要重新计算放大倍率
     *
     * @param req AddModelCamCloudDto
     */
    @Override
    public AddModelCamCloudDto addDesignModelByCam(AddModelCamCloudDto req) {
        //获取cam的放大倍率
        OrderCam orderCam = orderCamService.getById(req.getCamOrderId().toString());
        //同步的modelList只有model 必须包装成orderModel
        List<OrderCamJig> camJigs = null;
        // Round-cake cams keep their material and scale on the cam itself, so jigs are loaded only
        // for other cam types; for round cakes camJigs stays null, which selects the config-based
        // scaling below.
        if(orderCam.getType() != EmbryopieceEnum.ROUND_CAKES.getCode()){
            camJigs = orderCamJigService.getByCamId(req.getCamOrderId().toString());
        }
        List<OrderModelCamCloudDto> list = req.getModelList();
        // Each synced entry is wrapped in a new OrderModel with fixed order fields (order id -1,
        // order number --, tooth -1, customer TEST) and cam status 0; it then takes material,
        // brand, category and color from the cam.
        for (OrderModelCamCloudDto orderModelCamCloudDto : list) {
            OrderModel orderModel = BeanCopierUtil.copy(orderModelCamCloudDto, OrderModel.class);

            // The id is cleared so that save inserts a new row rather than overwriting an existing
            // one, whatever id the cloud entry carried.
            orderModel.setId(null);
            orderModel.setOrderId("-1");
            orderModel.setOrderNum("--");
            orderModel.setTooth("-1");
            orderModel.setCustomerName("TEST");
            orderModel.setRedoModel(0);
            orderModel.setCamStatus(0);
            orderModel.setMaterialName(orderCam.getMaterialName());
            orderModel.setUserMaterialId(orderCam.getUserMaterialId());
            orderModel.setUserMaterialName(orderCam.getUserMaterialName());
            orderModel.setBrand(orderCam.getBrand());
            orderModel.setCategory(orderCam.getCategory());
            orderModel.setColorName(orderCam.getColorName());
            // For non-round-cake cams, the first jig's non-empty color, brand and category
            // override the cam's values; getFirst needs at least one jig, since it throws
            // NoSuchElementException on an empty list.
            if(camJigs != null && !ObjectUtils.isEmpty(camJigs.getFirst().getColorName())){
                orderModel.setColorName(camJigs.getFirst().getColorName());
            }
            if(camJigs != null && !ObjectUtils.isEmpty(camJigs.getFirst().getBrand())){
                orderModel.setBrand(camJigs.getFirst().getBrand());
            }
            if(camJigs != null && !ObjectUtils.isEmpty(camJigs.getFirst().getCategory()) ){
                orderModel.setCategory(camJigs.getFirst().getCategory());
            }
            // A cam with jigs uses the cam's own enlarge scale directly; round cakes go through
            // extractedEnlargeScale, which can also fall back to the scale stored inside the cam's
            // config.
            if(camJigs != null && !ObjectUtils.isEmpty(camJigs.getFirst())){
                extractedEnlargeScaleNew(orderModel,orderCam.getEnlargeScale());
            }else{
                extractedEnlargeScale(orderCam.getConfigJson(), orderModel,orderCam.getEnlargeScale());
            }
            orderModel.setType(ModelTypeEnum.CAD_MODEL.code);
            orderModel.setGmtCreate(DateUtil.nowByStamp());
            orderModelService.save(orderModel);
            // The id read after save is parsed as an integer and written back into the request
            // entry, and the same req is returned, so the caller receives the local id of each
            // model.
            orderModelCamCloudDto.setModelId(Integer.parseInt(orderModel.getId()));
        }
        return req;
    }

    /**
     * Recommended height is cadModelHeight times the scale, e.g. height 10 with scale "1.2000"
     * gives 12.0000; with no cam scale the scale is stored as "1.0000", so the height is
     * multiplied by one, and a null CAD height leaves the recommended height null.
     */
    private static void extractedEnlargeScaleNew(OrderModel orderModel, String enlargeScale) {
        if(enlargeScale != null){
            orderModel.setEnlargeScale(enlargeScale);
            orderModel.setRecommendHeight(orderModel.getCadModelHeight() != null ? orderModel.getCadModelHeight().multiply(new BigDecimal(enlargeScale)) : null);
        }else{
            orderModel.setEnlargeScale("1.0000");
            orderModel.setRecommendHeight(orderModel.getCadModelHeight() != null ? orderModel.getCadModelHeight().multiply(new BigDecimal(orderModel.getEnlargeScale())) : null);
        }
    }

    /**
     * Picks the scale in a fixed order. No config means "1.0000". Otherwise an explicit cam scale
     * wins. Otherwise the round-cake config is read, and its own enlargeScale is used only when
     * isUniformScaling is true. With non-uniform or empty scaling, neither the scale nor the
     * recommended height is set.
     */
    private static void extractedEnlargeScale(String configJson, OrderModel orderModel,String enlargeScale) {
        if(configJson == null){
            orderModel.setEnlargeScale("1.0000");
            orderModel.setRecommendHeight(orderModel.getCadModelHeight() != null ? orderModel.getCadModelHeight().multiply(new BigDecimal(orderModel.getEnlargeScale())) : null);
            return;
        }
        if(enlargeScale != null){
            orderModel.setEnlargeScale(enlargeScale);
            orderModel.setRecommendHeight(orderModel.getCadModelHeight() != null ? orderModel.getCadModelHeight().multiply(new BigDecimal(enlargeScale)) : null);
            return;
        }
        Embryopiece.RoundCake roundCake = JSON.parseObject(configJson, Embryopiece.RoundCake.class);
        if(!ObjectUtils.isEmpty(roundCake.getIsUniformScaling().getValue())){
            // The flag's value is cast to Boolean, so the config must store it as a JSON boolean.
            Boolean isUniformScaling = (Boolean) roundCake.getIsUniformScaling().getValue();
            if(isUniformScaling){
                orderModel.setEnlargeScale(String.valueOf(roundCake.getEnlargeScale().getValue()));
                orderModel.setRecommendHeight(orderModel.getCadModelHeight() != null ? orderModel.getCadModelHeight().multiply(new BigDecimal(orderModel.getEnlargeScale())) : null);
            }
        }
    }

    @Override
    public MinioStsDto getCamMinioStsDto() {
        // Gives the caller the storage endpoint built from the local IP and MinIO port, the
        // bucket, and the fixed first-level folder localCam; no credentials are put on the dto
        // here.
        MinioStsDto minioStsDto = new MinioStsDto();

        String bucket = minioConfig.getBucket();
        String endpoint = "http://" + SecurityContext.getLocalIP()  + ":" +minioConfig.getPort();

        minioStsDto.setBucket(bucket);
        minioStsDto.setEndpoint(endpoint);
        minioStsDto.setFirstLevel("localCam");
        return minioStsDto;
    }

    @Override
    public List<ColorDto> getColors() {
        List<ColorDto> colorList = new ArrayList<>();

        // Colors keep the color service's sorted order, and each one is turned into a ColorDto by
        // a separate lookup on its id.
        List<Color> colors = colorService.colorListWithSort();
        for (Color color : colors) {
            colorList.add(colorService.getColorDtoByColorId(color.getId()));
        }
        return colorList;
    }

    /**
     * 平台编辑的Cam传到本地端
     *
     * @param req req
     */
    @Override
    public void updateCamCloud(UpdateCamCloudReq req) {
        //更新cam通用信息
        updateBaseCam(req);
        // A round cake keeps its data in the cam config and a single cam-level blank, so both are
        // updated from the request's top-level fields; cubes and bar stock keep theirs per collet
        // and are changed only when collets are sent.
        if(req.getType() == EmbryopieceEnum.ROUND_CAKES.getCode()){
            //圆饼特有的信息
            updateSpecification(req);
            //圆饼曹的特有信息
            updateBlank(req);
        }
        // The three type checks are independent; a type that matches none of them gets only the
        // base cam update.
        if (req.getType() == EmbryopieceEnum.PORCELAIN_CUBE.getCode() && !ObjectUtils.isEmpty(req.getCollets())) {
            updatePorcelainCube(req);
        }

        if (req.getType() == EmbryopieceEnum.BAR_STOCK.getCode() && !ObjectUtils.isEmpty(req.getCollets())) {
            updateBarStock(req);
        }



    }

    @Override
    public PageResult<UserMaterialCloudDto> userMaterialPage(PageQuery<UserMaterialPageReq> req) {
        // Reuses the local page query and converts each row for the cloud: string ids become
        // integers, scale strings become BigDecimal with null kept as null, and each specification
        // gets its parent's id; page counters are copied unchanged.
        PageResult<UserMaterialCloudDto>pageResult=new PageResult<>();
        PageResult<UserMaterialDto> userMaterialDtoPageResult = userMaterialService.userMaterialPage(req);

        List<UserMaterialCloudDto> list=new ArrayList<>();
       for(UserMaterialDto contentDatum:userMaterialDtoPageResult.getContentData()){
           UserMaterialCloudDto userMaterialCloud=BeanCopierUtil.copy(contentDatum,UserMaterialCloudDto.class);
           // The id and the material class id are parsed without null checks, so both must be
           // present and numeric.
           userMaterialCloud.setId(Integer.parseInt(contentDatum.getId()));
           userMaterialCloud.setMaterialClassId(Integer.parseInt(contentDatum.getMaterialClassId()));
           userMaterialCloud.setEnlargeScale(contentDatum.getEnlargeScale()==null?null:new BigDecimal(contentDatum.getEnlargeScale()));
           userMaterialCloud.setEnlargeScaleX(contentDatum.getEnlargeScaleX()==null?null:new BigDecimal(contentDatum.getEnlargeScaleX()));
           userMaterialCloud.setEnlargeScaleY(contentDatum.getEnlargeScaleY()==null?null:new BigDecimal(contentDatum.getEnlargeScaleY()));
           userMaterialCloud.setEnlargeScaleZ(contentDatum.getEnlargeScaleZ()==null?null:new BigDecimal(contentDatum.getEnlargeScaleZ()));
           List<UserMaterialSpecificationCloudDto>  cloudSpecifications=new ArrayList<>();
           for(UserMaterialSpecificationDto userMaterialSpecificationDto:contentDatum.getSpecificationList()){
               UserMaterialSpecificationCloudDto c=BeanCopierUtil.copy(userMaterialSpecificationDto,UserMaterialSpecificationCloudDto.class);
               c.setId(userMaterialSpecificationDto.getId()==null?null:Integer.parseInt(userMaterialSpecificationDto.getId()));
               c.setUserMaterialId(contentDatum.getId()==null?null:Integer.parseInt(contentDatum.getId()));
               cloudSpecifications.add(c);
           }
           userMaterialCloud.setSpecificationList(cloudSpecifications);
           list.add(userMaterialCloud);
       }
        pageResult.setContentData(list);
        pageResult.setPageNum(userMaterialDtoPageResult.getPageNum());
        pageResult.setPageSize(userMaterialDtoPageResult.getPageSize());
        pageResult.setTotalPages(userMaterialDtoPageResult.getTotalPages());
        pageResult.setTotalSize(userMaterialDtoPageResult.getTotalSize());
        return pageResult;
    }

    @Override
    public void updateDesignModel(List<UpdateDesignModelReq> reqs) {
        // Each request is matched to a stored CAD model by cacheUuid; unmatched entries are logged
        // and skipped, so one miss does not stop the rest.
        if (ObjectUtils.isEmpty(reqs)) {
            return;
        }
        for (UpdateDesignModelReq req : reqs) {
            OrderModel oldModel = orderModelService.lambdaQuery()
                    .eq(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code)
                    .eq(OrderModel::getCacheUuid, req.getCacheUuid())
                    .one();
            if(ObjectUtils.isEmpty(oldModel)){
                log.info("updateDesignModel:CacheUuid,{}", req.getCacheUuid() );
                continue;
            }
            OrderModel orderModel = BeanCopierUtil.copy(req, OrderModel.class);
            orderModel.setId(oldModel.getId());
            // The recommended height is recomputed only when the stored model has a scale, as the
            // new cadModelHeight times the stored scale, e.g. 8 times 1.25 gives 10.00; in that
            // case the request's cadModelHeight must not be null.
            if(!ObjectUtils.isEmpty(oldModel.getEnlargeScale())){
                orderModel.setRecommendHeight(orderModel.getCadModelHeight().multiply(new BigDecimal(oldModel.getEnlargeScale())));
            }
            // Cam area is recomputed from the new area and perimeter, but with the cam style type
            // and user material of the stored row.
            orderModel.setCamArea(orderModelService.getCamArea(orderModel.getOriginalArea(), orderModel.getOriginalPerimeter(),
                    oldModel.getCamStyleType(), oldModel.getUserMaterialId()));
            orderModelService.updateById(orderModel);
        }
    }

    @Override
    public StartCamParamDto getStartCamParam(StartCamReq req) {
        // Loads the cam and delegates; all parameter building, including language handling,
        // happens in orderCamService.
        OrderCam orderCam = orderCamService.getById(req.getId());
        return orderCamService.getStartCamParams(orderCam, req, req.getLanguage());
    }

    @Override
    public Long getNcBatchId() {
        // The lock keeps two calls in this process from interleaving, so no other call here can
        // save between this call's save and its getLast.
        synchronized (lock){
            NcBatchId ncBatchId = new NcBatchId();
            ncBatchIdRepository.save(ncBatchId);
            NcBatchId last = ncBatchIdRepository.getLast();
            return last.getId();
        }
    }

    /**
     * 删除载盘
     *
     * @param req DeleteCamCollectReq
     */
    @Override
    public void deleteCamCollet(DeleteCamCollectReq req) {
        // An empty list deletes nothing; otherwise the jigs are deleted first and then the blanks
        // for the same cam and collet ids, so the two stores stay matched.
        if (ObjectUtils.isEmpty(req.getDeleteColletIds())) {
            return;
        }
        orderCamJigService.delete(req.getCamId(),req.getDeleteColletIds());
        blankRepository.deleteByCamIdAndColletIds(req.getCamId(),req.getDeleteColletIds());
    }

    @Override
    public void changeCamCollect(ChangeCamCollectReq req) {
        // Moves a cam's jig and then its blank from the old collet id to the new one, so both
        // records point at the same collet.
        orderCamJigService.changeCamCollect(req.getCamId(),req.getOldColletId(),req.getNewColletId());
        blankRepository.changeCamCollect(req.getCamId(),req.getOldColletId(),req.getNewColletId());
    }

    /**
     * 修改棒料
     *
     * @param req UpdateCamCloudReq
     */
    private void updateBarStock(UpdateCamCloudReq req) {
        // Each collet's own blank is fetched by cam and collet id inside the loop.
        List<OrderCamJig> orderCamJigs = orderCamJigService.getByCamId(req.getCamId());
        // Request collets with no existing jig are skipped here, unlike porcelain cubes, where
        // they are created; duplicate collet ids among the jigs make toMap throw
        // IllegalStateException.
        Map<Integer, OrderCamJig> collectMap = orderCamJigs.stream().collect(Collectors.toMap(OrderCamJig::getColletId, t -> t));
        for (CamUpdateColletDto collet : req.getCollets()) {
            OrderCamJig orderCamJig = collectMap.get(collet.getColletId());
            if (orderCamJig == null) {
                continue;
            }
            Blank blank = blankRepository.getByCamIdAndColletId(orderCamJig.getCamId(), collet.getColletId());
            updateColletBarStock(collet, orderCamJig, blank);
        }
    }

    /**
     * Material changes only when the request names one, and then on both jig and blank; geometry
     * is always rewritten from the collet's diameter and height into the jig's existing bar-stock
     * config, keeping its other fields.
     */
    private void updateColletBarStock(CamUpdateColletDto collet, OrderCamJig orderCamJig, Blank blank) {
        //统一更新材质
        if (collet.getUserMaterialId() != null) {
            UserMaterial userMaterial = userMaterialService.getById(collet.getUserMaterialId());
            orderCamJig.setUserMaterialId(collet.getUserMaterialId());
            orderCamJig.setSysMaterialName(userMaterial.getMaterialName());
            orderCamJig.setUserMaterialName(userMaterial.getUserMaterialName());
            blank.setUserMaterialId(collet.getUserMaterialId());
            blank.setMaterial(userMaterial.getMaterialName());
        }

        Embryopiece.BarStock barStock = JSON.parseObject(orderCamJig.getConfigJson(), Embryopiece.BarStock.class);
        barStock.getDiameter().setValue(collet.getDiameter());
        barStock.getThickness().setValue(collet.getHeight());

        // The summary is rebuilt from the edited config and shared by jig and blank, so both show
        // the same specification string.
        orderCamJig.setSpecification(barStock.toSummary());
        orderCamJig.setConfigJson(JSON.toJSONString(barStock));

        blank.setSpecification(barStock.toSummary());
        // Blank height and diameter are taken straight from the collet values, not from the
        // config, and each goes through new BigDecimal.
        blank.setHeight(new BigDecimal(collet.getHeight()));
        blank.setDiameter(new BigDecimal(collet.getDiameter()));

        orderCamJigService.updateById(orderCamJig);
        blankRepository.updateById(blank);

    }

    /**
     * 修改陶瓷块
     *
     * @param req UpdateCamCloudReq
     */
    private void updatePorcelainCube(UpdateCamCloudReq req) {
        //假如陶瓷块曹这次新加
        OrderCam orderCam = orderCamService.getById(req.getCamId());
        // The cam is loaded once up front because new collets need its batch, machine id and jig
        // id; existing collets are matched by collet id and updated in place.
        List<OrderCamJig> orderCamJigs = orderCamJigService.getByCamId(req.getCamId());
        Map<Integer, OrderCamJig> collectMap = orderCamJigs.stream().collect(Collectors.toMap(OrderCamJig::getColletId, t -> t));
        for (CamUpdateColletDto collet : req.getCollets()) {
            OrderCamJig orderCamJig = collectMap.get(collet.getColletId());
            if (orderCamJig == null) {
                addCamColletPorcelainCube(req, collet,orderCam);
                continue;
            }
            updateColletPorcelainCube(collet, orderCamJig);
        }
    }

    /**
     * Color and material change only when given, but dimensions, scale and hardness are always
     * rebuilt from the collet by getPorcelainCube, so whatever the collet holds for them
     * overwrites the stored values.
     */
    private void updateColletPorcelainCube(CamUpdateColletDto collet, OrderCamJig orderCamJig) {
        Blank blank = blankRepository.getByCamIdAndColletId(orderCamJig.getCamId(), collet.getColletId());
        //统一更新颜色和材质
        if (collet.getColorId() != null) {
            ColorDto colorDto = colorService.getColorDtoByColorId(collet.getColorId());

            orderCamJig.setColor(colorDto);
            orderCamJig.setColorName(colorDto.getName());

            blank.setColorId(collet.getColorId());
        }

        if (collet.getUserMaterialId() != null) {
            UserMaterial userMaterial = userMaterialService.getById(collet.getUserMaterialId());
            orderCamJig.setUserMaterialId(collet.getUserMaterialId());
            orderCamJig.setSysMaterialName(userMaterial.getMaterialName());
            orderCamJig.setUserMaterialName(userMaterial.getUserMaterialName());
            orderCamJig.setBrand(userMaterial.getBrand());
            orderCamJig.setCategory(userMaterial.getCategory());

            blank.setUserMaterialId(collet.getUserMaterialId());
            blank.setMaterial(userMaterial.getMaterialName());
        }

        Embryopiece.PorcelainCube porcelainCube = getPorcelainCube(collet);

        orderCamJig.setConfigJson(JSON.toJSONString(porcelainCube));
        orderCamJig.setSpecification(porcelainCube.toSummary());

        blank.setSpecification(porcelainCube.toSummary());
        // getValue turns a value in mm into a BigDecimal, whatever type the collet's length, width
        // and height had.
        blank.setLength((BigDecimal) porcelainCube.getLngth().getValue());
        blank.setWidth((BigDecimal) porcelainCube.getWidth().getValue());
        blank.setHeight((BigDecimal) porcelainCube.getThickness().getValue());
        // Volume is length times width times height from the same config, e.g. 18 x 14 x 12 gives
        // 3024.
        blank.setVolume(blank.getLength().multiply(blank.getWidth()).multiply(blank.getHeight()));

        orderCamJigService.updateById(orderCamJig);
        blankRepository.updateById(blank);

    }

    /**
     * 新增陶瓷块载盘
     *
     * @param req UpdateCamCloudReq
     */
    private void addCamColletPorcelainCube(UpdateCamCloudReq req, CamUpdateColletDto collet,OrderCam orderCam) {
        // A new collet needs a color id and a user material id, since both are looked up and their
        // results used without null checks; the jig inherits the cam's batch.
        OrderCamJig orderCamJigNew = new OrderCamJig();

        orderCamJigNew.setCamId(req.getCamId());
        orderCamJigNew.setType(req.getType());
        orderCamJigNew.setColletId(collet.getColletId());
        orderCamJigNew.setBatch(orderCam.getBatch());

        ColorDto colorDto = colorService.getColorDtoByColorId(collet.getColorId());
        orderCamJigNew.setColor(colorDto);
        orderCamJigNew.setColorName(colorDto.getName());

        UserMaterial userMaterial = userMaterialService.getById(collet.getUserMaterialId());
        orderCamJigNew.setUserMaterialId(collet.getUserMaterialId());
        orderCamJigNew.setSysMaterialName(userMaterial.getMaterialName());
        orderCamJigNew.setUserMaterialName(userMaterial.getUserMaterialName());
        orderCamJigNew.setBrand(userMaterial.getBrand());
        orderCamJigNew.setCategory(userMaterial.getCategory());

        Embryopiece.PorcelainCube porcelainCube = getPorcelainCube(collet);

        orderCamJigNew.setConfigJson(JSON.toJSONString(porcelainCube));
        orderCamJigNew.setSpecification(porcelainCube.toSummary());

        // The jig is saved first; the AddCamSysEmbryopieceReq built next serves only as input to
        // blankBuilder and carries the same summary and config, so the new blank matches the jig.
        orderCamJigService.save(orderCamJigNew);

        AddCamSysEmbryopieceReq specification = new AddCamSysEmbryopieceReq();

        specification.setStrategyMachineId(orderCam.getStrategyMachineId());
        specification.setJigId(orderCam.getJigId());
        specification.setColletId(collet.getColletId());
        specification.setSysMaterialName(userMaterial.getMaterialName());
        specification.setUserMaterialId(collet.getUserMaterialId());
        specification.setColorName(colorDto.getName());
        specification.setType(req.getType());
        specification.setSpecification(porcelainCube.toSummary());
        specification.setConfigJson(JSON.toJSONString(porcelainCube));
        // Machine and jig ids come from the cam, so the blank is placed on the cam's current
        // machine and jig.
        Blank blank = blankBuilder.buildForAddCam(specification,orderCam);

        blankRepository.save(blank);
    }

    /**
     * model新增陶瓷块和云端update获取到到PorcelainCube
     */
    private Embryopiece.PorcelainCube getPorcelainCube(CamUpdateColletDto collet) {
        //将新的修改的属性设置进去后更新曹脂
        //导入json，基准， 然后给value赋值
        String baseJson = "{\"specification\":\"W14mm-L18mm-H12mm\",\"type\":2,\"provideCompanyName\":\"examplecorp\",\"height\":\"12.00\",\"diam\":\"0.000000\",\"sysMaterialName\":\"Glass\",\"configJson\":\"{\\\"enlargeScale\\\":{\\\"key\\\":\\\"enlargeScale\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":1},\\\"holeDiameter\\\":{\\\"key\\\":\\\"holeDiameter\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":0.00},\\\"holePosition\\\":{\\\"key\\\":\\\"holePosition\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":0.00},\\\"isCenterHole\\\":{\\\"key\\\":\\\"isCenterHole\\\",\\\"unit\\\":\\\"Boolean\\\",\\\"value\\\":false},\\\"lngth\\\":{\\\"key\\\":\\\"length\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":18},\\\"thick\\\":12,\\\"thickness\\\":{\\\"key\\\":\\\"thickness\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":12},\\\"width\\\":{\\\"key\\\":\\\"width\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":14}}\",\"colorName\":\"W\",\"colorschemeJson\":\"{\\\"enlargeScale\\\":{\\\"key\\\":\\\"enlargeScale\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":1},\\\"holeDiameter\\\":{\\\"key\\\":\\\"holeDiameter\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":0.00},\\\"holePosition\\\":{\\\"key\\\":\\\"holePosition\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":0.00},\\\"isCenterHole\\\":{\\\"key\\\":\\\"isCenterHole\\\",\\\"unit\\\":\\\"Boolean\\\",\\\"value\\\":false},\\\"lngth\\\":{\\\"key\\\":\\\"length\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":18},\\\"thick\\\":12,\\\"thickness\\\":{\\\"key\\\":\\\"thickness\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":12},\\\"width\\\":{\\\"key\\\":\\\"width\\\",\\\"unit\\\":\\\"mm\\\",\\\"value\\\":14},\\\"hardness\\\":{\\\"key\\\":\\\"hardness\\\",\\\"unit\\\":\\\"MPa\\\",\\\"value\\\":5600}}\"}";
        // Every cube starts from the same fixed template JSON; length, width, thickness, enlarge
        // scale and hardness are then overwritten from the collet, and all other template fields
        // keep their parsed values.
        Embryopiece.PorcelainCube porcelainCube = JSON.parseObject(baseJson, Embryopiece.PorcelainCube.class);

        porcelainCube.getLngth().setValue(collet.getLength());
        porcelainCube.getWidth().setValue(collet.getWidth());
        porcelainCube.getThickness().setValue(collet.getHeight());
        porcelainCube.getEnlargeScale().setValue(collet.getEnlargeScale());
        porcelainCube.getHardness().setValue(collet.getHardness());
        // The scaling mode is set last, so the uniform flag and the per-axis factors follow the
        // collet rather than the template.
        porcelainCubeIsNotEnlargeScale(porcelainCube, collet);
        return porcelainCube;
    }

    /**
     * 陶瓷块需要放多个方向 所以需要设置是否宽高都一样
     * @param jig  CamUpdateColletDto
     * @param porcelainCube Embryopiece.PorcelainCube
     */
    private void porcelainCubeIsNotEnlargeScale(Embryopiece.PorcelainCube porcelainCube, CamUpdateColletDto jig) {
        // Only an explicit false switches to per-axis scaling and copies X, Y and Z; null or true
        // marks scaling as uniform and leaves the per-axis values as the template had them.
        if (jig.getIsUniformScaling() != null && !jig.getIsUniformScaling()) {
            porcelainCube.getIsUniformScaling().setValue(Boolean.FALSE);
            porcelainCube.getEnlargeScaleX().setValue(jig.getEnlargeScaleX());
            porcelainCube.getEnlargeScaleY().setValue(jig.getEnlargeScaleY());
            porcelainCube.getEnlargeScaleZ().setValue(jig.getEnlargeScaleZ());
            return;
        }
        porcelainCube.getIsUniformScaling().setValue(Boolean.TRUE);
    }

    /**
     * 更新载盘数据
     *
     * @param req UpdateCamCloudReq
     */
    private void updateBlank(UpdateCamCloudReq req) {
        // A round cake has one blank per cam, fetched by cam id only to get its id and current
        // diameter; the update object is sparse, so only the non-null request fields are written,
        // plus gmtModified.
        Blank blank = blankRepository.getByCamId(req.getCamId());
        Blank updateBlank = new Blank();

        if (req.getHeight() != null) {
            // A new height also re-encodes the round specification from the blank's existing
            // diameter and the new height, so the summary matches the dimensions.
            updateBlank.setHeight(new BigDecimal(req.getHeight()));
            String specification = BlankUtil.encodeRoundSpecification(blank.getDiameter(), updateBlank.getHeight());
            updateBlank.setSpecification(specification);
        }
        if (req.getEnlargeScale() != null){
            updateBlank.setEnlargeScale(req.getEnlargeScale());
        }
        if (req.getColorId() != null) {
            updateBlank.setColorId(req.getColorId());
        }
        if (req.getUserMaterialId() != null) {
            updateBlank.setUserMaterialId(req.getUserMaterialId());
            UserMaterial userMaterial = userMaterialService.getById(req.getUserMaterialId());
            updateBlank.setMaterial(userMaterial.getMaterialName());
        }
        if (req.getSilo() != null){
            updateBlank.setSilo(req.getSilo());
        }
        if (req.getEnlargeScale() != null){
            updateBlank.setEnlargeScale(req.getEnlargeScale());
        }
        if (req.getLocalServerMachineId() != null){
            updateBlank.setStrategyMachineId(req.getLocalServerMachineId());
        }
        if (req.getStepType() != null){
            updateBlank.setStepType(req.getStepType());
        }
        // The cloud jig id is translated to the local StrategyJig id for the given machine, so
        // both ids are needed; if either is missing, the blank's jig is left unchanged.
        if (req.getJigId() != null && req.getLocalServerMachineId() != null){
            StrategyJig strategyJig = strategyJigRepository.getByJigCloudIdAndMachineId(req.getJigId(),req.getLocalServerMachineId());
            updateBlank.setJigId(strategyJig.getId());
        }
        if (req.getBatch() != null){
            updateBlank.setBatch(req.getBatch());
        }
        if (req.getLotNumber() != null){
            updateBlank.setLotNumber(req.getLotNumber());
        }
        updateBlank.setGmtModified(DateUtil.nowByStamp());

        updateBlank.setId(blank.getId());

        blankRepository.updateById(updateBlank);
    }

    /**
     * Applies the request's round-cake changes to the cam's stored config: height becomes
     * thickness, and per-axis scales are copied only when isUniformScaling is explicitly false;
     * then summary and config are rewritten together.
     */
    private void updateSpecification(UpdateCamCloudReq req) {
        OrderCam orderCam = orderCamService.getById(req.getCamId());

        Embryopiece.RoundCake roundCake = JSON.parseObject(orderCam.getConfigJson(), Embryopiece.RoundCake.class);
        if (req.getHeight() != null) {
            roundCake.getThickness().setValue(req.getHeight());
        }
        if (req.getEnlargeScale() != null){
            roundCake.getEnlargeScale().setValue(req.getEnlargeScale());
        }
        if (req.getIsUniformScaling() != null){
            roundCake.getIsUniformScaling().setValue(req.getIsUniformScaling());
            if (!req.getIsUniformScaling()){
                roundCake.getEnlargeScaleX().setValue(req.getEnlargeScaleX());
                roundCake.getEnlargeScaleY().setValue(req.getEnlargeScaleY());
                roundCake.getEnlargeScaleZ().setValue(req.getEnlargeScaleZ());
            }
        }
        if (req.getStepType() != null){
            roundCake.getStepType().setValue(req.getStepType());
        }

        OrderCam updateCam = new OrderCam();

        updateCam.setId(req.getCamId());
        updateCam.setSpecification(roundCake.toSummary());
        updateCam.setConfigJson(JSON.toJSONString(roundCake));
        updateCam.setGmtModified(DateUtil.nowByStamp());

        orderCamService.updateById(updateCam);
    }

    private void updateBaseCam(UpdateCamCloudReq req) {
        OrderCam updateCam = new OrderCam();

        // Builds a sparse cam update holding only the fields the request sets; color and material
        // ids are expanded into their names, and for material also brand and category, so the cam
        // stores them alongside the ids.
        if (req.getColorId() != null) {

            ColorDto colorDto = colorService.getColorDtoByColorId(req.getColorId());
            updateCam.setColor(colorDto);
            updateCam.setColorName(colorDto.getName());
        }
        if (req.getUserMaterialId() != null) {
            updateCam.setUserMaterialId(req.getUserMaterialId());
            UserMaterial userMaterial = userMaterialService.getById(req.getUserMaterialId());
            updateCam.setMaterialName(userMaterial.getMaterialName());
            updateCam.setUserMaterialName(userMaterial.getUserMaterialName());
            updateCam.setBrand(userMaterial.getBrand());
            updateCam.setCategory(userMaterial.getCategory());
        }
        if (req.getCamName() != null){
            updateCam.setCamName(req.getCamName());
        }
        if (req.getSilo() != null){
            // A silo of -1 is stored as 1; other values pass through unchanged.
            updateCam.setSilo(req.getSilo() == -1 ? 1 : req.getSilo());
        }
        if (req.getEnlargeScale() != null){
            updateCam.setEnlargeScale(req.getEnlargeScale());
        }
        if (req.getLocalServerMachineId() != null){
            updateCam.setStrategyMachineId(req.getLocalServerMachineId());
        }

        // The same cloud-to-local jig id translation as in updateBlank, needing both the jig id
        // and the machine id.
        if (req.getJigId() != null && req.getLocalServerMachineId() != null){
            StrategyJig strategyJig = strategyJigRepository.getByJigCloudIdAndMachineId(req.getJigId(),req.getLocalServerMachineId());
            updateCam.setJigId(strategyJig.getId());
        }



        updateCam.setGmtModified(DateUtil.nowByStamp());
        updateCam.setId(req.getCamId());
        orderCamService.updateById(updateCam);
    }

    private void materialAndConfigExtracted(OrderCam orderCamInfo, AddCamSysEmbryopieceReq specification, OrderCamJig updateCamJig, List<OrderCamJig> orderCamJigs) {
        // Tries every jig of the same system material and keeps the last non-null config, so the
        // material fields come from that same jig; with no match, the update keeps what was copied
        // from the request.
        for (OrderCamJig camJig : orderCamJigs) {
            String configJson = getConfigJson(orderCamInfo, specification, camJig);
            if (configJson == null) {
                continue;
            }
            updateCamJig.setConfigJson(configJson);
            updateCamJig.setUserMaterialId(camJig.getUserMaterialId());
            updateCamJig.setUserMaterialName(camJig.getUserMaterialName());
        }
    }

    private void updateJigBlank(OrderCam orderCam, AddCamSysEmbryopieceReq specification, String configJson) {

        Blank updateBlank = new Blank();
        updateBlank.setCamId(orderCam.getId());
        updateBlank.setShapeType(orderCam.getType());
        updateBlank.setColletId(specification.getColletId());
        // The dimensions written depend on the cam type: cubes get height, width and length, bar
        // stock gets height, diameter and hole diameter; the casts need the config values to be
        // read back as BigDecimal.
        if (orderCam.getType() == EmbryopieceEnum.PORCELAIN_CUBE.getCode()){
            Embryopiece.PorcelainCube porcelainCube = JSON.parseObject(configJson, Embryopiece.PorcelainCube.class);
            updateBlank.setHeight((BigDecimal) porcelainCube.getThickness().getValue());
            updateBlank.setWidth((BigDecimal) porcelainCube.getWidth().getValue());
            updateBlank.setLength((BigDecimal) porcelainCube.getLngth().getValue());
        }
        if (orderCam.getType() == EmbryopieceEnum.BAR_STOCK.getCode()){
            Embryopiece.BarStock barStock = JSON.parseObject(configJson, Embryopiece.BarStock.class);
            updateBlank.setHeight((BigDecimal) barStock.getThickness().getValue());
            updateBlank.setDiameter((BigDecimal) barStock.getDiameter().getValue());
            updateBlank.setHoleDiameter((BigDecimal) barStock.getHoleDiameter().getValue());
        }
        updateBlank.setEquipmentId(orderCam.getEquipmentId());
        // The color id comes from the cam's color name, not the jig's, so every blank updated here
        // gets the cam's color.
        Long colorId = colorRepository.getByName(orderCam.getColorName()).getId();
        updateBlank.setColorId(colorId);
        updateBlank.setSpecification(specification.getSpecification());
        updateBlank.setGmtModified(DateUtil.nowByStamp());
        blankService.updateBlankForCam(updateBlank);
    }





    /**
     * Maps two material names to other names and returns every other name unchanged; a null name
     * throws NullPointerException, because equals is called on it.
     */
    private String camMaterialName(String materialName) {
        if(materialName.equals("Sintering-Metal")){
            return "SoftMetals";
        }
        if(materialName.equals("CompositedPMMA")){
            return "CompositeResin";
        }
        return materialName;
    }
}
