package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.anwen.mongo.conditions.query.LambdaQueryChainWrapper;
import com.anwen.mongo.conditions.update.LambdaUpdateChainWrapper;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;
import com.prinono.cnc.networkhandler.operation.OnlineInfoCommandService;
import com.prinono.dentalstation.entity.dto.CamCallBackDto;
import com.prinono.dentalstation.entity.dto.CamUploadFileDto;
import com.prinono.dentalstation.entity.dto.ForkCamDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.upload.CamAutoErrorModelDto;
import com.prinono.dentalstation.entity.dto.upload.CamBaseFileDto;
import com.prinono.dentalstation.entity.dto.upload.CamModelDto;
import com.prinono.dentalstation.entity.entity.mongo.AutoCamConfig;
import com.prinono.dentalstation.entity.entity.mongo.CamAutoErrorCollet;
import com.prinono.dentalstation.entity.entity.mongo.CamAutoErrorModel;
import com.prinono.dentalstation.entity.entity.mongo.CamAutoErrorNc;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.entity.entity.mongo.EquipmentSilo;
import com.prinono.dentalstation.entity.entity.mongo.OrderAutoCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.enums.OrderAutoCamStatusEnum;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.entity.request.CamUploadTaskReq;
import com.prinono.dentalstation.entity.response.CamEquipmentSilo;
import com.prinono.dentalstation.entity.response.ModelCamRecordItemResp;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.repository.BlankRepository;
import com.prinono.dentalstation.service.AutoCamBatchService;
import com.prinono.dentalstation.service.AutoCamConfigService;
import com.prinono.dentalstation.service.CamQueueService;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.CloudService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.EquipmentSiloService;
import com.prinono.dentalstation.service.LocalFileService;
import com.prinono.dentalstation.service.MessageWebSocketService;
import com.prinono.dentalstation.service.OrderAutoCamService;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.UploadTaskService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Slf4j
@Service
public class OrderCamServiceImpl extends ServiceImpl<OrderCam> implements OrderCamService {



    @Autowired
    private OrderCamJigService orderCamJigService;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private LocalFileService localFileService;

    @Autowired
    private OrderCamNcFileService orderCamNcFileService;


    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private EquipmentService equipmentService;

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
    private CloudPathService cloudPathService;

    @Autowired
    private UploadTaskService uploadTaskService;


    @Autowired
    private OrderAutoCamService orderAutoCamService;

    @Autowired
    private CloudService cloudService;

    @Autowired
    private AutoCamConfigService  autoCamConfigService;

    @Autowired
    private AutoCamBatchService  autoCamBatchService;

    @Autowired
    private BlankRepository blankRepository;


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
    @Override
    public String getMaxId() {
        Query query = new Query();

        List<OrderCam> orderCams = mongoTemplate.find(query, OrderCam.class);

        // The id is the number of OrderCam documents plus one, so 41 stored documents give "42".
        // Every document is loaded just to count them.
        return String.valueOf(orderCams.size() + 1);
    }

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

    @Override
    public List<CamEquipmentSilo> getSiloCamByEquipmentId(String equipmentId) {
        List<EquipmentSilo> equipmentSilos = equipmentSiloService.getByEquipmentId(equipmentId);
        // Silos without a cam are left out, and a cam shared by several silos is fetched once.
        Set<String> camIds = equipmentSilos.stream()
                .map(EquipmentSilo::getCamId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        Map<String, OrderCam> orderCamMap = getOrderCamMap(camIds);
        Map<String, List<OrderCamJig>> jigMap = getJigMap(camIds);
        List<CamEquipmentSilo> list = new ArrayList<>();
        // Every silo yields an entry, and empty silos carry only their silo code.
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
                // This is null when the cam has no jigs, because the grouped map holds no key for
                // it.
                camEquipmentSilo.setJigList(jigMap.get(equipmentSilo.getCamId()));
            }
            list.add(camEquipmentSilo);
        }
        return list;
    }

    private Map<String, OrderCam> getOrderCamMap(Set<String> camIds) {
        // An empty id set returns an empty map without querying.
        if (camIds.isEmpty()) {
            return new HashMap<>();
        }
        List<OrderCam> orderCams = getByIds(camIds);
        return orderCams.stream().collect(Collectors.toMap(OrderCam::getId, t -> t));
    }

    private Map<String, List<OrderCamJig>> getJigMap(Collection<String> camIds) {
        // An empty id set returns an empty map without querying.
        if (CollectionUtils.isEmpty(camIds)) {
            return new HashMap<>();
        }
        List<OrderCamJig> jigList = orderCamJigService.getByCamIds(camIds);
        return jigList.stream().collect(Collectors.groupingBy(OrderCamJig::getCamId));
    }


    @Override
    public void updateMaterial(UserMaterial userMaterial) {
        // Every cam linked to this user material gets its current material name, user material
        // name, brand and category.
        lambdaUpdate().set(OrderCam::getMaterialName, userMaterial.getMaterialName())
                .set(OrderCam::getUserMaterialName, userMaterial.getUserMaterialName())
                .set(OrderCam::getBrand, userMaterial.getBrand())
                .set(OrderCam::getCategory, userMaterial.getCategory())
                .eq(OrderCam::getUserMaterialId, userMaterial.getId())
                .update();
    }

    @Override
    public void correctMaterial() {
        List<UserMaterial> userMaterials = userMaterialService.list();

        // With no user materials there is nothing to match against, so neither cams nor jigs are
        // touched.
        if (ObjectUtils.isEmpty(userMaterials)) {
            return;
        }

        // User materials are grouped by material name, which is how cams and jigs without a user
        // material are matched.
        Map<String, List<UserMaterial>> userMaterialMap = userMaterials
                .stream()
                .collect(Collectors.groupingBy(UserMaterial::getMaterialName));

        // Cams are corrected first, then jigs, using the same grouping.
        correctCamExtracted(userMaterialMap);

        orderCamJigService.correctMaterial( userMaterialMap);


    }

    private void correctCamExtracted(Map<String, List<UserMaterial>> userMaterialMap) {
        // Only cams with neither a user material id nor a user material name are linked here.
        List<OrderCam> list = lambdaQuery().eq(OrderCam::getUserMaterialId, null).eq(OrderCam::getUserMaterialName, null).list();

        if (ObjectUtils.isEmpty(list)) {
            return;
        }

        for (OrderCam orderCam : list) {
            // Cams whose material name matches no user material stay unlinked. With several
            // matches, the first one listed is used.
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

    @Override
    public void forkCam(ForkCamDto forkCam, Boolean isUseSpecified) {
        Equipment equipment = equipmentService.getById(forkCam.getEquipmentId());

        long time = DateUtil.nowByStamp();

        OrderCam orderCam = this.getById(forkCam.getCamId());

        OrderCam newOrderCam = BeanCopierUtil.copy(orderCam, OrderCam.class);

        newOrderCam.setEquipmentId(forkCam.getEquipmentId());

        newOrderCam.setSilo(forkCam.getSilo());

        // A missing or zero silo falls back to silo 1 and is logged.
        if (forkCam.getSilo() == null || forkCam.getSilo() == 0) {
            newOrderCam.setSilo(1);
            log.warn("检测到复制cam订单料仓传了0, req: {}", forkCam);
        }

        // The batch keeps everything before its first "@" and gets a fresh 14-digit yyyyMMddHHmmss
        // stamp as suffix, so "B7@X" becomes "B7@" plus the current stamp. A batch without "@" is
        // kept whole as the prefix. The stamp comes from a second clock read, so it can differ
        // from the gmt times set below.
        String[] split = orderCam.getBatch().split("@");
        String name = split[0] + "@" + DateUtil.stampToDate(DateUtil.nowByStamp(), "yyyyMMddHHmmss");

        newOrderCam.setBatch(name);

        newOrderCam.setCamName(name);

        newOrderCam.setEquipmentName(equipment.getName());

        newOrderCam.setGmtCreate(time);
        newOrderCam.setGmtModified(time);
        newOrderCam.setNcShow(Boolean.TRUE);
        newOrderCam.setIsCadCam(Boolean.FALSE);

        // Clearing the copied id makes save insert a new document instead of overwriting the
        // source cam. The NC file and queue calls below use the id that save assigns.
        newOrderCam.setId(null);

        // The order matters here. NC files are linked to the saved id, then the cam is queued, and
        // only then are the machine and the "cnc" websocket topic told the queue changed.
        this.save(newOrderCam);
        //加工文件
        orderCamNcFileService.addCamNcFileReProcess(forkCam.getEquipmentId(), newOrderCam.getId(), forkCam.getCamId(), forkCam.getNcFileIds(), isUseSpecified);
        //加入生产队列
        camQueueService.addCamQueue(newOrderCam);


        //先发生产通知
        onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));
        messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, equipment.getId());
    }


    @Override
    public List<LocalFileDto> handleTask(CamUploadTaskReq req) {

        AutoCamConfig autoCamConfig = autoCamConfigService.getAutoCamConfig();



        List<LocalFileDto> localFileDtos = new ArrayList<>();
        TaskTypeEnum taskType = TaskTypeEnum.getByCode(req.getTaskType());
        List<CamUploadFileDto> uploadFiles = req.getUploadFiles();
        OrderCam orderCam = this.getById(req.getCamOrderId());
        // For each upload entry, folders are handled before files. The auto-cam step runs once,
        // after all entries.
        for (int i = 0; i < uploadFiles.size(); i++) {

            camFolder(req, localFileDtos, taskType, uploadFiles, orderCam, autoCamConfig, i);
            camFile(req, autoCamConfig, localFileDtos, taskType, uploadFiles, orderCam, i);
        }




        this.autoCam(req, orderCam, autoCamConfig);

        return localFileDtos;

    }

    private void autoCam(CamUploadTaskReq req, OrderCam orderCam, AutoCamConfig autoCamConfig) {

        OrderAutoCam orderAutoCam = orderAutoCamService.getById(req.getOrderAutoCamId());

        // Only real auto-cam orders run this part and virtual ones skip it. Fine tuning below is
        // checked separately.
        if (orderCam.getIsAutoCam() && !orderCam.getIsAutoCamVirtually()) {

            if (!ObjectUtils.isEmpty(req.getDeleteModelList())) {


                // The deleted models are recorded on the auto-cam before they are removed from the
                // cloud.
                OrderAutoCam updateOrderAutoCam = new OrderAutoCam();
                updateOrderAutoCam.setId(req.getOrderAutoCamId());
                updateOrderAutoCam.setDeleteFailModelList(req.getDeleteModelList());
                orderAutoCamService.updateById(updateOrderAutoCam);

                //从云端删除模型
                cloudService.deleteCamModel(req.getDeleteModelList(), req.getCamOrderId());
            }

            //如果是贴胚体需要删除对应cam订单
            if (orderCam.getIsObsolete() && orderCam.getType() != EmbryopieceEnum.ROUND_CAKES.getCode()) {
                // For an obsolete cam that is not a round cake, its blank is reset first and the
                // cam is then flagged as deleted rather than removed.
                blankRepository.reSetByCamId(orderCam.getId());
                lambdaUpdate().set(OrderCam::getIsDelete, Boolean.TRUE).eq(OrderCam::getId, orderCam.getId()).update();
            }

            // All models of this auto-cam are released from the auto-cam flag, whatever the upload
            // result.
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
                // This removes ids only from the fetched list. The batch gets the deleted ids and
                // the auto-cam gets the reduced list, and both are written only when something was
                // deleted.
                req.getDeleteModelList().forEach(newModelIds::remove);

                autoCamBatchService.updateModelIds(orderAutoCam.getAutoCamBatchId(),req.getDeleteModelList());

                orderAutoCamService.updateModelIds(req.getOrderAutoCamId(), newModelIds);
            }
            // One filter on orderAutoCamId is reused for all three error collections. Earlier
            // collet, model and NC error records of this auto-cam are cleared before judgeFail may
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
                // An error report records the failure again. Without one, an auto-cam left in
                // CAM_FAIL by an earlier run goes back to TO_BE_CONFIRMED, and any other status is
                // kept.
                judgeFail(req, autoCamConfig);
            }else if(orderAutoCam.getStatus() == OrderAutoCamStatusEnum.CAM_FAIL.code){
                //取消降级,改回状态
                orderAutoCamService.updateStatus(req.getOrderAutoCamId(), OrderAutoCamStatusEnum.TO_BE_CONFIRMED.code);
            }



            // The batch status is pushed after every fine-tuning upload, whether it failed,
            // recovered or stayed the same.
            autoCamBatchService.pushAutoCamStatus(orderAutoCam.getAutoCamBatchId());
        }

    }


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
                    // One collet id per model, in model order, is sent with the callback.
                    List<Integer> colletIds = modelInfoList.stream().map(CamModelDto::getColletId).collect(Collectors.toList());

                    camCallBackDto.setColletIds(colletIds);
                }


                // The cloud path is built from the cam order id, task type and file name. The
                // callback id returned by saveTask links the upload task to the local file entry.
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
                // An entry with no files at all is treated as a failed run for real auto-cam
                // orders.
                judgeFail(req, autoCamConfig);
            }

        }
    }

    private void updateModelWeight(List<CamModelDto> modelInfoList) {
        for (CamModelDto camModelDto : modelInfoList) {
            // Models reported without a volume keep their stored weight.
            if(ObjectUtils.isEmpty(camModelDto.getVolume())){
                continue;
            }
            orderModelService.updateModelWeight(camModelDto.getModelId(),camModelDto.getVolume());
        }
    }


}
