package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;
import com.prinono.cnc.networkhandler.operation.OnlineInfoCommandService;
import com.prinono.dentalstation.entity.dto.ExportCamOrderDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.strategy.CamStrategyDownloadFilesDto;
import com.prinono.dentalstation.entity.dto.synccam.OrderInfo;
import com.prinono.dentalstation.entity.entity.mongo.CamQueue;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyConfig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyJig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.enums.MachineTemplateIdEnum;
import com.prinono.dentalstation.entity.request.ExportCamOrderReq;
import com.prinono.dentalstation.entity.request.ImportCamOrderReq;
import com.prinono.dentalstation.entity.request.OrderCamDownloadReq;
import com.prinono.dentalstation.entity.request.SendNcReq;
import com.prinono.dentalstation.entity.request.StartCamDownloadStrategyReq;
import com.prinono.dentalstation.entity.response.CamTempDownloadRes;
import com.prinono.dentalstation.entity.response.ExportCamOrderRes;
import com.prinono.dentalstation.entity.response.HistoryUserMaterialRse;
import com.prinono.dentalstation.entity.response.ImportCamOrderRes;
import com.prinono.dentalstation.entity.response.StrategyMachineResp;
import com.prinono.dentalstation.entity.xml.OrderInfoXml;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.frame.xml.XmlParser;
import com.prinono.dentalstation.repository.BlankRepository;
import com.prinono.dentalstation.repository.StrategyConfigRepository;
import com.prinono.dentalstation.repository.StrategyJigRepository;
import com.prinono.dentalstation.repository.StrategyMachineConfigRepository;
import com.prinono.dentalstation.repository.StrategyPavilionFileRepository;
import com.prinono.dentalstation.service.CamQueueService;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.MaterialService;
import com.prinono.dentalstation.service.MessageWebSocketService;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.ServerDynamicConfigService;
import com.prinono.dentalstation.service.StrategyService;
import com.prinono.dentalstation.service.SyncCamService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.FileUtil;
import com.prinono.dentalstation.util.LocalFileUtil;
import com.prinono.dentalstation.util.PathUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class OrderCamServiceImpl extends ServiceImpl<OrderCam> implements OrderCamService {

    @Autowired
    private OrderCamJigService orderCamJigService;

    @Autowired
    private OrderCamNcFileService orderCamNcFileService;

    @Autowired
    private EquipmentService equipmentService;

    @Autowired
    private CamQueueService camQueueService;

    @Autowired
    private UserMaterialService userMaterialService;


    @Autowired
    private MessageWebSocketService messageWebSocketService;

    @Autowired
    private OnlineInfoCommandService onlineInfoCommandService;

    @Autowired
    private CloudPathService cloudPathService;


    @Autowired
    private BlankRepository blankRepository;

    @Autowired
    private MaterialService materialService;

    @Autowired
    private StrategyService strategyService;

    @Autowired
    private StrategyMachineConfigRepository strategyMachineConfigRepository;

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

    private void getMaterialShapeMap(String material, List<UserMaterial> userMaterials, List<HistoryUserMaterialRse.MaterialShapeMap> materialShapeMaps) {
        // groupingBy rejects null keys, so every user material passed in must have a shape type.
        // The same applies to brand below.
        Map<Integer, List<UserMaterial>> shapeMap = userMaterials.stream().collect(Collectors.groupingBy(UserMaterial::getShapeType));
        // Entries follow the order of EmbryopieceEnums(). Shapes with no materials add nothing.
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

    @Override
    public Map<String, String> getImageMap(Collection<String> camIds) {
        List<OrderCam> list = lambdaQuery().in(OrderCam::getId, camIds)
                .exists(OrderCam::getImage, true)
                .projectDisplay(OrderCam::getId, OrderCam::getImage)
                .list();
        // Collectors.toMap rejects duplicate keys and null values. The exists filter keeps cams
        // without an image field out of the result.
        return list.stream().collect(Collectors.toMap(OrderCam::getId, OrderCam::getImage));
    }


    private Set<String> getUserMaterialIds(List<OrderCam> orderCams) {
        Set<String> userMaterialIds = new HashSet<>();
        // Cams without a type are dropped first because groupingBy would throw on a null key.
        List<OrderCam> collect = orderCams.stream().filter(e -> e.getType() != null).toList();
        Map<Integer, List<OrderCam>> typeMap = collect.stream()
                .collect(Collectors.groupingBy(OrderCam::getType));
        // Round cakes carry the user material on the cam itself.
        List<OrderCam> rounds = typeMap.get(EmbryopieceEnum.ROUND_CAKES.getCode());
        if (!ObjectUtils.isEmpty(rounds)) {
            userMaterialIds.addAll(rounds.stream()
                    .map(OrderCam::getUserMaterialId).collect(Collectors.toSet()));
        }
        // Cubes and bar stock keep their material per jig, so those ids come from the jig records
        // instead. Types other than these three contribute no ids.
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

    @Override
    public Boolean judgeAutoCamUpdate(String camId) {
        CamQueue camQueue = camQueueService.getByCamId(camId);
        // TRUE only when the cam has no queue entry.
        return camQueue == null;
    }

    @Override
    public Boolean updateCamStatus(String camId) {
        // Locks on the interned id so that concurrent calls for the same cam id in this JVM share
        // one monitor. The read and the write then happen as one step: only the first caller moves
        // camStatus to 1 and gets TRUE, and later callers get FALSE. A null camId throws before
        // any lock is taken.
        synchronized (camId.intern()) {
            OrderCam orderCam = lambdaQuery().eq(OrderCam::getId, camId).one();
            if (orderCam.getCamStatus() == 1) {
                return Boolean.FALSE;
            }
            // A fresh object holding only the id and the new status is written, not the loaded
            // document.
            OrderCam orderCamUpdate = new OrderCam();
            orderCamUpdate.setId(camId);
            orderCamUpdate.setCamStatus(1);
            updateById(orderCamUpdate);
        }
        return Boolean.TRUE;
    }

    @Override
    public void sendNc(SendNcReq req) {
        OrderCam orderCamUpdate = new OrderCam();
        orderCamUpdate.setEquipmentId(req.getEquipmentId());
        orderCamUpdate.setEquipmentName(req.getEquipmentName());
        orderCamUpdate.setId(req.getCamId());
        updateById(orderCamUpdate);
        // The blank and the cam's NC files are moved to the same equipment as the cam.
        blankRepository.updateEquipmentIdByCamId(req.getEquipmentId(), req.getCamId());
        orderCamNcFileService.updateNcNotSpecified(req.getNcIds(), Boolean.FALSE, req.getEquipmentId());
        // 看该设备 + 模板 里 有没有未开始的， 有则直接继续， 没有则新加入
        OrderCam orderCam = getById(req.getCamId());
        String camQueueId = camQueueService.addCamQueue(orderCam);
        camQueueService.autoNotStarted(camQueueId);
        // The cam is already queued at this point. An unknown equipment id only skips the device
        // and queue notifications.
        Equipment equipment = equipmentService.getById(orderCam.getEquipmentId());
        if (equipment == null) {
            return;
        }
        // 触发设备状态变更
        onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));
        // 触发队列列表变更
        messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, equipment.getId());
    }

    @Override
    public ExportCamOrderRes exportCamOrder(ExportCamOrderReq req) {

        String exportCamOrderWork = PathUtil.exportCamOrderWork(req.getWorkspace(), req.getOrderId());
        OrderCamDownloadReq orderCamDownloadReq = BeanCopierUtil.copy(req, OrderCamDownloadReq.class);

        CamTempDownloadRes camTempDownloadFile = this.camTempDownloadFileV2(orderCamDownloadReq);
        LocalFileDto tempFile = camTempDownloadFile.getTempFile();
        // The downloaded file is redirected into the export work directory as
        // "<orderId>-camOrder.zip". For orderId "A1" the name ends in "A1-camOrder.zip". It is
        // neither displayed nor zipped again.
        tempFile.setLocalPath(exportCamOrderWork + req.getOrderId() + "-camOrder.zip");
        tempFile.setZipTarget(null);
        tempFile.setDisplay(LocalFileUtil.DISPLAY_NO);
        tempFile.setNeedZip(LocalFileUtil.NEED_ZIP_NO);
        camTempDownloadFile.setTempFile(tempFile);


        StartCamDownloadStrategyReq startCamDownloadStrategyReq = new StartCamDownloadStrategyReq();
        startCamDownloadStrategyReq.setCamId(req.getOrderId());
        startCamDownloadStrategyReq.setWorkspace(req.getWorkspace());
        CamStrategyDownloadFilesDto camStrategyDownloadFiles = strategyService.getCamStrategyDownloadFiles(startCamDownloadStrategyReq, 2);
        // Only the strategy metadata travels in the response. importCamOrder reads machine
        // template id, machine type, jig name, mode code, jig cloud id and strategyMachineId from
        // it.
        camStrategyDownloadFiles.setLocalFiles(null);

        ExportCamOrderDto exportCamOrderDto = new ExportCamOrderDto();
        OrderCam orderCam = this.getById(req.getOrderId());
        // Round cakes and retention rings export the cam's single material. Every other type
        // exports one material per jig together with its collet id. A null type throws here.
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
        // Recorded so that an import can tell whether it runs on the exporting server; see
        // updateStrategyMachineId.
        exportCamOrderRes.setServerId(serverDynamicConfigService.getServerId());
        exportCamOrderRes.setExportCamOrderWorkRoot(PathUtil.exportCamOrderWorkRoot(req.getWorkspace()));
        exportCamOrderRes.setExportCamOrderDto(exportCamOrderDto);

        return exportCamOrderRes;
    }

    @Override
    public ImportCamOrderRes importCamOrder(ImportCamOrderReq req) {

        CamStrategyDownloadFilesDto camStrategyDownloadFilesDto = req.getExportCamOrderRes().getCamStrategyDownloadFilesDto();


        // XML that cannot be parsed ends the import with IMPORT_CAM_ORDER_ERROR before anything is
        // written.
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

        // When the template id from the export is known to MachineTemplateIdEnum, its machine type
        // and jig name replace the exported ones.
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

        // These keys must match the map built by getStrategyMachineIdAndJigId. If either value is
        // missing, the import fails before a cam id is created.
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


        // Both files sit under the new cam's import path. For camId "c9" the names are "c9.zip"
        // and "snap.png".
        String importCamOrderCloudPath = cloudPathService.getImportCamCloudPath(camId, camId + ".zip");
        String importCamSnapCloudPath = cloudPathService.getImportCamCloudPath(camId, "snap.png");

        ImportCamOrderRes importCamOrderRes = new ImportCamOrderRes();
        importCamOrderRes.setCamId(camId);
        importCamOrderRes.setOldId(orderInfo.getId());
        importCamOrderRes.setImportCamOrderCloudPath(importCamOrderCloudPath);
        importCamOrderRes.setImportCamSnapCloudPath(importCamSnapCloudPath);

        // getUseStrategy is unboxed, so a null flag throws. With a strategy, the client uploads
        // "<strategyMachineId>-strategy.zip" and updateImportOrder links it later. Without one,
        // the exported strategy machine is reused where possible.
        if (req.getUseStrategy()) {
            String importCamStrategyCloudPath = cloudPathService.getImportCamCloudPath(camId, strategyMachineId + "-strategy.zip");
            importCamOrderRes.setImportCamStrategyCloudPath(importCamStrategyCloudPath);
            importCamOrderRes.setStrategyMachineId(strategyMachineId);
        } else {
            this.updateStrategyMachineId(req.getExportCamOrderRes(), camId);
        }

        return importCamOrderRes;


    }

    @Override
    public void updateImportOrder(ImportCamOrderRes req) {
        OrderCam updateCam = new OrderCam();
        updateCam.setId(req.getCamId());
        updateCam.setImage(req.getImportCamSnapCloudPath());
        updateCam.setCamOrderFile(req.getImportCamOrderCloudPath());
        // Files and snapshot are in place, so the status moves to 2.
        updateCam.setCamStatus(2);
        this.updateById(updateCam);

        // Only imports that chose to use a strategy carry both values. Other imports stop after
        // the cam update.
        if (req.getStrategyMachineId() == null || req.getImportCamStrategyCloudPath() == null) {
            return;
        }
        StrategyConfig strategyConfig = strategyConfigRepository.getByMachineId(req.getStrategyMachineId());
        strategyPavilionFileRepository.updateStrategyFileByStrategyId(strategyConfig.getId(), req.getImportCamStrategyCloudPath());
    }

    @Override
    public void changeStrategyMachineId(Integer oldStrategyMachineId, Integer newStrategyMachineId) {
        // Cams are moved to the new machine by jig name. Cams whose old jig has no same-named jig
        // on the new machine stay on the old machine.
        List<OrderCam> list = lambdaQuery().eq(OrderCam::getStrategyMachineId, oldStrategyMachineId).eq(OrderCam::getIsDelete, false).list();
        if (list.isEmpty()) {
            return;
        }
        List<StrategyJig> oldJigs = strategyJigRepository.getByMachineId(oldStrategyMachineId);
        Map<Integer, String> oldJigIdMap = oldJigs.stream().collect(Collectors.toMap(StrategyJig::getId, StrategyJig::getName));


        List<StrategyJig> newJigs = strategyJigRepository.getByMachineId(newStrategyMachineId);
        // toMap throws if the new machine has two jigs with the same name. groupingBy below throws
        // if a matched cam has a null jigId.
        Map<String, Integer> newJigNameMap = newJigs.stream().collect(Collectors.toMap(StrategyJig::getName, StrategyJig::getId));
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
     * Points the imported cam and its blank at the exported strategy machine, but only when the
     * export holds strategy data and that machine is not deleted.
     */
    private void updateStrategyMachineId(ExportCamOrderRes exportCamOrderRes, String camId) {
        if (exportCamOrderRes == null) {
            return;
        }
        String serverId = serverDynamicConfigService.getServerId();
        // A strategy machine id is applied only when the export came from this same server.
        if (!exportCamOrderRes.getServerId().equals(serverId)) {
            return;
        }
        if (ObjectUtils.isEmpty(exportCamOrderRes.getCamStrategyDownloadFilesDto())) {
            return;
        }
        Integer strategyMachineId = exportCamOrderRes.getCamStrategyDownloadFilesDto().getStrategyMachineId();

        StrategyMachineConfig strategyMachineConfig = this.strategyMachineConfigRepository.getById(strategyMachineId);
        // A deleted config leaves the cam on the strategy assigned by getCamId.
        if (strategyMachineConfig.getIsDelete()) {
            return;
        }
        OrderCam updateCam = new OrderCam();
        updateCam.setId(camId);
        updateCam.setStrategyMachineId(strategyMachineId);
        this.updateById(updateCam);
        // The blank is updated as well so it keeps the same strategy id as the cam.
        this.blankRepository.updateStrategyIdByCamId(camId, strategyMachineId);
    }
}
