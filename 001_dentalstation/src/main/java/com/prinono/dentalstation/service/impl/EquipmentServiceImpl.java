/*
 * Lists machining equipment together with the materials, embryo types and live state each one can
 * handle, and keeps runtime data for each piece of equipment. Read paths start from the Mongo
 * Equipment records and the OnlineSysEquipment catalogue. getEquipmentMaterial joins these into
 * EquipmentMaterialResp rows and adds catalogue entries no equipment uses as dummy rows.
 * buildEquipmentList enriches EquipmentDto copies with type, logo, materials, silo count, cached
 * progress, lock state and strategy name. Progress and lock data exist only in two in-memory
 * caches keyed by equipment id, so they reach list results only after the save/set methods have
 * filled them. Write paths update single Equipment fields, while syncSysEquipment and
 * syncSysEquipmentImg pull catalogue changes from a remote service and copy changed images to
 * local storage.
 */
package com.prinono.dentalstation.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.UUID;

import com.anwen.mongo.conditions.query.LambdaQueryChainWrapper;
import com.anwen.mongo.conditions.update.LambdaUpdateChainWrapper;
import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.cnc.networkhandler.model.request.RunningStatusReq;
import com.prinono.cnc.networkhandler.model.response.SwitchModeResp;
import com.prinono.dentalstation.dao.EmbryopieceMapper;
import com.prinono.dentalstation.entity.dto.EmbEquipmentDto;
import com.prinono.dentalstation.entity.dto.EquipmentDto;
import com.prinono.dentalstation.entity.dto.EquipmentModelDto;
import com.prinono.dentalstation.entity.dto.LockCacheDto;
import com.prinono.dentalstation.entity.dto.ProcessInfoCacheDto;
import com.prinono.dentalstation.entity.dto.strategy.ShapeMaterialDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyJigDto;
import com.prinono.dentalstation.entity.entity.mongo.CamQueue;
import com.prinono.dentalstation.entity.entity.mongo.CncSiloSyncStatus;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.entity.entity.mongo.EquipmentFaultRecord;
import com.prinono.dentalstation.entity.entity.mongo.EquipmentLog;
import com.prinono.dentalstation.entity.entity.mongo.EquipmentSilo;
import com.prinono.dentalstation.entity.entity.mongo.OnlineSysEquipment;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterialSpecification;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.enums.EquipmentTypeEnum;
import com.prinono.dentalstation.entity.request.BindEquipmentStrategyReq;
import com.prinono.dentalstation.entity.request.CamEquipmentReq;
import com.prinono.dentalstation.entity.request.FaultRecordReq;
import com.prinono.dentalstation.entity.request.SearchEquipmentReq;
import com.prinono.dentalstation.entity.request.SysEquipmentGetUpdateListReq;
import com.prinono.dentalstation.entity.response.CamCloudEquipmentRes;
import com.prinono.dentalstation.entity.response.ChooseEquipmentMaterialResp;
import com.prinono.dentalstation.entity.response.EmbEquipmentResp;
import com.prinono.dentalstation.entity.response.EquipmentMaterialResp;
import com.prinono.dentalstation.entity.response.StrategyMachineResp;
import com.prinono.dentalstation.frame.config.MinioConfig;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.frame.simplecache.SimpleCache;
import com.prinono.dentalstation.frame.transfer.Transfer;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.repository.CncSiloSyncStatusRepository;
import com.prinono.dentalstation.repository.ColorRepository;
import com.prinono.dentalstation.repository.EquipmentRepository;
import com.prinono.dentalstation.repository.OnlineSysEquipmentRepository;
import com.prinono.dentalstation.repository.StrategyMachineConfigRepository;
import com.prinono.dentalstation.service.CamQueueService;
import com.prinono.dentalstation.service.CncUdpOperateService;
import com.prinono.dentalstation.service.EmbryopieceService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.EquipmentSiloService;
import com.prinono.dentalstation.service.MessageWebSocketService;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.StrategyService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.service.UserMaterialSpecificationService;
import com.prinono.dentalstation.service.rpc.RpcCamStrategyService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.MongoHelper;
import com.prinono.dentalstation.util.ReflectUtil;
import com.prinono.dentalstation.util.StrUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Builds on the com.anwen.mongo ServiceImpl base, so lambdaQuery, lambdaUpdate, getById and
 * getByIds act on the Equipment collection directly. The injected repositories are used for bulk
 * reads and for the other collections.
 */
@Service
public class EquipmentServiceImpl extends ServiceImpl<Equipment> implements EquipmentService {

    private static final Logger log = LoggerFactory.getLogger(EquipmentServiceImpl.class);

    @Autowired
    private EmbryopieceMapper embryopieceMapper;
    @Autowired
    private EquipmentSiloService equipmentSiloService;
    @Autowired
    private EmbryopieceService embryopieceService;
    @Autowired
    private CamQueueService camQueueService;
    @Autowired
    private MongoHelper mongoHelper;
    @Autowired
    private UserMaterialService userMaterialService;
    @Autowired
    private OrderCamService orderCamService;
    @Autowired
    private OrderCamNcFileService orderCamNcFileService;
    @Autowired
    private UserMaterialSpecificationService userMaterialSpecificationService;
    @Autowired
    private OrderCamJigService orderCamJigService;
    @Autowired
    private EquipmentRepository equipmentRepository;
    @Autowired
    private CncSiloSyncStatusRepository cncSiloSyncStatusRepository;
    @Autowired
    private StrategyService strategyService;
    @Autowired
    private ColorRepository colorRepository;
    @Resource
    private RpcCamStrategyService rpcCamStrategyService;
    @Autowired
    private OnlineSysEquipmentRepository onlineSysEquipmentRepository;
    @Autowired
    private Transfer transfer;
    @Autowired
    private MinioConfig minioConfig;
    @Autowired
    private MinioService minioService;
    @Autowired
    private StrategyMachineConfigRepository strategyMachineConfigRepository;
    @Autowired
    private MessageWebSocketService messageWebSocketService;
    @Autowired
    private CncUdpOperateService cncUdpOperateService;

    /**
     * Progress reported by running equipment, keyed by equipment id and held only in this service
     * instance. saveEquipmentProcessInfo fills it, and setProcessInfo copies it into every built
     * EquipmentDto.
     */
    private final SimpleCache<String, ProcessInfoCacheDto> processCache = new SimpleCache<>(100, 36288000);
    /**
     * Lock flag and lock type for each equipment id, also held only in memory. The
     * setEquipmentLock overloads write it, and getEquipmentLock supplies an unlocked default for
     * ids with no entry.
     */
    private final SimpleCache<String, LockCacheDto> lockCache = new SimpleCache<>(100, 36288000);

    @Override
    public List<EquipmentMaterialResp> getEquipmentMaterials() {
        // Groups every blank from the mapper by type once, then attaches to each equipment row the
        // blanks of each embryo type it lists. A row listing types 1 and 3 gets the type-1 blanks
        // followed by the type-3 blanks.
        List<SysEmbryopiece> embryopieces = embryopieceMapper.getAll();
        Map<Integer, List<SysEmbryopiece>> embTypeMap = embryopieces.stream().collect(Collectors.groupingBy(SysEmbryopiece::getType));
        List<EquipmentMaterialResp> equipmentMaterialResps = getEquipmentMaterial();
        for (EquipmentMaterialResp equipmentMaterialResp : equipmentMaterialResps) {
            List<SysEmbryopiece> embryopieceList = new ArrayList<>();
            // Each embryo type an equipment lists must have at least one blank in embTypeMap,
            // because the lookup result is passed straight to addAll.
            equipmentMaterialResp.getEmbTypes().forEach(a -> embryopieceList.addAll(embTypeMap.get(a)));
            equipmentMaterialResp.setEmbryopieces(embryopieceList);
        }
        return equipmentMaterialResps;
    }

    @Override
    public List<EquipmentMaterialResp> getEquipmentsById(String id) {
        // Takes two lookups: first from equipment id to sysId, then from that sysId to all
        // equipment sharing it. With A(sysId 7), B(7) and C(9), asking for A returns rows for both
        // A and B, but not C.
        List<EquipmentDto> equipmentList = getEquipmentList();
        Map<String, Integer> sysIdMap = equipmentList.stream().collect(Collectors.toMap(Equipment::getId, Equipment::getSysId));
        Map<Integer, List<EquipmentDto>> equipmentDtoListMap = equipmentList.stream().collect(Collectors.groupingBy(Equipment::getSysId));
        List<EquipmentDto> equipments = equipmentDtoListMap.get(sysIdMap.get(id));
        return getEquipmentMaterialResps(equipments);
    }

    @Override
    public List<EquipmentMaterialResp> getEquipmentsByCamId(String camId) {
        // Once the cam has NC files, the result is the sysId group of the equipment recorded on
        // the order. Before that, candidates come from the getEmbEquipment group whose embType
        // equals the order's type.
        List<OrderCamNcFile> orderCamNcFiles = orderCamNcFileService.getByCamId(camId);
        OrderCam orderCam = orderCamService.getById(camId);
        //cam已经生成nc文件，返回对应的加工中心
        if (!ObjectUtils.isEmpty(orderCamNcFiles)) {
            return getEquipmentsById(orderCam.getEquipmentId());
        } else {
            EmbEquipmentResp embEquipment = getEmbEquipment();
            List<EmbEquipmentDto> embEquipments = embEquipment.getEmbEquipmentDtos();
            // toMap keys the groups by embType, and getEmbEquipment builds exactly one group per
            // type, so no key repeats. The order's type must be one of the four built types for
            // the lookup below to find a group.
            Map<Integer, EmbEquipmentDto> collect = embEquipments.stream().collect(Collectors.toMap(EmbEquipmentDto::getEmbType, t -> t));
            EmbEquipmentDto embEquipmentDto = collect.get(orderCam.getType());
            // Real rows carry the numeric equipment id and dummy rows carry the catalogue id. This
            // filter keeps only rows whose id is above zero.
            return embEquipmentDto.getEquipments().stream().filter(e -> e.getEquipmentId() > 0).collect(Collectors.toList());
        }
    }

    @Override
    public List<EquipmentMaterialResp> getEquipmentsByCamIdForSendNc(String camId) {
        // Narrows the equipment to those whose machineType equals the type of the strategy machine
        // config bound to the cam.
        StrategyMachineConfig strategyMachineConfig = strategyService.getStrategyMachineConfigByCamId(camId);
        List<EquipmentDto> equipmentList = getEquipmentList();
        Map<String, List<EquipmentDto>> equipmentDtoListMap = equipmentList.stream().collect(Collectors.groupingBy(Equipment::getMachineType));
        List<EquipmentDto> equipments = equipmentDtoListMap.get(strategyMachineConfig.getType());
        // A type with no matching equipment raises NO_EQUIPMENT_TYPE instead of returning an empty
        // list.
        if(equipments == null){
            throw GlobalException.except(StateCode.NO_EQUIPMENT_TYPE);
        }
        return getEquipmentMaterialResps(equipments);
    }

    /**
     * Converts enriched EquipmentDtos into response rows. The bean copy fills fields with matching
     * names, and id, model, name and logo are set by hand because their names differ.
     * Integer.valueOf needs numeric id strings: "12" becomes 12, and a non-numeric id throws
     * NumberFormatException.
     */
    private static List<EquipmentMaterialResp> getEquipmentMaterialResps(List<EquipmentDto> equipments) {
        List<EquipmentMaterialResp> list = new ArrayList<>();
        for (EquipmentDto equipment : equipments) {
            EquipmentMaterialResp equipmentMaterialResp = BeanCopierUtil.copy(equipment, EquipmentMaterialResp.class);
            equipmentMaterialResp.setEquipmentId(Integer.valueOf(equipment.getId()));
            equipmentMaterialResp.setEquipmentModel(equipment.getModel());
            equipmentMaterialResp.setEquipmentName(equipment.getName());
            equipmentMaterialResp.setImg(equipment.getLogo());
            list.add(equipmentMaterialResp);
        }
        return list;
    }

    @Override
    public List<EquipmentMaterialResp> getEquipmentsByMaterial(CamEquipmentReq req) {
        // A row is kept only when both conditions hold: the material name is in its material set
        // and the embryo type is in its embTypes. Rows whose materials were never set cannot pass
        // the first check.
        List<EquipmentMaterialResp> equipmentMaterial = getEquipmentMaterial();
        return equipmentMaterial.stream().filter(e -> e.getMaterials().contains(req.getMaterialName()) && e.getEmbTypes().contains(req.getEmbType())).collect(Collectors.toList());
    }

    @Override
    public EmbEquipmentResp getEmbEquipment() {
        // Builds one group for each of four embryo types, in a fixed order: round cakes, porcelain
        // cube, bar stock, retention ring. Each group then receives every equipment row whose
        // embTypes contains the group's type, so a row listing two types appears in both groups.
        // getEquipmentsByCamId depends on this one-group-per-type shape.
        List<EmbEquipmentDto> embEquipmentDtos = new ArrayList<>();
        List<SysEmbryopiece> embryopieces = embryopieceMapper.getAll();
        Map<Integer, List<SysEmbryopiece>> embTypeMap = embryopieces.stream().collect(Collectors.groupingBy(SysEmbryopiece::getType));
        embEquipmentDtos.add(getEmbEquipment(EmbryopieceEnum.ROUND_CAKES.getCode(), embTypeMap));
        embEquipmentDtos.add(getEmbEquipment(EmbryopieceEnum.PORCELAIN_CUBE.getCode(), embTypeMap));
        embEquipmentDtos.add(getEmbEquipment(EmbryopieceEnum.BAR_STOCK.getCode(), embTypeMap));
        embEquipmentDtos.add(getEmbEquipment(EmbryopieceEnum.RETENTION_RING.getCode(), embTypeMap));
        List<EquipmentMaterialResp> equipmentMaterials = getEquipmentMaterial();
        embEquipmentDtos.forEach(d -> d.setEquipments(equipmentMaterials.stream().filter(e -> e.getEmbTypes().contains(d.getEmbType())).collect(Collectors.toList())));
        EmbEquipmentResp embEquipment = new EmbEquipmentResp();
        // The user material settings are attached once for the whole response, not per group.
        embEquipment.setUserMaterialDtos(userMaterialService.getUserMaterialDtos());
        embEquipment.setEmbEquipmentDtos(embEquipmentDtos);
        return embEquipment;
    }

    /**
     * Collects the strategy machines for one embryo type, tags each with the materials found on
     * its jigs, and stores the union of those materials. The blank list starts empty and is
     * replaced only for round cakes and retention rings. If no blank has that type, the map lookup
     * gives null and the list becomes null.
     */
    private EmbEquipmentDto getEmbEquipment(int embTypeCode, Map<Integer, List<SysEmbryopiece>> embTypeMap) {
        EmbEquipmentDto embEquipmentDto = new EmbEquipmentDto();
        embEquipmentDto.setEmbType(embTypeCode);
        embEquipmentDto.setBlankList(new ArrayList<>());
        List<String> sysMaterials = new ArrayList<>();
        //先拿到所有的机床
        List<StrategyMachineResp> strategyMachineList = strategyService.getStrategyMachineList(embTypeCode);
        for (StrategyMachineResp strategyMachineResp : strategyMachineList) {
            Set<String> materials = getMaterials(strategyMachineResp);
            strategyMachineResp.setMaterials(materials);
            sysMaterials.addAll(materials);
        }
        embEquipmentDto.setStrategyMachines(strategyMachineList);
        //把胚料列表保存在这个实体类中
        if (embTypeCode == EmbryopieceEnum.ROUND_CAKES.getCode() || embTypeCode == EmbryopieceEnum.RETENTION_RING.getCode()) {
            embEquipmentDto.setBlankList(embTypeMap.get(embTypeCode));
        }
        //所有材质
        Set<String> sysMaterialNames = new HashSet<>(sysMaterials);
        embEquipmentDto.setMaterials(new ArrayList<>(sysMaterialNames));
        return embEquipmentDto;
    }

    @Override
    public CamCloudEquipmentRes getEquipmentMaterialsByCam(String camId) {
        // Assembles the cam-cloud selection data: every equipment row, blanks matched to the cam's
        // embryo type, the colour list and the user material settings.
        OrderCam orderCam = orderCamService.getById(camId);
        CamCloudEquipmentRes camCloudEquipmentRes = new CamCloudEquipmentRes();
        List<EquipmentMaterialResp> equipmentMaterials = getEquipmentMaterial();
        //图片地址加上本机ip
        equipmentMaterials.forEach(e -> e.setImg("http://" + SecurityContext.getLocalIP() + e.getImg()));
        camCloudEquipmentRes.setMachineList(equipmentMaterials);
        //获取胚料
        List<SysEmbryopiece> embryopieces = getEmbryopieces(orderCam);
        camCloudEquipmentRes.setBlankList(embryopieces);
        //获取颜色
        camCloudEquipmentRes.setColorList(colorRepository.getList());
        //用户胚料材质设置
        camCloudEquipmentRes.setUserMaterialMapDtos(userMaterialService.getUserMaterialDtos());
        return camCloudEquipmentRes;
    }

    private List<SysEmbryopiece> getEmbryopieces(OrderCam orderCam) {
        // Round cakes use the blank list from embryopieceService.camCloud with material names
        // cleared. Porcelain cube and bar stock blanks come from the user materials referenced by
        // the cam's jigs. Any other type returns an empty list.
        if (orderCam.getType() == EmbryopieceEnum.ROUND_CAKES.getCode()) {
            List<SysEmbryopiece> sysEmbryopieces = embryopieceService.camCloud();
            sysEmbryopieces.forEach(e -> e.setSysMaterialName(null));
            return sysEmbryopieces;
        } else {
            List<OrderCamJig> orderCamJigs = orderCamJigService.getByCamId(orderCam.getId());
            // The set removes repeats when several jigs use the same user material, so each
            // material is looked up once.
            Set<String> userMaterialIds = orderCamJigs.stream().map(OrderCamJig::getUserMaterialId).collect(Collectors.toSet());
            List<SysEmbryopiece> list = new ArrayList<>();
            List<UserMaterial> userMaterials = userMaterialService.getByIds(userMaterialIds);

            //陶瓷块出来就是规格
            if (orderCam.getType() == EmbryopieceEnum.PORCELAIN_CUBE.getCode()) {
                userMaterials.forEach(e -> {
                    // Porcelain cubes fetch specifications once per user material and extract
                    // blanks material by material.
                    List<UserMaterialSpecification> specificationList = userMaterialSpecificationService.getByUserMaterialId(e.getId());
                    embryopieceService.porcelainCubeExtractedForCam(list, e, specificationList);
                });
            }
            //棒料
            if (orderCam.getType() == EmbryopieceEnum.BAR_STOCK.getCode()) {
                // Bar stock fetches the specifications of all referenced materials in a single
                // query.
                List<UserMaterialSpecification> specificationList = userMaterialSpecificationService.getByUserMaterialIds(new ArrayList<>(userMaterialIds));
                embryopieceService.barStokExtractedForCam(list, specificationList);
                //材质这里无效
                list.forEach(e -> e.setSysMaterialName(null));
            }
            return list;
        }
    }

    @NotNull
    private List<EquipmentMaterialResp> getEquipmentMaterial() {
        List<OnlineSysEquipment> sysEquipmentList = onlineSysEquipmentRepository.list();
        List<OnlineSysEquipment> sysEquipments = sysEquipmentList.stream().filter(r -> !r.getIsDelete()).toList();
        // Only non-deleted catalogue entries can be found here. Each equipment's sysId must
        // therefore point to a non-deleted entry, because the found entry is read without a null
        // check below.
        Map<Integer, OnlineSysEquipment> sysEquipmentMap = sysEquipments.stream().collect(Collectors.toMap(OnlineSysEquipment::getId, t -> t));
        // Built from the full catalogue, including deleted entries, so the isJigs lookup covers
        // every id.
        Map<Integer, Boolean> booleanMap = sysEquipmentList.stream().collect(Collectors.toMap(OnlineSysEquipment::getId, OnlineSysEquipment::getIsJigs));
        List<EquipmentMaterialResp> equipmentMaterialResps = new ArrayList<>();
        List<Equipment> list = equipmentRepository.getList();
        // Taken from all equipment, so a catalogue entry with at least one piece of equipment is
        // never added again as a dummy row.
        Set<Integer> usedSysIds = list.stream().map(Equipment::getSysId).collect(Collectors.toSet());
        for (Equipment equipment : list) {
            EquipmentMaterialResp equipmentMaterialResp = new EquipmentMaterialResp();
            equipmentMaterialResp.setEquipmentId(Integer.valueOf(equipment.getId()));
            equipmentMaterialResp.setEquipmentModel(equipment.getModel());
            equipmentMaterialResp.setEquipmentName(equipment.getName());
            //没有名称时用序列号
            if (ObjectUtils.isEmpty(equipment.getName())) {
                equipmentMaterialResp.setEquipmentName(equipment.getSerial());
            }
            equipmentMaterialResp.setDummy(false);
            OnlineSysEquipment sysEquipment = sysEquipmentMap.get(equipment.getSysId());
            // A bound strategy machine config takes priority for materials, and machineType is the
            // fallback. When neither is set, materials stay unset here, unlike
            // setEquipmentMaterials, which puts in an empty list.
            if (!ObjectUtils.isEmpty(equipment.getStrategyMachineConfigId())) {
                equipmentMaterialResp.setMaterials(new HashSet<>(strategyService.getMaterialsByStrategyMachineConfigId(equipment.getStrategyMachineConfigId())));
            } else if (!ObjectUtils.isEmpty(equipment.getMachineType())) {
                equipmentMaterialResp.setMaterials(new HashSet<>(strategyService.getMaterialsByMachineType(equipment.getMachineType())));
            }
            // The response serial carries the catalogue strategyName, not the equipment's own
            // serial.
            equipmentMaterialResp.setSerial(sysEquipment.getStrategyName());
            equipmentMaterialResp.setImg(sysEquipment.getImg());
            // The catalogue keeps embTypes as comma-separated text, split here into integers by
            // StrUtil.
            equipmentMaterialResp.setEmbTypes(StrUtil.strSplitToInt(sysEquipment.getEmbTypes(), ","));
            equipmentMaterialResp.setIsJigs(booleanMap.get(sysEquipment.getId()));
            equipmentMaterialResp.setOnlineStatus(equipment.getOnlineStatus());
            equipmentMaterialResp.setRunStatus(equipment.getRunStatus());
            equipmentMaterialResp.setSaveDoor(equipment.getSaveDoor());
            equipmentMaterialResp.setCleaner(equipment.getCleaner());
            equipmentMaterialResp.setPressure(equipment.getPressure());
            equipmentMaterialResp.setRunTimeTotal(equipment.getRunTimeTotal());
            equipmentMaterialResp.setProcessTimeTotal(equipment.getProcessTimeTotal());
            equipmentMaterialResp.setMachineType(equipment.getMachineType());
            equipmentMaterialResps.add(equipmentMaterialResp);
        }
        //未被使用的系统设备作为虚拟设备加入
        for (OnlineSysEquipment e : sysEquipments) {
            //如果系统加工机被加工设备使用得到了就不用显示在这里
            if (usedSysIds.contains(e.getId())) {
                continue;
            }
            EquipmentMaterialResp equipmentMaterialResp = new EquipmentMaterialResp();
            equipmentMaterialResp.setEquipmentId(e.getId());
            equipmentMaterialResp.setEquipmentModel(e.getEquipmentModel());
            equipmentMaterialResp.setEquipmentName(e.getEquipmentName());
            equipmentMaterialResp.setMaterials(new HashSet<>(strategyService.getMaterialsByMachineType(e.getMachineType())));
            equipmentMaterialResp.setSerial(e.getStrategyName());
            equipmentMaterialResp.setImg(e.getImg());
            equipmentMaterialResp.setEmbTypes(StrUtil.strSplitToInt(e.getEmbTypes(), ","));
            equipmentMaterialResp.setDummy(true);
            equipmentMaterialResp.setIsJigs(booleanMap.get(e.getId()));
            equipmentMaterialResp.setMachineType(e.getMachineType());
            equipmentMaterialResps.add(equipmentMaterialResp);
        }
        return equipmentMaterialResps;
    }

    @Override
    public ChooseEquipmentMaterialResp chooseEquipmentMaterial(List<String> materials) {
        return null;
    }

    @Override
    public Equipment getBySerial(String hardwareCode) {
        return lambdaQuery()
                .eq(Equipment::getSerial, hardwareCode)
                .one();
    }

    @Override
    public void initSilo(Equipment equipment, Integer siloCount) {
        // Creates siloCount silo rows, all unconfirmed, with codes numbered from 1; a count of 3
        // saves codes 1, 2 and 3 in one batch. A count of 0 or less passes an empty list to
        // saveBatch.
        if (siloCount != null) {
            log.info("初始化料仓，{}： {}", equipment.getModel(), siloCount);
            List<EquipmentSilo> list = new ArrayList<>();
            for (int i = 0; i < siloCount; i++) {
                EquipmentSilo equipmentSilo = new EquipmentSilo();
                equipmentSilo.setEquipmentId(equipment.getId());
                equipmentSilo.setIsConfirm(false);
                equipmentSilo.setSiloCode(i + 1);
                list.add(equipmentSilo);
            }
            equipmentSiloService.saveBatch(list);
        } else {
            // A null count falls back to a single silo with code 1 and is logged as an error.
            log.error("料仓号为null，数据可能有问题，按1个料仓处理：{}", equipment);
            EquipmentSilo equipmentSilo = new EquipmentSilo();
            equipmentSilo.setEquipmentId(equipment.getId());
            equipmentSilo.setIsConfirm(false);
            equipmentSilo.setSiloCode(1);
            equipmentSiloService.save(equipmentSilo);
        }
    }

    @Override
    public void initSiloIfAbsent(Equipment equipment, Integer siloCount) {
        // Silos are created only when the equipment has none at all. Equipment that already has 2
        // silos keeps 2 even when siloCount is 4.
        List<EquipmentSilo> siloList = equipmentSiloService.getByEquipmentId(equipment.getId());
        if (!CollectionUtils.isEmpty(siloList)) {
            return;
        }
        initSilo(equipment, siloCount);
    }

    @Override
    public void updateOnlineStatus(String id, Integer status) {
        lambdaUpdate()
                .set(Equipment::getOnlineStatus, status)
                .eq(Equipment::getId, id)
                .update();
    }

    @Override
    public void updateRunStatus(String id, RunningStatusReq req) {
        lambdaUpdate()
                .set(Equipment::getRunStatus, req.getRunningStatus())
                .set(Equipment::getCleaner, req.getCleaner())
                .set(Equipment::getSaveDoor, req.getSaveDoor())
                .set(Equipment::getPressure, req.getPressure())
                .set(Equipment::getBinDoor, req.getBinDoor())
                .eq(Equipment::getId, id)
                .update();
    }

    @Override
    public void updateRunTimeTotal(String id, Integer runningTime) {
        lambdaUpdate()
                .set(Equipment::getRunTimeTotal, runningTime)
                .eq(Equipment::getId, id)
                .update();
    }


    @Override
    public List<EquipmentDto> getEquipmentList() {
        List<Equipment> list = equipmentRepository.getList();
        return buildEquipmentList(list);
    }

    @Override
    public EquipmentDto getEquipmentById(String equipmentId) {
        Equipment equipment = this.getById(equipmentId);
        if (equipment == null) {
            return null;
        }
        return buildEquipmentList(Collections.singletonList(equipment)).getFirst();
    }

    @Override
    public EquipmentDto getEquipmentInfoByCamId(String camId) {
        CamQueue camQueue = camQueueService.getByCamId(camId);
        if (camQueue == null) {
            return null;
        }
        return getEquipmentById(camQueue.getEquipmentId());
    }

    @Override
    public List<EquipmentDto> getEquipmentByBmModel(String bmModel) {
        if (bmModel == null) {
            return this.getEquipmentList();
        }
        OnlineSysEquipment byBmModel = onlineSysEquipmentRepository.getByBmModel(bmModel);
        if (byBmModel == null) {
            return this.getEquipmentList();
        }
        List<EquipmentDto> equipmentList = new ArrayList<>();
        List<EquipmentDto> equipmentDtos = this.getEquipmentList();
        for (EquipmentDto equipmentDto : equipmentDtos) {
            if (equipmentDto.getSysId().equals(byBmModel.getId())) {
                equipmentList.add(equipmentDto);
            }
        }
        if (ObjectUtils.isEmpty(equipmentList)) {
            return this.getEquipmentList();
        }
        return equipmentList;
    }

    @Override
    public List<EquipmentDto> searchEquipment(SearchEquipmentReq req) {
        return this.getEquipmentList().stream().filter(e -> {
            if (!StringUtils.hasText(req.getSubModel())) {
                return true;
            }
            if (!StringUtils.hasText(e.getSubModel())) {
                return false;
            }
            String[] split = e.getSubModel().split("-");
            if (split.length == 1) {
                return false;
            }
            return req.getSubModel().equals(split[1]);
        }).collect(Collectors.toList());
    }

    @Override
    public PageResult<EquipmentFaultRecord> getFaultRecordPage(PageQuery<FaultRecordReq> pageQuery) {
        // Fault records for one equipment, newest first by gmtCreate, paged with the query's size
        // and current page through MongoHelper.
        Query query = Query.query(Criteria.where("equipmentId").is(pageQuery.getFilter().getEquipmentId()));
        query.with(Sort.by(Sort.Order.desc("gmtCreate")));
        return mongoHelper.pageQuery(query, EquipmentFaultRecord.class, pageQuery.getSize(), pageQuery.getCurrent());
    }

    @Override
    public PageResult<EquipmentLog> getEquipmentLogPage(PageQuery<FaultRecordReq> pageQuery) {
        // Same paging and newest-first order as the fault records, read from the EquipmentLog
        // collection.
        Query query = Query.query(Criteria.where("equipmentId").is(pageQuery.getFilter().getEquipmentId()));
        query.with(Sort.by(Sort.Order.desc("gmtCreate")));
        return mongoHelper.pageQuery(query, EquipmentLog.class, pageQuery.getSize(), pageQuery.getCurrent());
    }

    @Override
    public boolean updateEquipmentStatus(String id, int equipmentStatus) {
        // The ne condition means a record already at the target status matches nothing, so nothing
        // is written. The boolean from update() goes back to the caller.
        return lambdaUpdate()
                .set(Equipment::getEquipmentStatus, equipmentStatus)
                .eq(Equipment::getId, id)
                .ne(Equipment::getEquipmentStatus, equipmentStatus)
                .update();
    }

    @Override
    public void updateAliasName(String equipmentId, String aliasName) {
        // Renames the equipment first and then has orderCamService update the name under the same
        // equipment id. The two writes are separate, so a failure in the second leaves the
        // equipment renamed.
        lambdaUpdate()
                .set(Equipment::getName, aliasName)
                .eq(Equipment::getId, equipmentId)
                .update();
        orderCamService.updateEquipmentName(equipmentId, aliasName);
    }

    @Override
    public void initOnlineStatus() {
        // A bulk update: every record whose onlineStatus is 0 is set to 1, and records with other
        // values are left alone.
        lambdaUpdate()
                .set(Equipment::getOnlineStatus, 1)
                .eq(Equipment::getOnlineStatus, 0)
                .update();
    }

    @Override
    public void updateAutoChange(String id, Boolean autoChange) {
        lambdaUpdate()
                .set(Equipment::getAutoChange, autoChange)
                .eq(Equipment::getId, id)
                .update();
    }

    @Override
    public void updateProcessTimeTotal(String id, Long processTimeTotal) {
        lambdaUpdate()
                .set(Equipment::getProcessTimeTotal, processTimeTotal)
                .eq(Equipment::getId, id)
                .update();
    }

    @Override
    public List<Equipment> getByCncMark(String sid) {
        return lambdaQuery().eq(Equipment::getCncMark, sid).list();
    }

    @Override
    public void saveEquipmentProcessInfo(String equipmentId, String progress, Integer rowNum, Integer surplusTime, Integer surplueTimeTotal, String mainAxisSpeed) {
        ProcessInfoCacheDto cacheDto = processCache.get(equipmentId);
        if (ObjectUtils.isEmpty(cacheDto)) {
            cacheDto = new ProcessInfoCacheDto();
        }
        cacheDto.setRowNum(rowNum);
        cacheDto.setProgress(progress);
        cacheDto.setSurplusTime(surplusTime);
        cacheDto.setSurplueTimeTotal(surplueTimeTotal);
        cacheDto.setMainAxisSpeed(mainAxisSpeed);
        processCache.put(equipmentId, cacheDto);
    }

    @Override
    public ProcessInfoCacheDto getEquipmentProcessInfo(String equipmentId) {
        ProcessInfoCacheDto cacheDto = processCache.get(equipmentId);
        return cacheDto == null ? new ProcessInfoCacheDto() : cacheDto;
    }

    @Override
    public void clearEquipmentProcessInfo(String equipmentId) {
        processCache.remove(equipmentId);
    }

    @Override
    public void setEquipmentLock(String equipmentId, Boolean isLocked) {
        LockCacheDto lockCache = this.lockCache.get(equipmentId);
        if (lockCache == null) {
            lockCache = new LockCacheDto();
        }
        lockCache.setLocked(Boolean.TRUE.equals(isLocked));
        this.lockCache.put(equipmentId, lockCache);
    }

    @Override
    public void setEquipmentLock(String equipmentId, Boolean isLocked, Integer lockType) {
        LockCacheDto lockCache = this.lockCache.get(equipmentId);
        if (lockCache == null) {
            lockCache = new LockCacheDto();
        }
        lockCache.setLocked(Boolean.TRUE.equals(isLocked));
        lockCache.setLockType(lockType);
        this.lockCache.put(equipmentId, lockCache);
    }

    @Override
    public LockCacheDto getEquipmentLock(String equipmentId) {
        LockCacheDto lockCache = this.lockCache.get(equipmentId);
        if (lockCache == null) {
            lockCache = new LockCacheDto();
            lockCache.setLocked(false);
            lockCache.setLockType(null);
        }
        return lockCache;
    }

    @Override
    public Map<String, Equipment> getIdMap(Collection<String> equipmentIds) {
        List<Equipment> equipmentList = this.getByIds(equipmentIds);
        return equipmentList.stream().collect(Collectors.toMap(Equipment::getId, e -> e));
    }

    /**
     * Derives the numeric type code from subModel through EquipmentTypeEnum; it is not stored on
     * the record.
     */
    private void setEquipmentType(List<EquipmentDto> equipmentList) {
        for (EquipmentDto equipmentDto : equipmentList) {
            equipmentDto.setType(EquipmentTypeEnum.getBySubModel(equipmentDto.getSubModel()).code);
        }
    }

    @Override
    public List<EquipmentModelDto> getAllList() {
        List<EquipmentModelDto> list = new ArrayList<>();
        List<Equipment> equipments = equipmentRepository.getList();
        for (Equipment equipment : equipments) {
            EquipmentModelDto equipmentModelDto = new EquipmentModelDto();
            equipmentModelDto.setEquipmentId(equipment.getId());
            equipmentModelDto.setEquipmentModel(equipment.getModel());
            list.add(equipmentModelDto);
        }
        return list;
    }

    @Override
    public List<Equipment> getByEmbType(EmbryopieceEnum embryopieceEnum) {
        List<OnlineSysEquipment> sysList = onlineSysEquipmentRepository.getByEmbType(embryopieceEnum.getCode());
        Set<Integer> sysIds = sysList.stream().map(OnlineSysEquipment::getId).collect(Collectors.toSet());
        return equipmentRepository.getListBySysIds(sysIds);
    }

    @Override
    public List<String> getEquipmentIdsByTypes(List<Integer> equipmentTypes) {
        List<String> equipmentIds = new ArrayList<>();
        for (Equipment equipment : equipmentRepository.getList()) {
            if (equipmentTypes.contains(EquipmentTypeEnum.getBySubModel(equipment.getSubModel()).code)) {
                equipmentIds.add(equipment.getId());
            }
        }
        for (OnlineSysEquipment sysEquipment : this.onlineSysEquipmentRepository.list()) {
            if (equipmentTypes.contains(EquipmentTypeEnum.getBySubModel(sysEquipment.getSubModel()).code)) {
                equipmentIds.add(sysEquipment.getId().toString());
            }
        }
        return equipmentIds;
    }

    @Override
    public Map<String, String> getEquipmentMap(Set<String> ids) {
        List<Equipment> equipmentList = this.getByIds(ids);
        return equipmentList.stream().collect(Collectors.toMap(Equipment::getId, Equipment::getName));
    }


    /**
     * Enriches copies of the stored records, so the Mongo documents are not changed. Each set step
     * batches or caches its own lookups; setEquipmentType, setEquipmentMaterials and
     * setStrategyName depend only on copied fields. Process and lock data come from the in-memory
     * caches, so a restarted service reports empty progress and unlocked equipment.
     */
    private List<EquipmentDto> buildEquipmentList(List<Equipment> list) {
        List<EquipmentDto> copiedList = BeanCopierUtil.copyList(list, EquipmentDto.class);
        setEquipmentType(copiedList);
        setEquipmentLogo(copiedList);
        setEquipmentMaterials(copiedList);
        setSysEquipmentInfo(copiedList);
        setProcessInfo(copiedList);
        setLockInfo(copiedList);
        setStrategyName(copiedList);
        // Two stored model values are replaced in the returned copies only. Every record must have
        // a model, because equals is called on it.
        copiedList.forEach(e -> {
            if (e.getModel().equals("MW5ax")) {
                e.setModel("P53-DC");
            }
            if (e.getModel().equals("MW4ax")) {
                e.setModel("C420");
            }
        });
        return copiedList;
    }

    private void setStrategyName(List<EquipmentDto> copiedList) {
        // Collects the non-null config ids so one repository call resolves every strategy name and
        // cut type.
        List<Integer> strategyIds = copiedList.stream().map(Equipment::getStrategyMachineConfigId).toList().stream().filter(Objects::nonNull).toList();
        Map<Integer, StrategyMachineConfig> strategyMachineConfigRepositoryIdMap = strategyMachineConfigRepository.getIdMap(strategyIds);
        for (EquipmentDto equipmentDto : copiedList) {
            if (equipmentDto.getStrategyMachineConfigId() == null) {
                continue;
            }
            StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepositoryIdMap.get(equipmentDto.getStrategyMachineConfigId());
            // A config id with no stored config leaves strategyMachineName and cutType unset, and
            // the loop moves on.
            if (strategyMachineConfig == null) {
                continue;
            }
            equipmentDto.setStrategyMachineName(strategyMachineConfig.getName());
            equipmentDto.setCutType(strategyMachineConfig.getCutType());
        }
    }

    private void setSysEquipmentInfo(List<EquipmentDto> list) {
        // One batch lookup of catalogue entries by sysId. Equipment with no matching entry keeps
        // the siloCount copied from its record.
        List<Integer> sysIds = list.stream().map(Equipment::getSysId).toList();
        Map<Integer, OnlineSysEquipment> map = onlineSysEquipmentRepository.getIdMapByIds(sysIds);
        for (EquipmentDto equipment : list) {
            OnlineSysEquipment sysEquipment = map.get(equipment.getSysId());
            if (sysEquipment == null) {
                continue;
            }
            equipment.setSiloCount(sysEquipment.getSiloCount());
        }
    }


    private void setLockInfo(List<EquipmentDto> equipmentList) {
        // Goes through getEquipmentLock, so equipment without a cache entry shows as unlocked with
        // a null lock type.
        for (EquipmentDto dto : equipmentList) {
            LockCacheDto equipmentLock = this.getEquipmentLock(dto.getId());
            dto.setIsLocked(equipmentLock.isLocked());
            dto.setLockType(equipmentLock.getLockType());
        }
    }

    private void setProcessInfo(List<EquipmentDto> equipmentList) {
        for (EquipmentDto dto : equipmentList) {
            dto.setProcessInfo(this.getEquipmentProcessInfo(dto.getId()));
        }
    }

    private void setEquipmentMaterials(List<EquipmentDto> equipmentList) {
        // Same priority as in getEquipmentMaterial: bound config first, then machineType. Here the
        // fallback is an empty list, so materialList is never left null.
        for (EquipmentDto dto : equipmentList) {
            if (!ObjectUtils.isEmpty(dto.getStrategyMachineConfigId())) {
                dto.setMaterialList(strategyService.getMaterialsByStrategyMachineConfigId(dto.getStrategyMachineConfigId()));
            } else if (!ObjectUtils.isEmpty(dto.getMachineType())) {
                dto.setMaterialList(strategyService.getMaterialsByMachineType(dto.getMachineType()));
            } else {
                dto.setMaterialList(Collections.emptyList());
            }
        }
    }

    private void setEquipmentLogo(List<EquipmentDto> equipmentList) {
        // An empty list returns before the catalogue map is loaded. Otherwise the logo is the
        // direct URL that minioService builds from the local IP and the catalogue's localImg.
        // Equipment without a catalogue entry keeps the logo copied from its record.
        if (CollectionUtils.isEmpty(equipmentList)) {
            return;
        }
        Map<Integer, OnlineSysEquipment> sysMap = onlineSysEquipmentRepository.getMap();
        for (EquipmentDto dto : equipmentList) {
            Optional.ofNullable(sysMap.get(dto.getSysId())).ifPresent(sys -> {
                dto.setLogo(minioService.getDirectUrl(SecurityContext.getLocalIP(), sys.getLocalImg()));
            });
        }
    }

    @Override
    public void deleteById(String id) {
        //判断是否是加工机,返回本地模式
        Equipment equipment = equipmentRepository.getById(id);
        // Only equipment with a cncIp is switched to mode 1 before removal. The result is logged,
        // and the delete goes ahead whatever switchMode returns.
        String cncIp = equipment.getCncIp();
        if(!ObjectUtils.isEmpty(cncIp)){
            SwitchModeResp switchModeResp = cncUdpOperateService.switchMode(cncIp, 1);
            log.info("加工机,切换本地模式：{}",switchModeResp);
        }
        //推送设备离线信息
        messageWebSocketService.pushTopic("cnc", MessageType.EQUIPMENT_LIST_PUSH, equipment.getId());
        log.info("加工机离线：{}", id);
        //推送订单队列信息
        messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, equipment.getId());
        log.info("更新加工机：{}", id);
        equipmentRepository.deleteById(id);
    }

    @Override
    public List<EquipmentModelDto> getEquipmentOnlineStatus() {
        List<EquipmentModelDto> list = new ArrayList<>();
        List<Equipment> equipments = this.getByEmbType(EmbryopieceEnum.ROUND_CAKES);
        for (Equipment equipment : equipments) {
            EquipmentModelDto equipmentModelDto = new EquipmentModelDto();
            equipmentModelDto.setEquipmentId(equipment.getId());
            equipmentModelDto.setEquipmentModel(equipment.getModel());
            equipmentModelDto.setName(equipment.getName());
            equipmentModelDto.setOnlineStatus(equipment.getOnlineStatus());
            list.add(equipmentModelDto);
        }
        return list;
    }

    @Override
    public void bindEquipmentStrategy(BindEquipmentStrategyReq req) {
        // Synchronizes on the interned string of the config id, so concurrent binds of the same
        // config run one at a time inside this JVM. Binds of different configs run in parallel.
        synchronized (req.getStrategyMachineConfigId().toString().intern()) {
            // A config may be bound to only one equipment. Rebinding an equipment to the config it
            // already holds also raises STRATEGY_OTHER_USED, because the lookup finds that same
            // equipment.
            Equipment oldEquipment = equipmentRepository.getByStrategyMachineConfigId(req.getStrategyMachineConfigId());
            if (oldEquipment != null) {
                throw GlobalException.except(StateCode.STRATEGY_OTHER_USED);
            }
            //因为订单上添加了加工机和策略机信息，所以需要更新
            Equipment equipment = equipmentRepository.getById(req.getEquipmentId());
            // Orders on the previous config are moved to the new config id before the equipment
            // record changes. Equipment with no previous config skips this step.
            if (equipment.getStrategyMachineConfigId() != null) {
                orderCamService.changeStrategyMachineId(equipment.getStrategyMachineConfigId(), req.getStrategyMachineConfigId());
            }
            equipmentRepository.updateStrategyMachineConfigId(req.getEquipmentId(), req.getStrategyMachineConfigId());
        }
    }

    @Override
    public void syncSysEquipment() {
        // Sends the local map of bmModel to version, for entries that have a version, and receives
        // only the entries the remote side reports as changed. bmModel must be unique among
        // versioned local entries, because toMap rejects duplicate keys.
        List<OnlineSysEquipment> localList = onlineSysEquipmentRepository.getList();
        Map<String, Integer> modelVersion = localList.stream().filter(t -> t.getVersion() != null).collect(Collectors.toMap(OnlineSysEquipment::getBmModel, OnlineSysEquipment::getVersion));
        SysEquipmentGetUpdateListReq req = new SysEquipmentGetUpdateListReq();
        req.setManufacturer("UP3D");
        req.setModelVersion(modelVersion);
        List<OnlineSysEquipment> list = rpcCamStrategyService.getSysEquipmentUpdateList(req).getData();
        // A null or empty answer means nothing to sync.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        for (OnlineSysEquipment onlineSysEquipment : list) {
            OnlineSysEquipment exists = onlineSysEquipmentRepository.getByBmModel(onlineSysEquipment.getBmModel());
            if (exists == null) {
                log.info("新增系统加工机；{}", onlineSysEquipment.getBmModel());
                // The id is cleared so the local store assigns its own id instead of keeping the
                // remote one.
                onlineSysEquipment.setId(null);
                onlineSysEquipmentRepository.save(onlineSysEquipment);
            } else {
                // Updates happen only when at least one compared property differs. An entry sent
                // again with identical values causes no write and no image reset.
                if (!this.onlineSysEquipmentEquals(exists, onlineSysEquipment)) {
                    log.info("更新系统加工机；{}", onlineSysEquipment.getBmModel());
                    // The existing local id is reused because Equipment records point at catalogue
                    // entries through sysId. A new id would leave those records without an entry.
                    onlineSysEquipment.setId(exists.getId());
                    onlineSysEquipmentRepository.updateById(onlineSysEquipment);
                    // Runs after the update and compares the stored entry's img with the incoming
                    // one.
                    checkImg(exists, onlineSysEquipment);
                }
            }
        }
    }

    @Override
    public void syncSysEquipmentImg() {
        List<OnlineSysEquipment> list = onlineSysEquipmentRepository.getUpdateImagList();
        for (OnlineSysEquipment onlineSysEquipment : list) {
            log.info("更新加工机图片，{}： {}", onlineSysEquipment.getBmModel(), onlineSysEquipment.getImg());
            String name = FileUtil.getName(onlineSysEquipment.getImg());
            String localImgPath = "equipment/" + UUID.fastUUID() + "/" + name;
            try {
                transfer.transferAliossToMinio(onlineSysEquipment.getImg(), localImgPath);
                // localImg changes only after a successful transfer. A failed entry is logged and
                // keeps its previous localImg, and the loop continues with the next entry.
                onlineSysEquipmentRepository.updateLocalImg(onlineSysEquipment.getId(), localImgPath);
            } catch (Exception e) {
                log.info("更新加工机图片失败：", e);
            }
        }
    }

    /**
     * Returns null for an unknown equipment. Silo sync status is keyed by the mill's hardwareCode,
     * the equipment's serial.
     */
    @Override
    public CncSiloSyncStatus getCncSiloStatus(String equipmentId) {
        Equipment equipment = equipmentRepository.getById(equipmentId);
        if (equipment == null) {
            return null;
        }
        return cncSiloSyncStatusRepository.getByHardwareCode(equipment.getSerial());
    }


    private void checkImg(OnlineSysEquipment oldEquipment, OnlineSysEquipment newEquipment) {
        // resetImg runs only when the image reference changed; two null values count as equal.
        if (!Objects.equals(oldEquipment.getImg(), newEquipment.getImg())) {
            onlineSysEquipmentRepository.resetImg(oldEquipment.getId(), newEquipment.getImg());
        }
    }


    /**
     * Compares 18 named properties by reflection. id and localImg are not among them, so entries
     * that differ only in those fields count as equal. A property missing from this array never
     * triggers an update in syncSysEquipment.
     */
    private boolean onlineSysEquipmentEquals(OnlineSysEquipment oldEquipment, OnlineSysEquipment newEquipment) {
        String[] list = new String[]{"equipmentModel", "equipmentName", "milling", "drillType", "drillRadius", "jig", "isJigs", "embTypes", "isDelete", "strategyName", "img", "subModel", "bmModel", "machineType", "manufacturer", "cncType", "siloCount", "version"};
        for (String s : list) {
            Object valueA = ReflectUtil.getValue(oldEquipment, s);
            Object valueB = ReflectUtil.getValue(newEquipment, s);
            if (!Objects.equals(valueA, valueB)) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    private static Set<String> getMaterials(StrategyMachineResp strategyMachineResp) {
        Set<String> materials = new HashSet<>();
        //这里的加工要获取所有分材质来做。
        for (StrategyJigDto jig : strategyMachineResp.getJigs()) {
            for (ShapeMaterialDto shapeMaterialDto : jig.getShapeMaterialDtos()) {
                materials.addAll(shapeMaterialDto.getMaterials());
            }
        }
        return materials;
    }
}
