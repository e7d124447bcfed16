package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.anwen.mongo.conditions.update.LambdaUpdateChainWrapper;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.dto.CamCallBackDto;
import com.prinono.dentalstation.entity.dto.CamUploadFileDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.upload.CamAutoErrorDto;
import com.prinono.dentalstation.entity.dto.upload.CamAutoErrorNcDto;
import com.prinono.dentalstation.entity.dto.upload.CamBaseFileDto;
import com.prinono.dentalstation.entity.dto.upload.CamFolderDto;
import com.prinono.dentalstation.entity.entity.mongo.AutoCamConfig;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderAutoCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamDetail;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.entity.enums.AutoCamConfigEnum;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.enums.OrderAutoCamStatusEnum;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.entity.request.CamOldModelReq;
import com.prinono.dentalstation.entity.request.CamUploadTaskReq;
import com.prinono.dentalstation.entity.response.CamOldModelRes;
import com.prinono.dentalstation.entity.response.HistoryUserMaterialRse;
import com.prinono.dentalstation.repository.BlankRepository;
import com.prinono.dentalstation.repository.StrategyMachineConfigRepository;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.LocalFileService;
import com.prinono.dentalstation.service.OrderAutoCamService;
import com.prinono.dentalstation.service.OrderCamDetailService;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.StrategyService;
import com.prinono.dentalstation.service.UploadTaskService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    private OrderModelService orderModelService;
    @Autowired
    private LocalFileService localFileService;
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private UserMaterialService userMaterialService;
    @Autowired
    private CloudPathService cloudPathService;
    @Autowired
    private UploadTaskService uploadTaskService;
    @Autowired
    private OrderAutoCamService orderAutoCamService;
    @Autowired
    private BlankRepository blankRepository;
    @Autowired
    private StrategyService strategyService;
    @Autowired
    private StrategyMachineConfigRepository strategyMachineConfigRepository;




    private boolean judgeFail(CamUploadTaskReq req, AutoCamConfig autoCamConfig) {
        OrderAutoCam orderAutoCam = orderAutoCamService.getById(req.getOrderAutoCamId());
        if (orderAutoCam.getStatus() == OrderAutoCamStatusEnum.OBSOLETE.code) {
            return true;
        }
        CamAutoErrorDto autoError = req.getErrorInfo();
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

    private Boolean isNcError(List<CamAutoErrorNcDto> ncList) {
        if (ObjectUtils.isEmpty(ncList)) {
            return false;
        }
        List<CamAutoErrorNcDto> collect = ncList.stream().filter(e -> !ObjectUtils.isEmpty(e.getErrorCodeList())).collect(Collectors.toList());
        return !ObjectUtils.isEmpty(collect);
    }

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

    private void camCache(CamUploadTaskReq req, CamFolderDto folder) {
        OrderCam updateCam = new OrderCam();
        updateCam.setId(req.getCamOrderId());
        updateCam.setLocalPath(folder.getLocalCachePath());
        updateCam.setCacheUuid(folder.getCamCacheUuid());
        updateCam.setUsableBlanks(req.getUsableBlanks());
        updateById(updateCam);
    }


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

    @Override
    public void updateEquipmentName(String equipmentId, String equipmentName) {
        lambdaUpdate().set(OrderCam::getEquipmentName, equipmentName).eq(OrderCam::getEquipmentId, equipmentId).update();
    }

    @Override
    public void updateFinishCamStatus(String id) {
        lambdaUpdate().set(OrderCam::getCamStatus, 2).eq(OrderCam::getId, id).update();
    }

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

    @Override
    public HistoryUserMaterialRse getHistoryUserMaterial() {
        HistoryUserMaterialRse historyUserMaterialRse = new HistoryUserMaterialRse();
        camFilter(historyUserMaterialRse);
        blankStrategyMachines(historyUserMaterialRse);
        return historyUserMaterialRse;
    }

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
}
