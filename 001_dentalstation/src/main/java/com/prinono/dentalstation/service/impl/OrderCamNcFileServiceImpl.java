/*
 * Stores and maintains the NC machining-file records that link a CAM job to CNC equipment, and
 * drives their lifecycle: creation, assignment to a machine, status changes, suspension and
 * copying into a new job. Files are created in three ways: from a CAM calculation callback, which
 * also moves the job, its models and details to status 2 and may send the file on at once; from a
 * local upload, which builds a new CAM job, its jigs and a queue entry; or from a CAD model DTO.
 * Most queries leave out files whose autoMillingConfirm is false, so such files stay out of
 * machine queues until confirmed. After a queue change, the websocket topic "cnc" and the online
 * command service are both notified.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.conditions.query.LambdaQueryChainWrapper;
import com.anwen.mongo.conditions.update.LambdaUpdateChainWrapper;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;
import com.prinono.cnc.networkhandler.operation.OnlineInfoCommandService;
import com.prinono.dentalstation.entity.dto.CamCallBackDto;
import com.prinono.dentalstation.entity.dto.DentureCadModelDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.entity.mongo.AutoCamConfig;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.entity.entity.mongo.OnlineSysEquipment;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamDetail;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamPrintFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.UploadTask;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.entity.enums.AutoCamConfigEnum;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.enums.NCStatusEnum;
import com.prinono.dentalstation.entity.request.CamPrintDownloadReq;
import com.prinono.dentalstation.entity.request.CncSuspendReq;
import com.prinono.dentalstation.entity.request.NcDownloadReq;
import com.prinono.dentalstation.entity.request.NcUploadReq;
import com.prinono.dentalstation.entity.request.SendNcReq;
import com.prinono.dentalstation.entity.response.CncSuspendResp;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.repository.EquipmentRepository;
import com.prinono.dentalstation.repository.OnlineSysEquipmentRepository;
import com.prinono.dentalstation.repository.OrderCamPrintFileRepository;
import com.prinono.dentalstation.repository.OrderExtRepository;
import com.prinono.dentalstation.service.AutoCamConfigService;
import com.prinono.dentalstation.service.CamQueueService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.LocalFileService;
import com.prinono.dentalstation.service.MessageWebSocketService;
import com.prinono.dentalstation.service.OrderAutoCamService;
import com.prinono.dentalstation.service.OrderCamDetailService;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.StrategyService;
import com.prinono.dentalstation.service.UploadTaskService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.StrUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Service
@Slf4j
public class OrderCamNcFileServiceImpl extends ServiceImpl<OrderCamNcFile> implements OrderCamNcFileService {

    /**
     * Used to build downloadable file descriptors for NC files and CAM print files from a
     * workspace and path.
     */
    @Autowired
    private LocalFileService localFileService;
    @Autowired
    private OrderCamDetailService orderCamDetailService;
    @Autowired
    private OrderModelService orderModelService;
    @Autowired
    private OrderOperationService orderOperationService;
    @Autowired
    private OrderService orderService;
    @Autowired
    private CamQueueService camQueueService;
    @Autowired
    private OrderCamService orderCamService;
    @Autowired
    private OrderCamJigService orderCamJigService;
    @Autowired
    private MessageWebSocketService messageWebSocketService;
    @Autowired
    private OnlineInfoCommandService onlineInfoCommandService;
    @Autowired
    private EquipmentService equipmentService;
    @Autowired
    private StrategyService strategyService;
    /**
     * Used directly where a query needs a field projection or a distinct list, which the lambda
     * wrapper calls here do not ask for.
     */
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private UploadTaskService uploadTaskService;
    @Autowired
    private AutoCamConfigService autoCamConfigService;
    @Autowired
    private OrderAutoCamService orderAutoCamService;

    @Autowired
    private OrderExtRepository orderExtRepository;

    @Autowired
    private EquipmentRepository equipmentRepository;

    @Autowired
    private OnlineSysEquipmentRepository onlineSysEquipmentRepository;

    /**
     * Print files live in their own collection and are read through this repository, not through
     * this service's own table.
     */
    @Autowired
    private OrderCamPrintFileRepository orderCamPrintFileRepository;


    /**
     * 获取下载文件
     */
    @Override
    public List<LocalFileDto> ncDownloadFile(NcDownloadReq ncDownloadReq) {
        // An empty or missing id list returns an empty list at once, so the database is not
        // queried and the local file service is not called.
        if (ObjectUtils.isEmpty(ncDownloadReq.getIds())) {
            return new ArrayList<>();
        }
        List<OrderCamNcFile> orderCamNcFiles = getByIds(ncDownloadReq.getIds());
        return localFileService.ncDownloadFile(orderCamNcFiles, ncDownloadReq.getWorkspace(), ncDownloadReq.getPath());
    }

    @Override
    public List<LocalFileDto> camPrintDownloadFile(CamPrintDownloadReq camPrintDownloadReq) {
        // Same early return as the NC download: no ids means an empty list and no repository
        // lookup.
        if (ObjectUtils.isEmpty(camPrintDownloadReq.getIds())) {
            return new ArrayList<>();
        }
        List<OrderCamPrintFile> orderCamPrintFiles = orderCamPrintFileRepository.getByIds(camPrintDownloadReq.getIds());
        return localFileService.camPrintDownloadFile(orderCamPrintFiles, camPrintDownloadReq.getWorkspace(), camPrintDownloadReq.getPath());
    }


    @Override
    public void saveNc(OrderCam orderCam, UploadTask uploadTask, CamCallBackDto camCallBackDto, Long fileSize) {
        // Passes null images, so the full overload falls back to the print image of the first
        // matching CAM detail.
        saveNc(orderCam, uploadTask,camCallBackDto,fileSize,null);
    }

    /**
     * 打印效果图
     */
    @Override
    public void updatePrintImage(String camId, List<String> modelId, String printImage) {
        // Only the newest file, by creation time, that belongs to the CAM job and has at least one
        // of the given model ids in its model-id array is considered; Mongo's in-match on an array
        // field succeeds when any element matches.
        List<OrderCamNcFile> orderCamNcFiles = lambdaQuery().eq(OrderCamNcFile::getCamId, camId).in(OrderCamNcFile::getModelIdList, new ArrayList<>(modelId)).orderByDesc(OrderCamNcFile::getGmtCreate).list();
        if (ObjectUtils.isEmpty(orderCamNcFiles)) {
            return;
        }
        // A print image is written only once: if the newest file already has one, later calls
        // leave it as it is.
        if (orderCamNcFiles.getFirst().getPrintImage() != null) {
            return;
        }
        // The update object carries only the id and the print image, so the call targets that one
        // document and that one value.
        OrderCamNcFile orderCamNcFileUpdate = new OrderCamNcFile();
        orderCamNcFileUpdate.setId(orderCamNcFiles.getFirst().getId());
        orderCamNcFileUpdate.setPrintImage(printImage);
        updateById(orderCamNcFileUpdate);
    }

    @Override
    public void saveNc(OrderCam orderCam, UploadTask uploadTask, CamCallBackDto camCallBackDto, Long fileSize, List<String> images) {
        // The global auto-CAM setting is read before the file is built because it decides whether
        // the new file has to wait for a manual milling confirmation.
        AutoCamConfig autoCamConfig = autoCamConfigService.getAutoCamConfig();
        // Details are filtered by the upload task's order id, which is used as the CAM id here,
        // and by the callback's model ids, with deleted rows left out; the first match gives the
        // fallback print image.
        List<OrderCamDetail> orderCamDetails = orderCamDetailService.lambdaQuery().eq(OrderCamDetail::getCamId, uploadTask.getOrderId()).eq(OrderCamDetail::getIsDelete, false).in(OrderCamDetail::getModelId, new ArrayList<>(camCallBackDto.getModelId())).list();
        // 保存NC文件
        OrderCamNcFile orderCamNcFile = new OrderCamNcFile();
        orderCamNcFile.setCamId(uploadTask.getOrderId());
        orderCamNcFile.setToolConfig(camCallBackDto.getToolConfig());
        orderCamNcFile.setIsSupportContinuousMachining(camCallBackDto.getIsSupportContinuousMachining());
        orderCamNcFile.setName(camCallBackDto.getFileName());
        orderCamNcFile.setUrl(uploadTask.getCloudPath());
        orderCamNcFile.setLocalPath(camCallBackDto.getFilePath());
        orderCamNcFile.setFileSize(fileSize);
        // Model ids are stored twice: as one comma-joined string and as a list, and the list is
        // what the array queries in this class match against.
        orderCamNcFile.setModelIds(String.join(",", camCallBackDto.getModelId()));
        orderCamNcFile.setModelIdList(camCallBackDto.getModelId());
        orderCamNcFile.setNcStatus(NCStatusEnum.NOT_STARTED.code);
        orderCamNcFile.setDummy(orderCam.getDummy());
        orderCamNcFile.setNcDownloadStatus(0);
        orderCamNcFile.setEquipmentId(orderCam.getEquipmentId());
        // A new callback file starts unassigned (isNotSpecified true) and not started, so it sits
        // in the pool found by getNotSpecifiedNcIds until it is bound to a machine.
        orderCamNcFile.setIsNotSpecified(true);
        orderCamNcFile.setBatchId(camCallBackDto.getBatchId());
        orderCamNcFile.setGlobalBatchId(camCallBackDto.getGlobalBatchId());
        orderCamNcFile.setHasProcessed(false);
        //自动切削确认
        orderCamNcFile.setAutoMillingConfirm(true);
        // Confirmation is needed only when the job is an auto-CAM job, or the callback names an
        // auto-CAM id, and the global setting equals AUTO_MILLING_CONFIRM. For example, with an
        // auto job and that setting, the flag becomes false, and the file is then left out of
        // every queue query that filters autoMillingConfirm not equal to false.
        if ((orderCam.getIsAutoCam() || !ObjectUtils.isEmpty(camCallBackDto.getOrderAutoCamId())) && autoCamConfig.getAutoMilling() == AutoCamConfigEnum.AUTO_MILLING_CONFIRM.getStatus()) {
            orderCamNcFile.setAutoMillingConfirm(false);
        }
        // An explicit milling confirmation on the job overrides the global setting and marks the
        // file as confirmed.
        if (orderCam.getMillingConfirm() != null && orderCam.getMillingConfirm()) {
            orderCamNcFile.setAutoMillingConfirm(true);
        }
        // Fine-tuning jobs also count as confirmed, whatever the auto-CAM setting says.
        if (orderCam.getFineTuning() != null && orderCam.getFineTuning()) {
            orderCamNcFile.setAutoMillingConfirm(true);
        }

        orderCamNcFile.setIsUseSpecified(false);
        // When the callback sends images, they go into the image list; otherwise the single print
        // image is copied from the first matching detail, if one exists and its image is not
        // empty.
        if (CollectionUtils.isEmpty(images)) {

            if (!ObjectUtils.isEmpty(orderCamDetails) && !ObjectUtils.isEmpty(orderCamDetails.getFirst().getPrintImage())) {
                orderCamNcFile.setPrintImage(orderCamDetails.getFirst().getPrintImage());
            }
        } else {
            orderCamNcFile.setPrintImageList(images);
        }

        orderCamNcFile.setGmtCreate(DateUtil.nowByStamp());
        // Collet ids from the callback are turned into this job's jig ids; the jig list is set
        // only when at least one id is found.
        List<String> jigIds = orderCamJigService.getIdByColletIds(orderCam.getId(), camCallBackDto.getColletIds());
        if (!ObjectUtils.isEmpty(jigIds)) {
            orderCamNcFile.setJigIds(jigIds);
        }
        // Saving fills in the generated id, which the auto-CAM update, the process record and the
        // sendNc request below all use, so these steps must come after it.
        save(orderCamNcFile);

        if (orderCam.getIsAutoCam() || !ObjectUtils.isEmpty(camCallBackDto.getOrderAutoCamId())) {
            // The auto-CAM record receives the new file id and its confirmation flag, so that it
            // can follow whether milling still waits for confirmation.
            orderAutoCamService.updateNc(camCallBackDto.getOrderAutoCamId(), orderCamNcFile.getId(), orderCamNcFile.getAutoMillingConfirm());
        }

        // 更新计算方案状态
        OrderCam updateCam = new OrderCam();
        updateCam.setId(orderCam.getId());
        // Status 2 is written to the CAM job, its models and its details alike once the NC file
        // exists; the all-details check further down depends on the detail update having run
        // first.
        updateCam.setCamStatus(2);
        orderCamService.updateById(updateCam);

        //微调直接下发
        if (orderCam.getFineTuning() != null && orderCam.getFineTuning()) {
            // For fine-tuning the auto-CAM record is updated again with confirmation forced to
            // true.
            orderAutoCamService.updateNc(camCallBackDto.getOrderAutoCamId(), orderCamNcFile.getId(), true);
        }

        // 更新模型计算状态，并标记为非手动补全
        orderModelService.lambdaUpdate().set(OrderModel::getCamStatus, 2).set(OrderModel::getManualCompletionModel, false).set(OrderModel::getNcGmtModified, DateUtil.nowByStamp()).in(OrderModel::getId, new ArrayList<>(camCallBackDto.getModelId())).update();

        // 更新计算明细状态
        orderCamDetailService.lambdaUpdate().set(OrderCamDetail::getCamStatus, 2).eq(OrderCamDetail::getCamId, uploadTask.getOrderId()).in(OrderCamDetail::getModelId, new ArrayList<>(camCallBackDto.getModelId())).update();
        // 添加计算流程
        camOperation(camCallBackDto.getModelId(), camCallBackDto.getFileName(), orderCamNcFile.getId(), orderCam);
        // 更新订单工艺
        List<String> updatedOrderIds = orderService.updateOrderTech(camCallBackDto.getModelId());
        // 批量清除退回标志
        orderExtRepository.batchClearGoBack(updatedOrderIds);

        // Only jobs with jigs are checked. If every detail of the job now has status 2 (the
        // status-2 group is as large as the whole list), the exhausted/blank state is reset to
        // false.
        List<OrderCamJig> jigs = orderCamJigService.getByCamId(orderCam.getId());
        if (!CollectionUtils.isEmpty(jigs)) {
            List<OrderCamDetail> orderCamDetailList = orderCamDetailService.getByCamId(orderCam.getId());
            Map<Integer, List<OrderCamDetail>> statusMap = orderCamDetailList.stream().collect(Collectors.groupingBy(OrderCamDetail::getCamStatus));
            if (!ObjectUtils.isEmpty(statusMap.get(2)) && statusMap.get(2).size() == orderCamDetailList.size()) {
                orderCamService.updateIsExhaustedAndBlank(orderCam.getId(), false);
            }
        }
        // If an equipment record is bound to the job's strategy machine config, the new file is
        // sent to that machine at once; otherwise it stays in the unassigned pool.
        Equipment equipment = equipmentRepository.getByStrategyMachineConfigId(orderCam.getStrategyMachineId());
        if (equipment != null) {
            SendNcReq sendNcReq = new SendNcReq();
            sendNcReq.setCamId(orderCam.getId());
            sendNcReq.setEquipmentId(equipment.getId());
            sendNcReq.setEquipmentName(equipment.getName());
            sendNcReq.setNcIds(List.of(orderCamNcFile.getId()));
            orderCamService.sendNc(sendNcReq);
        }
    }

    @Override
    public List<OrderCamNcFile> getByCamId(String camId) {
        return lambdaQuery().eq(OrderCamNcFile::getCamId, camId).list();
    }

    @Override
    public List<OrderCamNcFile> getNeedCncFile(String equipmentId, List<String> camIds) {
        // Lists the files for one machine's queue: bound to that equipment (isNotSpecified false),
        // in one of the given jobs, not suspended, and not waiting for milling confirmation.
        return lambdaQuery().eq(OrderCamNcFile::getEquipmentId, equipmentId).in(OrderCamNcFile::getCamId, new ArrayList<>(camIds)).eq(OrderCamNcFile::getIsNotSpecified, false).ne(OrderCamNcFile::getNcStatus, NCStatusEnum.SUSPENDED.code).ne(OrderCamNcFile::getAutoMillingConfirm,false).list();
    }

    @Override
    public List<OrderCamNcFile> getNeedCncFile(Collection<String> camIds) {
        // Same filters as the overload above, without the equipment condition, so bound files
        // across all machines are returned for the given jobs.
        return lambdaQuery().in(OrderCamNcFile::getCamId, new ArrayList<>(camIds)).eq(OrderCamNcFile::getIsNotSpecified, false).ne(OrderCamNcFile::getNcStatus, NCStatusEnum.SUSPENDED.code).ne(OrderCamNcFile::getAutoMillingConfirm,false).list();
    }


    @Override
    public void ncFilesUpload(List<NcUploadReq> reqs) {
        /**
         * 1. 生成其他内容
         * 2. 添加到队列中去
         * 3. 触发队列变化 给cnc
         */
        Set<String> equipmentIds = reqs.stream().map(NcUploadReq::getEquipmentId).collect(Collectors.toSet());
        Map<String, Equipment> idEquipmentMap = equipmentService.getIdMap(equipmentIds);
        // All silo positions are checked before anything is saved, so one bad request rejects the
        // whole batch before any record is written.
        checkSilo(reqs, idEquipmentMap);
        for (NcUploadReq req : reqs) {
            // A specification containing "_" marks a multi-collet jig upload, for example two
            // blank specifications joined by "_"; the same flag steers how the job, the jigs and
            // the file's jig list are built.
            boolean hasJig = StringUtils.hasText(req.getSpecification()) && req.getSpecification().contains("_");
            OrderCam orderCam = saveCam(req, hasJig);
            String ncFileId = saveNc(req, orderCam);
            // Jigs have to be saved before updateNcJigInfo runs, because that method reads the
            // job's jig ids back from storage to attach them to the file.
            saveCamJig(req, orderCam, hasJig);
            updateNcJigInfo(ncFileId, orderCam, hasJig);
            camQueueService.addCamQueue(orderCam);
        }
        // 推送cnc queue change
        for (String equipmentId : equipmentIds) {
            Equipment equipment = idEquipmentMap.get(equipmentId);
            messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, equipmentId);
            onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));
        }
    }

    /**
     * For jig uploads, every jig of the job is attached to the file; nothing is written when the
     * job has no jigs.
     */
    private void updateNcJigInfo(String ncFileId, OrderCam orderCam, boolean hasJig) {
        if (hasJig) {
            List<OrderCamJig> jigs = orderCamJigService.getByCamId(orderCam.getId());
            List<String> jigIds = jigs.stream().map(OrderCamJig::getId).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(jigIds)) {
                lambdaUpdate().set(OrderCamNcFile::getJigIds, jigIds).eq(OrderCamNcFile::getId, ncFileId).update();
            }
        }
    }

    private void checkSilo(List<NcUploadReq> reqs, Map<String, Equipment> idEquipmentMap) {
        for (NcUploadReq req : reqs) {
            // 没有传料仓位置则不检查
            if (req.getSilo() == null) {
                continue;
            }
            // 传了料仓位置为1不检查
            if (req.getSilo() == 1) {
                continue;
            }
            Equipment equipment = idEquipmentMap.get(req.getEquipmentId());
            OnlineSysEquipment sysEquipment = onlineSysEquipmentRepository.getById(equipment.getSysId());
            if (req.getSilo() > sysEquipment.getSiloCount()) {
                throw GlobalException.except(StateCode.NC_NOT_MATCH_EQUIPMENT.code, StateCode.NC_NOT_MATCH_EQUIPMENT.message + ":" + req.getFileName());
            }
        }
    }

    @Override
    public void updateNcStatus(String id, Integer ncStatus) {
        // The completion time is stamped only when the new status is COMPLETED, because the
        // boolean first argument makes that set conditional; other statuses leave the stored
        // completion time unchanged.
        lambdaUpdate()
                .set(OrderCamNcFile::getNcStatus, ncStatus)
                .set(ncStatus == NCStatusEnum.COMPLETED.code, OrderCamNcFile::getCompleteTime, DateUtil.nowByStamp())
                .eq(OrderCamNcFile::getId, id)
                .update();
    }

    @Override
    public void updateHasProcessed(String id, Boolean hasProcessed) {
        // Records whether the machine has already processed the file; cncSuspend refuses to change
        // a file whose flag is true.
        lambdaUpdate()
                .set(OrderCamNcFile::getHasProcessed, hasProcessed)
                .eq(OrderCamNcFile::getId, id)
                .update();
    }


    @Override
    public void updateNcStatusByCamId(String camId, int status) {
        // Only files bound to a machine (isNotSpecified false) in the job are changed; unassigned
        // files keep their status.
        lambdaUpdate()
                .set(OrderCamNcFile::getNcStatus, status)
                .set(status == NCStatusEnum.COMPLETED.code, OrderCamNcFile::getCompleteTime, DateUtil.nowByStamp())
                .eq(OrderCamNcFile::getIsNotSpecified, false)
                .eq(OrderCamNcFile::getCamId, camId)
                .update();
    }

    @Override
    public void updateNcDownloadStatus(String id, Integer downloadStatus) {
        // Download status starts at 0 when a file is created from a callback or copied for
        // reprocessing.
        lambdaUpdate()
                .set(OrderCamNcFile::getNcDownloadStatus, downloadStatus)
                .eq(OrderCamNcFile::getId, id)
                .update();
    }

    @Override
    public void updateNcNotSpecified(Collection<String> ids, Boolean isNotSpecified, String equipmentId) {
        // Sets the unassigned flag and the equipment id in one update, so binding a file and
        // naming its machine cannot drift apart.
        lambdaUpdate()
                .set(OrderCamNcFile::getIsNotSpecified, isNotSpecified)
                .set(OrderCamNcFile::getEquipmentId, equipmentId)
                .in(OrderCamNcFile::getId, ids)
                .update();
    }

    @Override
    public void updateNcStartTime(String id, Long startTime) {
        lambdaUpdate()
                .set(OrderCamNcFile::getStartTime, startTime)
                .eq(OrderCamNcFile::getId, id)
                .update();
    }

    @Override
    public void batchUpdateNcNotSpecified(List<String> ids, Boolean isNotSpecified) {
        // Unlike updateNcNotSpecified, this changes only the flag and leaves the stored equipment
        // id as it was.
        lambdaUpdate()
                .set(OrderCamNcFile::getIsNotSpecified, isNotSpecified)
                .in(OrderCamNcFile::getId, ids)
                .update();
    }

    @Override
    public Boolean batchUpdateNcStatus(Collection<String> ids, Integer ncStatus) {
        // The same conditional completion stamp as updateNcStatus, applied to many ids at once;
        // the update result is returned to the caller.
        return lambdaUpdate()
                .set(OrderCamNcFile::getNcStatus, ncStatus)
                .set(ncStatus == NCStatusEnum.COMPLETED.code, OrderCamNcFile::getCompleteTime, DateUtil.nowByStamp())
                .in(OrderCamNcFile::getId, new ArrayList<>(ids))
                .update();
    }

    @Override
    public Map<String, List<OrderCamNcFile>> getNcCamIdMap(List<String> camIds) {
        // Groups every file of the given jobs by CAM id; jobs that have no files do not appear as
        // keys.
        return lambdaQuery().in(OrderCamNcFile::getCamId, new ArrayList<>(camIds)).list().stream().collect(Collectors.groupingBy(OrderCamNcFile::getCamId));
    }

    @Override
    public void removeNcFile(List<String> ncFileIds) {
        // Returns the files to the unassigned pool as not started; the equipment id is not
        // cleared, only the unassigned flag is set.
        lambdaUpdate().set(OrderCamNcFile::getNcStatus, NCStatusEnum.NOT_STARTED.code)
                .set(OrderCamNcFile::getIsNotSpecified, true)
                .in(OrderCamNcFile::getId, new ArrayList<>(ncFileIds))
                .update();
    }

    @Override
    public List<OrderCamNcFile> getNotCompleteNc(String camId) {
        // Files still left to machine for a job: bound, not completed and not waiting for
        // confirmation.
        return lambdaQuery().eq(OrderCamNcFile::getCamId, camId).eq(OrderCamNcFile::getIsNotSpecified, false).ne(OrderCamNcFile::getNcStatus, NCStatusEnum.COMPLETED.code).ne(OrderCamNcFile::getAutoMillingConfirm,false).list();
    }

    @Override
    public void batchUpdateNcSpecifiedByCamId(String camId, boolean isNotSpecified) {
        // Changes the flag for every file of the job, whatever its status.
        lambdaUpdate()
                .set(OrderCamNcFile::getIsNotSpecified, isNotSpecified)
                .eq(OrderCamNcFile::getCamId, camId)
                .update();
    }

    @Override
    public List<OrderCamNcFile> getNotSpecifiedNcIds() {
        // Mongo's $ne also matches documents that lack the field, so files without
        // autoMillingConfirm count as confirmed and files without isUseSpecified count as not
        // used.
        Criteria criteria = Criteria
                .where("isNotSpecified").is(true)
                .and("ncStatus").is(NCStatusEnum.NOT_STARTED.code)
                .and("autoMillingConfirm").ne(false)
                .and("isUseSpecified").ne(true);
        Query query = new Query();
        query.addCriteria(criteria);
        // Because of the projection, the returned objects carry only id and camId; every other
        // field is null.
        query.fields().include("id", "camId"); // 只查询必要字段
        return mongoTemplate.find(query, OrderCamNcFile.class);
    }

    @Override
    public List<String> getNotSpecifiedNcCamIds() {
        Criteria criteria = Criteria
                .where("isNotSpecified").is(true)
                .and("ncStatus").is(NCStatusEnum.NOT_STARTED.code)
                .and("autoMillingConfirm").ne(false)
                .and("isUseSpecified").ne(true);
        Query query = new Query();
        query.addCriteria(criteria);
        query.fields().include("camId");
        // Uses the same filter as getNotSpecifiedNcIds but returns each CAM id once, through a
        // distinct query.
        return mongoTemplate.findDistinct(query, "camId", OrderCamNcFile.class, String.class);
    }

    @Override
    public List<OrderCamNcFile> getNotStartedAndNotSpecifiedNcList(Collection<String> camIds) {
        // A CAM-scoped form of the unassigned-pool filter, without the isUseSpecified condition.
        return lambdaQuery()
                .eq(OrderCamNcFile::getIsNotSpecified, true)
                .eq(OrderCamNcFile::getNcStatus, NCStatusEnum.NOT_STARTED.code)
                .ne(OrderCamNcFile::getAutoMillingConfirm,false)
                .in(OrderCamNcFile::getCamId, camIds)
                .list();
    }

    @Override
    public List<OrderCamNcFile> getSpecifiedNcList(Collection<String> camIds) {
        // Bound files of the given jobs in any status, not waiting for confirmation.
        return lambdaQuery()
                .eq(OrderCamNcFile::getIsNotSpecified, false)
                .ne(OrderCamNcFile::getAutoMillingConfirm,false)
                .in(OrderCamNcFile::getCamId, camIds)
                .list();
    }

    @Override
    public List<OrderCamNcFile> getByOrderId(String orderId) {
        // 查询订单有效模型
        List<OrderModel> cadModels = orderModelService.getCadModel(orderId);
        // No valid CAD models means an empty result without querying files.
        if (ObjectUtils.isEmpty(cadModels)) {
            return new ArrayList<>();
        }
        Set<String> modelIds = cadModels.stream().map(OrderModel::getId).collect(Collectors.toSet());
        // 根据模型id获取nc
        return getBytModelIds(modelIds);
    }

    @Override
    public List<OrderCamNcFile> getBytModelIds(Set<String> modelIds) {
        // Matches files whose model-id array holds any of the given ids, so a file shared by
        // several models is returned once.
        return lambdaQuery().in(OrderCamNcFile::getModelIdList, modelIds).list();
    }

    @Override
    public CncSuspendResp cncSuspend(CncSuspendReq req) {
        // Result codes: 300 for an operate type other than 1 (suspend) or 2 (resume), 201 while
        // the file is still uploading, 202 when no file matches and nothing is uploading, 101 when
        // the machine has already processed it, 100 on success, 500 for any exception.
        CncSuspendResp resp = new CncSuspendResp();
        try {
            if (!Integer.valueOf(1).equals(req.getOperateType()) && !Integer.valueOf(2).equals(req.getOperateType())) {
                resp.setResultCode(300);
                resp.setResultMessage("param_error");
                return resp;
            }
            // The file is found by CAM job id together with the machine's batch id.
            OrderCamNcFile orderCamNcFile = lambdaQuery()
                    .eq(OrderCamNcFile::getCamId, req.getCamOrderId())
                    .eq(OrderCamNcFile::getBatchId, req.getBatchId())
                    .one();
            if (orderCamNcFile == null) {
                if (uploadTaskService.isNcUploading(req.getCamOrderId(), req.getBatchId())) {
                    resp.setResultCode(201);
                    resp.setResultMessage("nc_file_uploading");
                    return resp;
                }
                resp.setResultCode(202);
                resp.setResultMessage("nc_not_found_or_nc_too_old");
                return resp;
            }
            OrderCam orderCam = orderCamService.getById(req.getCamOrderId());
            // Dummy jobs have their status changed and return 100 without the processed check and
            // without any notification.
            if (orderCam.getDummy()) {
                ncStatusExtracted(req, orderCamNcFile);
                resp.setResultCode(100);
                return resp;
            }
            if (orderCamNcFile.getHasProcessed() != null && Boolean.TRUE.equals(orderCamNcFile.getHasProcessed())) {
                resp.setResultCode(101);
                resp.setResultMessage("nc_has_been_processed");
                return resp;
            }
            // The status is saved before the queue-change push, so the machine that reloads its
            // queue sees the suspended or resumed file in its new state.
            ncStatusExtracted(req, orderCamNcFile);
            Equipment equipment = equipmentService.getById(orderCamNcFile.getEquipmentId());
            messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, orderCamNcFile.getEquipmentId());
            onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));
            resp.setResultCode(100);
            return resp;
        } catch (Exception e) {
            resp.setResultCode(500);
            resp.setResultMessage("internal_error");
            return resp;
        }
    }

    private void ncStatusExtracted(CncSuspendReq req, OrderCamNcFile orderCamNcFile) {
        // Operate type 1 suspends the file; any other value reaching this point (only 2 gets past
        // the check) sets it back to not started, which puts it back into the queue queries.
        if (req.getOperateType() == 1) {
            orderCamNcFile.setNcStatus(NCStatusEnum.SUSPENDED.code);
        } else {
            orderCamNcFile.setNcStatus(NCStatusEnum.NOT_STARTED.code);
        }
        // Writes back the whole loaded document with the changed status.
        updateById(orderCamNcFile);
    }

    @Override
    public Map<String, OrderCamNcFile> getIdMap(Collection<String> ids) {
        // Keys the loaded files by their own id; ids that are not found are simply absent from the
        // map.
        return getByIds(ids).stream().collect(Collectors.toMap(OrderCamNcFile::getId, nc -> nc));
    }

    @Override
    public OrderCamNcFile getUnProcessNcFile(String camId) {
        // Expects at most one not-started, confirmed file for the job.
        return lambdaQuery()
                .eq(OrderCamNcFile::getCamId, camId)
                .eq(OrderCamNcFile::getNcStatus, NCStatusEnum.NOT_STARTED.code)
                .ne(OrderCamNcFile::getAutoMillingConfirm,false)
                .one();
    }

    /**
     * Builds a CAM job for a local upload; it starts at status 2 and is shown in the NC list, as
     * its file already exists.
     */
    private OrderCam saveCam(NcUploadReq req, boolean hasJig) {
        OrderCam orderCam = new OrderCam();
        orderCam.setNcShow(true);
        orderCam.setGmtCreate(DateUtil.nowByStamp());
        orderCam.setGmtModified(orderCam.getGmtCreate());
        orderCam.setCamStatus(2);
        orderCam.setSilo(req.getSilo());
        // A silo of null or 0 is stored as 1 and logged; the silo check before this skips these
        // values.
        if (req.getSilo() == null || req.getSilo() == 0) {
            orderCam.setSilo(1);
            log.warn("检测到nc本地上传料仓传了0, req: {}", req);
        }
        orderCam.setIsDelete(false);
        orderCam.setIsExhausted(false);
        orderCam.setDummy(false);
        orderCam.setEquipmentId(req.getEquipmentId());
        // The creation time, formatted as yyyyMMddHHmmss, gives the job its name and batch, and
        // for jig jobs its lab numbers too.
        orderCam.setCamName(DateUtil.stampToDate(DateUtil.nowByStamp(),"yyyyMMddHHmmss"));
        orderCam.setBatch(orderCam.getCamName());
        // A single blank takes material, colour and specification from the request and is typed as
        // a round cake; a jig upload is typed as a porcelain cube and keeps per-collet details in
        // the jig records.
        if (!hasJig) {
            orderCam.setMaterialName(req.getMaterialName());
            orderCam.setUserMaterialName(req.getMaterialName());
            orderCam.setColorName(req.getColorName());
            orderCam.setSpecification(req.getSpecification());
            orderCam.setType(EmbryopieceEnum.ROUND_CAKES.getCode());
            // Diameter and height are set only when the specification splits on "-" into exactly
            // two parts.
            if (req.getSpecification() != null) {
                String[] split = req.getSpecification().split("-");
                if (split.length == 2) {
                    setDiamAndHeight(orderCam, split);
                }
            }
        } else {
            orderCam.setLabNums(orderCam.getCamName());
            orderCam.setType(EmbryopieceEnum.PORCELAIN_CUBE.getCode());
        }
        orderCam.setStaffName(SecurityContext.getStaffName());
        orderCamService.save(orderCam);
        return orderCam;
    }

    /**
     * Two formats are accepted. If the first part starts with a digit, the parts are read as
     * diameter then height, for example "98-14" gives diameter "98" and height 14. Otherwise each
     * part is read by its prefix letter, so "D98-H14" or "H14-D98" give the same result and parts
     * with other letters are ignored.
     */
    private void setDiamAndHeight(OrderCam orderCam, String[] split) {
        if (Character.isDigit(split[0].charAt(0))) {
            orderCam.setDiam(split[0]);
            orderCam.setHeight(new BigDecimal(split[1]));
        } else {
            for (String s : split) {
                char c = s.charAt(0);
                if (c == 'D') {
                    orderCam.setDiam(s.substring(1));
                } else if (c == 'H') {
                    orderCam.setHeight(new BigDecimal(s.substring(1)));
                }
            }
        }
    }

    private void saveCamJig(NcUploadReq req, OrderCam orderCam, boolean hasJig) {
        if (!hasJig) {
            return;
        }
        // Specification, material and colour are split on "_" in parallel; position i describes
        // collet i + 1.
        String[] specifications = StrUtil.split(req.getSpecification(),'_');
        String[] materials = StringUtils.hasText(req.getMaterialName())
                ? StrUtil.split(req.getMaterialName(),'_')
                : new String[0];
        String[] colors = StringUtils.hasText(req.getColorName())
                ? StrUtil.split(req.getColorName(),'_')
                : new String[0];
        List<OrderCamJig> orderCamJigs = new ArrayList<>();
        // An empty specification segment is skipped, but its position still counts, so collet
        // numbers follow the position in the original string; missing material or colour entries
        // become null.
        for (int i = 0; i < specifications.length; i++) {
            if (ObjectUtils.isEmpty(specifications[i])) {
                continue;
            }
            OrderCamJig orderCamJig = new OrderCamJig();
            orderCamJig.setCamId(orderCam.getId());
            orderCamJig.setColletId(i + 1);
            orderCamJig.setSpecification(specifications[i]);
            orderCamJig.setColorName(i < colors.length ? colors[i] : null);
            orderCamJig.setSysMaterialName(i < materials.length ? materials[i] : null);
            // The user material name starts as a copy of the system material name.
            orderCamJig.setUserMaterialName(orderCamJig.getSysMaterialName());
            orderCamJigs.add(orderCamJig);
        }
        if (!ObjectUtils.isEmpty(orderCamJigs)) {
            orderCamJigService.saveBatch(orderCamJigs);
        }
    }

    /**
     * Upload files are created already bound to the request's equipment (isNotSpecified false) and
     * not started, so they show up in that machine's queue as soon as the job is queued.
     */
    private String saveNc(NcUploadReq req, OrderCam orderCam) {
        OrderCamNcFile orderCamNcFile = new OrderCamNcFile();
        orderCamNcFile.setCamId(orderCam.getId());
        orderCamNcFile.setName(req.getFileName());
        orderCamNcFile.setFileSize(req.getFileSize());
        orderCamNcFile.setUrl(req.getCloudPath());
        // Files created here and by the DTO overload store the literal "-2" as model ids and set
        // no model-id list, so model-id array queries never match them.
        orderCamNcFile.setModelIds("-2");
        orderCamNcFile.setNcStatus(NCStatusEnum.NOT_STARTED.code);
        orderCamNcFile.setDummy(orderCam.getDummy());
        orderCamNcFile.setEquipmentId(orderCam.getEquipmentId());
        orderCamNcFile.setGmtCreate(DateUtil.nowByStamp());
        orderCamNcFile.setIsNotSpecified(false);
        save(orderCamNcFile);
        return orderCamNcFile.getId();
    }


    /**
     * Same record as the private upload variant, but the name and URL come from the CAD model DTO
     * and the file size is stored as 0.
     */
    @Override
    public String saveNc(DentureCadModelDto ncFile, OrderCam orderCam) {
        OrderCamNcFile orderCamNcFile = new OrderCamNcFile();
        orderCamNcFile.setCamId(orderCam.getId());
        orderCamNcFile.setName(ncFile.getName());
        orderCamNcFile.setFileSize(0L);
        orderCamNcFile.setUrl(ncFile.getPath());
        orderCamNcFile.setModelIds("-2");
        orderCamNcFile.setNcStatus(NCStatusEnum.NOT_STARTED.code);
        orderCamNcFile.setDummy(orderCam.getDummy());
        orderCamNcFile.setEquipmentId(orderCam.getEquipmentId());
        orderCamNcFile.setGmtCreate(DateUtil.nowByStamp());
        orderCamNcFile.setIsNotSpecified(false);
        save(orderCamNcFile);
        return orderCamNcFile.getId();
    }

    /**
     * 添加计算流程
     */
    private void camOperation(List<String> fileModelIds, String ncName, String ncId, OrderCam orderCam) {
        // Models are grouped by order so that each order gets one processing record, listing only
        // its own teeth.
        List<OrderModel> orderModels = orderModelService.lambdaQuery().in(OrderModel::getId, Arrays.asList(fileModelIds.toArray())).list();
        Map<String, List<OrderModel>> orderMap = orderModels.stream().collect(Collectors.groupingBy(OrderModel::getOrderId));
        Set<String> orderIds = orderModels.stream().map(OrderModel::getOrderId).collect(Collectors.toSet());
        String camId = orderCam.getId();
        String camBatch = orderCam.getBatch();
        // The strategy machine config is looked up once for the job, and its id and name are
        // stored on every order's record.
        StrategyMachineConfig strategyMachineConfig = strategyService.getStrategyMachineConfigByCamId(camId);
        for (String orderId : orderIds) {
            orderOperationService.recordProcessing(orderId, getTooth(orderMap.get(orderId)), ncName, ncId, camId,
                    camBatch,strategyMachineConfig.getId().toString(), strategyMachineConfig.getName(), orderCam.getIsAutoCam());
        }
        // Backup changes and operating-staff updates run once for all affected orders, after the
        // records are written.
        orderService.backupChange(orderIds);
        orderService.updateOperateStaff(orderIds);
    }

    /**
     * Joins the teeth with commas and cuts the trailing comma: teeth 11 and 12 give "11,12".
     */
    private String getTooth(List<OrderModel> orderModelList) {
        StringBuilder tooth = new StringBuilder();
        for (OrderModel orderModel : orderModelList) {
            tooth.append(orderModel.getTooth()).append(",");
        }
        return tooth.substring(0, tooth.length() - 1);
    }

    @Override
    public List<OrderCamNcFile> getByCamIdAndNotNcStatus(String camId, Integer ncStatus) {
        // Returns the job's files whose status differs from the given one.
        return lambdaQuery()
                .eq(OrderCamNcFile::getCamId, camId)
                .ne(OrderCamNcFile::getNcStatus, ncStatus)
                .list();
    }

    /**
     * Copies the selected files into a new job bound to the given machine; the copies start fresh
     * while the originals stay in place.
     */
    @Override
    public void addCamNcFileReProcess(String equipmentId, String newCamId, String camId, List<String> ncFileIds, Boolean isUseSpecified) {
        List<OrderCamNcFile> orderCamNcFiles = getByIds(ncFileIds);
        if (ObjectUtils.isEmpty(orderCamNcFiles)) {
            return;
        }
        // If requested, the originals are marked as used, and the unassigned-pool queries that
        // filter isUseSpecified then leave them out.
        if (Boolean.TRUE.equals(isUseSpecified)) {
            updateUseSpecified(ncFileIds,true);
        }
        List<OrderCamJig> orderCamJigs = orderCamJigService.getByCamId(camId);
        // Source jigs are keyed by id, so each file's stored jig ids can be turned into collet
        // numbers.
        Map<String, OrderCamJig> camJigMap = orderCamJigs.stream().collect(Collectors.toMap(OrderCamJig::getId, t -> t));
        for (OrderCamNcFile orderCamNcFile : orderCamNcFiles) {
            List<String> jigIds = getJigIds(newCamId, camJigMap, orderCamNcFile);
            // The copy keeps names, URLs, model ids and flags, but status, equipment, dummy,
            // completion, binding, download status and creation time are reset.
            OrderCamNcFile newOrderCamNcFile = BeanCopierUtil.copy(orderCamNcFile, OrderCamNcFile.class);
            newOrderCamNcFile.setCamId(newCamId);
            newOrderCamNcFile.setNcStatus(NCStatusEnum.NOT_STARTED.code);
            newOrderCamNcFile.setEquipmentId(equipmentId);
            newOrderCamNcFile.setDummy(Boolean.FALSE);
            newOrderCamNcFile.setCompleteTime(null);
            newOrderCamNcFile.setIsNotSpecified(Boolean.FALSE);
            newOrderCamNcFile.setNcDownloadStatus(0);
            newOrderCamNcFile.setGmtCreate(DateUtil.nowByStamp());
            if (!ObjectUtils.isEmpty(jigIds)) {
                newOrderCamNcFile.setJigIds(jigIds);
            }
            // Clearing the id makes save insert a new document instead of overwriting the
            // original.
            newOrderCamNcFile.setId(null);
            save(newOrderCamNcFile);
        }
    }

    @NotNull
    private List<String> getJigIds(String newCamId, Map<String, OrderCamJig> camJigMap, OrderCamNcFile orderCamNcFile) {
        // The new job's jigs are read again on every call, so a jig created for an earlier file in
        // the same copy loop is reused by later files on the same collet.
        List<OrderCamJig> orderCamJigNews = orderCamJigService.getByCamId(newCamId);
        Map<Integer, OrderCamJig> jigNewMap = orderCamJigNews.stream().collect(Collectors.toMap(OrderCamJig::getColletId, t -> t));
        List<String> jigIds = new ArrayList<>();
        if (ObjectUtils.isEmpty(orderCamNcFile.getJigIds())) {
            return jigIds;
        }
        // Each old jig id becomes the new job's jig on the same collet. When the new job has none
        // there, the old jig is copied into it. For example, a file on collet 2 of a job whose new
        // counterpart has no collet 2 creates that jig, and the next file on collet 2 reuses it.
        for (String jigId : orderCamNcFile.getJigIds()) {
            OrderCamJig orderCamJig = camJigMap.get(jigId);
            // Jig ids that are no longer among the source job's jigs are dropped from the copy.
            if (orderCamJig == null) {
                continue;
            }
            OrderCamJig camJig = jigNewMap.get(orderCamJig.getColletId());
            if (!ObjectUtils.isEmpty(orderCamJigNews) && !ObjectUtils.isEmpty(camJig)) {
                jigIds.add(camJig.getId());
            } else {
                OrderCamJig orderCamJigNew = BeanCopierUtil.copy(orderCamJig, OrderCamJig.class);
                orderCamJigNew.setId(null);
                orderCamJigNew.setCamId(newCamId);
                // The copied jig is not tied to any NC file.
                orderCamJigNew.setNcFileId(null);
                orderCamJigService.save(orderCamJigNew);
                jigIds.add(orderCamJigNew.getId());
            }
        }
        return jigIds;
    }

    @Override
    public void updateUseSpecified(Collection<String> ncFileIds, Boolean isUseSpecified) {
        // Sets isUseSpecified to true on the given files, the value getNotSpecifiedNcIds and
        // getNotSpecifiedNcCamIds exclude.
        lambdaUpdate()
                .set(OrderCamNcFile::getIsUseSpecified, true)
                .in(OrderCamNcFile::getId, ncFileIds)
                .update();
    }

    @Override
    public List<OrderCamNcFile> getNcForAutoCamById(String camId) {
        // Files that still count for auto-CAM are those not started or in progress; completed and
        // suspended ones are left out.
        List<Integer> status = new ArrayList<>();
        status.add(NCStatusEnum.NOT_STARTED.code);
        status.add(NCStatusEnum.IN_PROGRESS.code);
        return lambdaQuery()
                .eq(OrderCamNcFile::getCamId, camId)
                .in(OrderCamNcFile::getNcStatus, status)
                .list();
    }

    @Override
    public void updateAutoMillingConfirm(Boolean autoMillingConfirm, String id) {
        // Only the id and the confirmation flag are set on the update object, so only that file is
        // targeted. Setting the flag to true lets the file through the autoMillingConfirm filters
        // used by the queue queries.
        OrderCamNcFile orderCamNcFile = new OrderCamNcFile();
        orderCamNcFile.setId(id);
        orderCamNcFile.setAutoMillingConfirm(autoMillingConfirm);
        updateById(orderCamNcFile);
    }

}
