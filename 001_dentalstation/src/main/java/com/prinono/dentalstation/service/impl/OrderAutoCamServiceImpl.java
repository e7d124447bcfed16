/*
 * Records and drives each automatic CAM run of an order, from creation through status, file and
 * image updates, error reports, milling confirmation and an edit lock, and serves the list, detail
 * and batch-count views built from those runs. Run records go through the inherited Mongo service
 * (save, getById, lambdaQuery, lambdaUpdate), while the three error collections (collet, model and
 * NC errors) are written and read through MongoTemplate, keyed by each run's orderAutoCamId.
 * Writers come in pairs: one overload finds the newest run for a cam/order pair, and the other
 * takes the run id directly. Only the id-based status and NC writers forward the outcome to the
 * batch service. Status changes also reach the order operation log, the push service for confirm
 * prompts and, on milling confirmation, the CAM queue and the CNC WebSocket topic. The error
 * report must arrive after the run's status has been set to CAM_FAIL, because updateErrorInfo
 * reads that status when it decides whether to flag the order.
 */
package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;
import com.prinono.cnc.networkhandler.operation.OnlineInfoCommandService;
import com.prinono.dentalstation.entity.dto.CamModelDto;
import com.prinono.dentalstation.entity.dto.NoRoundSpecificationDto;
import com.prinono.dentalstation.entity.dto.OrderAutoCamDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamBatchDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamErrorOptDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamModelDto;
import com.prinono.dentalstation.entity.dto.blank.Embryopiece;
import com.prinono.dentalstation.entity.dto.upload.CamAutoErrorColletDto;
import com.prinono.dentalstation.entity.dto.upload.CamAutoErrorDto;
import com.prinono.dentalstation.entity.dto.upload.CamAutoErrorModelDto;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.CamAutoErrorCollet;
import com.prinono.dentalstation.entity.entity.mongo.CamAutoErrorModel;
import com.prinono.dentalstation.entity.entity.mongo.CamAutoErrorNc;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.entity.entity.mongo.OrderAutoCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.entity.enums.AutoCamBatchStatusEnum;
import com.prinono.dentalstation.entity.enums.AutoCamErrorEnum;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.enums.NCStatusEnum;
import com.prinono.dentalstation.entity.enums.OrderAutoCamStatusEnum;
import com.prinono.dentalstation.entity.response.OrderAutoCamDetailResp;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.repository.StrategyMachineConfigRepository;
import com.prinono.dentalstation.service.AutoCamBatchService;
import com.prinono.dentalstation.service.BlankService;
import com.prinono.dentalstation.service.CamQueueService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.MessagePushService;
import com.prinono.dentalstation.service.MessageWebSocketService;
import com.prinono.dentalstation.service.OrderAutoCamService;
import com.prinono.dentalstation.service.OrderCamDetailService;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DataUtils;
import com.prinono.dentalstation.util.DateUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * Spring singleton whose generic Mongo base class supplies save, getById, updateById and the
 * lambda query and update builders used throughout.
 */
@Service
public class OrderAutoCamServiceImpl extends ServiceImpl<OrderAutoCam> implements OrderAutoCamService {

    @Autowired
    private OrderCamService orderCamService;

    @Autowired
    private OrderCamNcFileService orderCamNcFileService;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private EquipmentService equipmentService;

    @Autowired
    private CamQueueService camQueueService;

    /**
     * Told that a machine's online data has changed once confirmMilling puts a cam back into the
     * milling queue.
     */
    @Autowired
    private OnlineInfoCommandService onlineInfoCommandService;

    @Autowired
    private MessageWebSocketService messageWebSocketService;

    /**
     * Used directly for the collet, model and NC error documents, which are linked to a run only
     * by their orderAutoCamId field, and for the update in updateReleaseButton that writes nulls.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private OrderOperationService orderOperationService;

    @Autowired
    private MessagePushService messagePushService;

    @Autowired
    private AutoCamBatchService autoCamBatchService;

    @Autowired
    private OrderCamDetailService orderCamDetailService;

    /**
     * Gives the machine display names for the list view and, in the detail view, the machine type,
     * name and automatic blank loading flag.
     */
    @Autowired
    private StrategyMachineConfigRepository strategyMachineConfigRepository;

    @Autowired
    private OrderCamJigService orderCamJigService;

    @Autowired
    private BlankService blankService;

    @Autowired
    private UserMaterialService userMaterialService;

    /**
     * Starts a run in IN_PROGRESS state and saves it, so that the generated id exists before it is
     * returned. It then updates the batch's find count, and isNew is passed through unchanged. A
     * record created here stays out of getOrderAutoCamsByOrderId until its status changes.
     */
    @Override
    public String saveOrderAutoCam(String camId, String orderId, List<String> modelIds, String autoCamBatchId, Boolean isNew) {
        OrderAutoCam orderAutoCam = new OrderAutoCam();
        orderAutoCam.setOrderId(orderId);
        orderAutoCam.setAutoCamBatchId(autoCamBatchId);
        orderAutoCam.setCamId(camId);
        orderAutoCam.setModelIds(modelIds);
        // 默认为进行中
        orderAutoCam.setStatus(OrderAutoCamStatusEnum.IN_PROGRESS.code);
        orderAutoCam.setGmtCreate(DateUtil.nowByStamp());
        save(orderAutoCam);
        autoCamBatchService.updateFindCount(autoCamBatchId, isNew);
        return orderAutoCam.getId();
    }

    /**
     * Saves a run that has no order and is complete at creation, so gmtCreate and completeTime are
     * both the current time. The NC ids arrive as a Set, which makes them distinct before they are
     * copied into the list. Unlike saveOrderAutoCam, it does not touch the batch's find count.
     */
    @Override
    public void saveNoneAutoCam(String camId, String autoCamBatchId, List<String> modelIds, Set<String> ncFileIds) {
        OrderAutoCam orderAutoCam = new OrderAutoCam();
        orderAutoCam.setCamId(camId);
        orderAutoCam.setAutoCamBatchId(autoCamBatchId);
        orderAutoCam.setStatus(OrderAutoCamStatusEnum.COMPLETED.code);
        orderAutoCam.setModelIds(modelIds);
        orderAutoCam.setNcFileIds(new ArrayList<>(ncFileIds));
        orderAutoCam.setGmtCreate(DateUtil.nowByStamp());
        orderAutoCam.setCompleteTime(DateUtil.nowByStamp());
        save(orderAutoCam);
    }

    /**
     * Sets the status of the newest run for the cam/order pair. Unlike the id-based overload, it
     * neither stamps completeTime nor passes the status on to the batch.
     */
    @Override
    public void updateStatus(String camId, String orderId, Integer status) {
        OrderAutoCam orderAutoCam = getOrderAutoCam(camId, orderId);
        OrderAutoCam orderAutoCamUpdate = new OrderAutoCam();
        orderAutoCamUpdate.setId(orderAutoCam.getId());
        orderAutoCamUpdate.setStatus(status);
        updateById(orderAutoCamUpdate);
    }

    /**
     * Partial update: the new object carries only the id of the located run and the field being
     * changed. The image and print-image setters below follow the same pattern.
     */
    @Override
    public void updateCamOrderFile(String camId, String orderId, String camOrderFile) {
        OrderAutoCam orderAutoCam = getOrderAutoCam(camId, orderId);
        OrderAutoCam orderAutoCamUpdate = new OrderAutoCam();
        orderAutoCamUpdate.setId(orderAutoCam.getId());
        orderAutoCamUpdate.setCamOrderFile(camOrderFile);
        updateById(orderAutoCamUpdate);
    }

    @Override
    public void updateImage(String camId, String orderId, String image) {
        OrderAutoCam orderAutoCam = getOrderAutoCam(camId, orderId);
        OrderAutoCam orderAutoCamUpdate = new OrderAutoCam();
        orderAutoCamUpdate.setId(orderAutoCam.getId());
        orderAutoCamUpdate.setImage(image);
        updateById(orderAutoCamUpdate);
    }

    @Override
    public void updatePrintImage(String camId, String orderId, String printImage) {
        OrderAutoCam orderAutoCam = getOrderAutoCam(camId, orderId);
        OrderAutoCam orderAutoCamUpdate = new OrderAutoCam();
        orderAutoCamUpdate.setId(orderAutoCam.getId());
        orderAutoCamUpdate.setPrintImage(printImage);
        updateById(orderAutoCamUpdate);
    }

    /**
     * Stores the NC id as the run's single ncFileId and stamps completeTime. The ncFileIds list
     * and the batch status are left alone here, whereas the id-based updateNc changes both.
     * autoMillingConfirm is unboxed, so it must not be null.
     */
    @Override
    public void updateNc(String camId, String orderId, String ncId, Boolean autoMillingConfirm) {
        OrderAutoCam orderAutoCam = getOrderAutoCam(camId, orderId);
        OrderAutoCam orderAutoCamUpdate = new OrderAutoCam();
        orderAutoCamUpdate.setId(orderAutoCam.getId());
        orderAutoCamUpdate.setNcFileId(ncId);
        orderAutoCamUpdate.setCompleteTime(DateUtil.nowByStamp());
        if (autoMillingConfirm)
            orderAutoCamUpdate.setStatus(OrderAutoCamStatusEnum.COMPLETED.code);
        else {
            orderAutoCamUpdate.setStatus(OrderAutoCamStatusEnum.TO_BE_CONFIRMED.code);
            // Sends the order's confirm prompt with TRUE; confirmMilling later sends the same
            // message with FALSE once the run is confirmed.
            messagePushService.pushAutoCamConfirm(orderAutoCam.getOrderId(), Boolean.TRUE);
        }
        updateById(orderAutoCamUpdate);
    }

    /**
     * Matches the cam/order pair and sorts by gmtCreate, newest first, so that among several runs
     * of the same pair the most recent one is picked.
     */
    private OrderAutoCam getOrderAutoCam(String camId, String orderId) {
        return lambdaQuery()
                .eq(OrderAutoCam::getCamId, camId)
                .eq(OrderAutoCam::getOrderId, orderId)
                .orderByDesc(OrderAutoCam::getGmtCreate)
                .one();
    }

    /**
     * Stamps completeTime on every status change, including a change back to in progress. The run
     * status is then mapped to a batch status: COMPLETED gives batch COMPLETED, TO_BE_CONFIRMED or
     * CAM_FAIL give batch TO_BE_CONFIRMED, and any other status leaves the batch unchanged.
     */
    @Override
    public void updateStatus(String id, Integer status) {
        OrderAutoCam orderAutoCamUpdate = new OrderAutoCam();
        orderAutoCamUpdate.setId(id);
        orderAutoCamUpdate.setStatus(status);
        orderAutoCamUpdate.setCompleteTime(DateUtil.nowByStamp());
        updateById(orderAutoCamUpdate);
        if (status == OrderAutoCamStatusEnum.COMPLETED.code)
            autoCamBatchService.updateStatus(id, AutoCamBatchStatusEnum.COMPLETED.code);
        else if (status == OrderAutoCamStatusEnum.TO_BE_CONFIRMED.code || status == OrderAutoCamStatusEnum.CAM_FAIL.code)
            autoCamBatchService.updateStatus(id, AutoCamBatchStatusEnum.TO_BE_CONFIRMED.code);
    }

    /**
     * Id-based counterparts of the cam/order setters: they skip the newest-run lookup and write
     * straight to the given run. This one and the two image setters below work the same way.
     */
    @Override
    public void updateCamOrderFile(String id, String camOrderFile) {
        OrderAutoCam orderAutoCamUpdate = new OrderAutoCam();
        orderAutoCamUpdate.setId(id);
        orderAutoCamUpdate.setCamOrderFile(camOrderFile);
        updateById(orderAutoCamUpdate);
    }

    @Override
    public void updateImage(String id, String image) {
        OrderAutoCam orderAutoCamUpdate = new OrderAutoCam();
        orderAutoCamUpdate.setId(id);
        orderAutoCamUpdate.setImage(image);
        updateById(orderAutoCamUpdate);
    }

    @Override
    public void updatePrintImage(String id, String printImage) {
        OrderAutoCam orderAutoCamUpdate = new OrderAutoCam();
        orderAutoCamUpdate.setId(id);
        orderAutoCamUpdate.setPrintImage(printImage);
        updateById(orderAutoCamUpdate);
    }

    /**
     * Adds the new NC id to the stored list and also keeps it as ncFileId, sets the status from
     * autoMillingConfirm and then updates the batch to match. The run must already exist, because
     * its stored ncFileIds and orderId are read first.
     */
    @Override
    public void updateNc(String id, String ncId, Boolean autoMillingConfirm) {
        OrderAutoCam orderAutoCam = getById(id);
        OrderAutoCam orderAutoCamUpdate = new OrderAutoCam();
        orderAutoCamUpdate.setId(id);
        orderAutoCamUpdate.setNcFileId(ncId);
        // A HashSet drops repeats and loses order: stored [a, b] plus new id b gives two ids, in
        // no fixed order.
        Set<String> ncFileIds = new HashSet<>();
        ncFileIds.add(ncId);
        if (orderAutoCam.getNcFileIds() != null)
            ncFileIds.addAll(orderAutoCam.getNcFileIds());
        orderAutoCamUpdate.setNcFileIds(new ArrayList<>(ncFileIds));
        orderAutoCamUpdate.setCompleteTime(DateUtil.nowByStamp());
        if (autoMillingConfirm)
            orderAutoCamUpdate.setStatus(OrderAutoCamStatusEnum.COMPLETED.code);
        else {
            orderAutoCamUpdate.setStatus(OrderAutoCamStatusEnum.TO_BE_CONFIRMED.code);
            messagePushService.pushAutoCamConfirm(orderAutoCam.getOrderId(), Boolean.TRUE);
        }
        updateById(orderAutoCamUpdate);
        // The batch status is written only after the run itself has been saved, and it mirrors the
        // branch taken above: COMPLETED when milling is confirmed automatically, TO_BE_CONFIRMED
        // otherwise.
        if (autoMillingConfirm)
            autoCamBatchService.updateStatus(id, AutoCamBatchStatusEnum.COMPLETED.code);
        else
            autoCamBatchService.updateStatus(id, AutoCamBatchStatusEnum.TO_BE_CONFIRMED.code);
    }

    /**
     * Stores the CAM error report in up to three collections, one list at a time, and skips any
     * list that is empty or null. Every stored document gets this run's id as orderAutoCamId.
     * While doing so it builds one summary entry per collet, per model and per NC error, in that
     * order, and these entries are sent to the order log only when the run's status, read at the
     * start, is already CAM_FAIL.
     */
    @Override
    public void updateErrorInfo(String id, CamAutoErrorDto camAutoErrorDto) {
        OrderAutoCam orderAutoCam = getById(id);
        List<AutoCamErrorOptDto> autoCamErrorOpts = new ArrayList<>();
        if (!ObjectUtils.isEmpty(camAutoErrorDto.getColletList())) {
            List<CamAutoErrorCollet> camAutoErrorColletList = new ArrayList<>();
            for (CamAutoErrorColletDto camAutoErrorColletDto : camAutoErrorDto.getColletList()) {
                CamAutoErrorCollet camAutoErrorCollet = new CamAutoErrorCollet();
                camAutoErrorCollet.setOrderAutoCamId(id);
                camAutoErrorCollet.setColletId(camAutoErrorColletDto.getId());
                camAutoErrorCollet.setErrorCodeList(camAutoErrorColletDto.getErrorCodeList());
                // Collet summaries carry only the error codes, with no tooth.
                getAutoCamErrorOpts(camAutoErrorColletDto.getErrorCodeList(), autoCamErrorOpts);
                camAutoErrorColletList.add(camAutoErrorCollet);
            }
            mongoTemplate.insertAll(camAutoErrorColletList);
        }
        if (!ObjectUtils.isEmpty(camAutoErrorDto.getModelList())) {
            List<CamAutoErrorModel> camAutoErrorModelList = new ArrayList<>();
            List<String> error = new ArrayList<>();
            // Every model id in the report must match a stored model, since its tooth is read from
            // this map. Repeated ids collapse into the set before the lookup.
            Set<String> modelIds = camAutoErrorDto.getModelList().stream().map(CamAutoErrorModelDto::getId).collect(Collectors.toSet());
            List<OrderModel> models = orderModelService.getByIds(modelIds);
            Map<String, OrderModel> orderModelMap = models.stream().collect(Collectors.toMap(OrderModel::getId, t -> t));
            for (CamAutoErrorModelDto camAutoErrorModelDto : camAutoErrorDto.getModelList()) {
                CamAutoErrorModel camAutoErrorModel = getCamAutoErrorModel(id, error, orderModelMap, camAutoErrorModelDto, autoCamErrorOpts);
                camAutoErrorModelList.add(camAutoErrorModel);
            }
            for (String s : error) {
                if (AutoCamErrorEnum.judgeCode(s)) {
                    break;
                }
            }
            mongoTemplate.insertAll(camAutoErrorModelList);
        }

        if (!ObjectUtils.isEmpty(camAutoErrorDto.getNcList())) {
            // NC errors are copied field by field into entity objects, then each one gets the run
            // id and adds its codes to the summary list before the batch insert.
            List<CamAutoErrorNc> camAutoErrorNc = BeanCopierUtil.copyList(camAutoErrorDto.getNcList(), CamAutoErrorNc.class);
            camAutoErrorNc.forEach(e -> {
                e.setOrderAutoCamId(id);
                getAutoCamErrorOpts(e.getErrorCodeList(), autoCamErrorOpts);
            });
            mongoTemplate.insertAll(camAutoErrorNc);
        }
        if (orderAutoCam.getStatus() == OrderAutoCamStatusEnum.CAM_FAIL.code) { // order状态改为异常
            orderOperationService.recordProcessingFail(orderAutoCam.getOrderId(), autoCamErrorOpts);
        }
    }

    /**
     * Appends a summary entry to the list the caller passes in. The list is shared across all
     * three error lists of one report, so entries build up in the order they are processed.
     */
    private void getAutoCamErrorOpts(List<String> errorCodeList, List<AutoCamErrorOptDto> autoCamErrorOpts) {
        AutoCamErrorOptDto autoCamErrorOptDto = new AutoCamErrorOptDto();
        autoCamErrorOptDto.setErrorCode(errorCodeList);
        autoCamErrorOpts.add(autoCamErrorOptDto);
    }

    @NotNull
    private static CamAutoErrorModel getCamAutoErrorModel(String id, List<String> error, Map<String, OrderModel> orderModelMap, CamAutoErrorModelDto camAutoErrorModelDto, List<AutoCamErrorOptDto> autoCamErrorOpts) {
        List<String> errorCode = new ArrayList<>();
        CamAutoErrorModel camAutoErrorModel = new CamAutoErrorModel();
        camAutoErrorModel.setModelId(camAutoErrorModelDto.getId());
        // The tooth comes from the stored model, not from the report, so the map must hold this
        // id.
        camAutoErrorModel.setTooth(orderModelMap.get(camAutoErrorModelDto.getId()).getTooth());
        camAutoErrorModel.setOrderAutoCamId(id);
        if (!ObjectUtils.isEmpty(camAutoErrorModelDto.getDirection())) {
            camAutoErrorModel.setDirection(camAutoErrorModelDto.getDirection());
            error.addAll(camAutoErrorModelDto.getDirection());
            errorCode.addAll(camAutoErrorModelDto.getDirection());
        }
        if (!ObjectUtils.isEmpty(camAutoErrorModelDto.getMargin())) {
            camAutoErrorModel.setMargin(camAutoErrorModelDto.getMargin());
            error.addAll(camAutoErrorModelDto.getMargin());
            errorCode.addAll(camAutoErrorModelDto.getMargin());
        }
        if (!ObjectUtils.isEmpty(camAutoErrorModelDto.getType())) {
            camAutoErrorModel.setType(camAutoErrorModelDto.getType());
            error.addAll(camAutoErrorModelDto.getType());
            errorCode.addAll(camAutoErrorModelDto.getType());
        }
        if (!ObjectUtils.isEmpty(camAutoErrorModelDto.getMill())) {
            camAutoErrorModel.setMill(camAutoErrorModelDto.getMill());
            error.addAll(camAutoErrorModelDto.getMill());
            errorCode.addAll(camAutoErrorModelDto.getMill());
        }
        if (!ObjectUtils.isEmpty(camAutoErrorModelDto.getPin())) {
            camAutoErrorModel.setPin(camAutoErrorModelDto.getPin());
            error.addAll(camAutoErrorModelDto.getPin());
            errorCode.addAll(camAutoErrorModelDto.getPin());
        }
        if (!ObjectUtils.isEmpty(camAutoErrorModelDto.getPosition())) {
            camAutoErrorModel.setPosition(camAutoErrorModelDto.getPosition());
            error.addAll(camAutoErrorModelDto.getPosition());
            errorCode.addAll(camAutoErrorModelDto.getPosition());
        }
        if (!ObjectUtils.isEmpty(camAutoErrorModelDto.getSteady())) {
            camAutoErrorModel.setSteady(camAutoErrorModelDto.getSteady());
            error.addAll(camAutoErrorModelDto.getSteady());
            errorCode.addAll(camAutoErrorModelDto.getSteady());
        }
        if (!ObjectUtils.isEmpty(camAutoErrorModelDto.getStrategy())) {
            camAutoErrorModel.setStrategy(camAutoErrorModelDto.getStrategy());
            error.addAll(camAutoErrorModelDto.getStrategy());
            errorCode.addAll(camAutoErrorModelDto.getStrategy());
        }
        if (!ObjectUtils.isEmpty(camAutoErrorModelDto.getOther())) {
            camAutoErrorModel.setOther(camAutoErrorModelDto.getOther());
            error.addAll(camAutoErrorModelDto.getOther());
            errorCode.addAll(camAutoErrorModelDto.getOther());
        }
        // Unlike collet and NC summaries, a model summary also records the tooth so the order log
        // can name it.
        AutoCamErrorOptDto autoCamErrorOptDto = new AutoCamErrorOptDto();
        autoCamErrorOptDto.setTooth(camAutoErrorModel.getTooth());
        autoCamErrorOptDto.setErrorCode(errorCode);
        autoCamErrorOpts.add(autoCamErrorOptDto);
        return camAutoErrorModel;
    }

    /**
     * Marks the NC file as confirmed and sets the run to COMPLETED before reloading the run, its
     * cam and the NC file. The reloaded records decide whether the cam goes back into the milling
     * queue. The batch status is not changed here.
     */
    @Override
    public void confirmMilling(String ncId, String id) {
        orderCamNcFileService.updateAutoMillingConfirm(Boolean.TRUE, ncId);
        lambdaUpdate()
                .set(OrderAutoCam::getStatus, OrderAutoCamStatusEnum.COMPLETED.code)
                .eq(OrderAutoCam::getId, id)
                .update();
        OrderAutoCam orderAutoCam = getById(id);
        OrderCam orderCam = orderCamService.getById(orderAutoCam.getCamId());
        OrderCamNcFile orderCamNcFile = orderCamNcFileService.getById(ncId);
        // 这里去判断是否为测试订单（是否需要加入铣削）
        if (!orderCam.getDummy() && !orderCamNcFile.getIsNotSpecified() && orderCamNcFile.getNcStatus() != NCStatusEnum.SUSPENDED.code) {
            // The new queue entry is put into its not-started state right after it is created.
            String camQueueId = camQueueService.addCamQueue(orderCam);
            camQueueService.autoNotStarted(camQueueId);
            Equipment equipment = equipmentService.getById(orderCam.getEquipmentId());
            // Returning here without an equipment record also skips the final confirm push below.
            if (equipment == null) {
                return;
            }
            // 重新加入铣削队列， 清除缓存， 推送机器人信息给前端
            onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));
            messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, equipment.getId());
        }
        // FALSE counterpart of the TRUE push sent when a run moves to TO_BE_CONFIRMED.
        messagePushService.pushAutoCamConfirm(orderAutoCam.getOrderId(), Boolean.FALSE);
    }

    /**
     * Sets the run to OBSOLETE, passes 0 to updateModelCamStatus for its models, marks the batch
     * COMPLETED and releases the edit lock, which also pushes the lock change. Obsolete runs still
     * appear in getByAutoCamBatchId.
     */
    @Override
    public void obsolete(String id) {
        lambdaUpdate()
                .set(OrderAutoCam::getStatus, OrderAutoCamStatusEnum.OBSOLETE.code)
                .eq(OrderAutoCam::getId, id)
                .update();
        OrderAutoCam orderAutoCam = getById(id);
        // Guards against a run with no model ids, such as one whose list was emptied by
        // updateModelIds.
        if (!ObjectUtils.isEmpty(orderAutoCam.getModelIds())) {
            orderCamService.updateModelCamStatus(orderAutoCam.getModelIds(), 0);
        }
        autoCamBatchService.updateStatus(id, AutoCamBatchStatusEnum.COMPLETED.code);
        updateReleaseButton(id);
    }

    /**
     * Same sequence as obsolete but with DELETED status, which makes getByAutoCamBatchId drop the
     * run. Here the model ids are passed on without an emptiness check.
     */
    @Override
    public void delete(String id) {
        lambdaUpdate()
                .set(OrderAutoCam::getStatus, OrderAutoCamStatusEnum.DELETED.code)
                .eq(OrderAutoCam::getId, id)
                .update();
        OrderAutoCam orderAutoCam = getById(id);
        orderCamService.updateModelCamStatus(orderAutoCam.getModelIds(), 0);
        autoCamBatchService.updateStatus(id, AutoCamBatchStatusEnum.COMPLETED.code);
        updateReleaseButton(id);
    }

    /**
     * Lists an order's runs, leaving out those still IN_PROGRESS, sorted by ascending status code
     * and then newest first. Related models, cams, machine configs, NC files and error documents
     * are each loaded in one bulk query and joined in memory, so the number of queries does not
     * grow with the number of runs.
     */
    @Override
    public List<OrderAutoCamDto> getOrderAutoCamsByOrderId(String orderId) {
        List<OrderAutoCam> list = lambdaQuery()
                .eq(OrderAutoCam::getOrderId, orderId)
                .ne(OrderAutoCam::getStatus, OrderAutoCamStatusEnum.IN_PROGRESS.code)
                .orderByAsc(OrderAutoCam::getStatus)
                .orderByDesc(OrderAutoCam::getGmtCreate)
                .list();
        List<OrderAutoCamDto> orderAutoCamDtos = BeanCopierUtil.copyList(list, OrderAutoCamDto.class);
        List<String> modelIds = new ArrayList<>();
        // Every run must have a non-null modelIds list, since all of them are merged into one
        // lookup.
        orderAutoCamDtos.forEach(e -> modelIds.addAll(e.getModelIds()));
        List<OrderModel> models = orderModelService.getByIds(modelIds);
        // Collectors.toMap rejects null values, so every loaded model needs a tooth, and each
        // model id must appear only once.
        Map<String, String> toothMap = models.stream().collect(Collectors.toMap(OrderModel::getId, OrderModel::getTooth));
        Set<String> camIds = orderAutoCamDtos.stream().map(OrderAutoCamDto::getCamId).collect(Collectors.toSet());
        List<OrderCam> orderCams = orderCamService.getByIds(camIds);
        Map<String, OrderCam> orderCamMap = orderCams.stream().collect(Collectors.toMap(OrderCam::getId, t -> t));
        Set<Integer> machineIds = orderCams.stream().map(OrderCam::getStrategyMachineId).collect(Collectors.toSet());
        Map<Integer, StrategyMachineConfig> strategyMachineConfigRepositoryIdMap = strategyMachineConfigRepository.getIdMap(machineIds);
        Set<String> ncFileIds = orderAutoCamDtos.stream().map(OrderAutoCamDto::getNcFileId).collect(Collectors.toSet());
        List<OrderCamNcFile> orderCamNcFiles = orderCamNcFileService.getByIds(ncFileIds);
        Map<String, OrderCamNcFile> ncMap = orderCamNcFiles.stream().collect(Collectors.toMap(OrderCamNcFile::getId, t -> t));
        // One query serves all three error collections, because each of them links back to the run
        // through the same orderAutoCamId field.
        Query query = new Query();
        Set<String> ids = list.stream().map(OrderAutoCam::getId).collect(Collectors.toSet());
        query.addCriteria(Criteria.where("orderAutoCamId").in(ids));
        List<CamAutoErrorCollet> camAutoErrorColletList = mongoTemplate.find(query, CamAutoErrorCollet.class);
        Map<String, List<CamAutoErrorCollet>> colletErrorMap = camAutoErrorColletList.stream().collect(Collectors.groupingBy(CamAutoErrorCollet::getOrderAutoCamId));
        List<CamAutoErrorModel> camAutoErrorModelList = mongoTemplate.find(query, CamAutoErrorModel.class);
        Map<String, List<CamAutoErrorModel>> modelErrorMap = camAutoErrorModelList.stream().collect(Collectors.groupingBy(CamAutoErrorModel::getOrderAutoCamId));
        List<CamAutoErrorNc> camAutoErrorNc = mongoTemplate.find(query, CamAutoErrorNc.class);
        Map<String, List<CamAutoErrorNc>> ncErrorMap = camAutoErrorNc.stream().collect(Collectors.groupingBy(CamAutoErrorNc::getOrderAutoCamId));
        for (OrderAutoCamDto orderAutoCamDto : orderAutoCamDtos) {
            // Every run's cam must be among those loaded, because its fields are read without a
            // null check.
            OrderCam orderCam = orderCamMap.get(orderAutoCamDto.getCamId());
            orderAutoCamDto.setHeight(orderCam.getHeight());
            orderAutoCamDto.setMaterialName(orderCam.getMaterialName());
            orderAutoCamDto.setColorName(orderCam.getColorName());
            orderAutoCamDto.setEnlargeScale(orderCam.getEnlargeScale());
            orderAutoCamDto.setType(orderCam.getType());
            orderAutoCamDto.setBatch(orderCam.getBatch());
            orderAutoCamDto.setEquipmentName(orderCam.getEquipmentName());
            // The strategy machine's name replaces the cam's own equipment name only when the cam
            // has a machine id and a config was found for it.
            if (orderCam.getStrategyMachineId() != null && strategyMachineConfigRepositoryIdMap.get(orderCam.getStrategyMachineId()) != null) {
                orderAutoCamDto.setEquipmentName(strategyMachineConfigRepositoryIdMap.get(orderCam.getStrategyMachineId()).getName());
            }
            orderAutoCamDto.setDummy(orderCam.getDummy());
            orderAutoCamDto.setUserMaterialName(orderCam.getUserMaterialName());
            OrderCamNcFile orderCamNcFile = ncMap.get(orderAutoCamDto.getNcFileId());
            if (orderCamNcFile != null) {
                orderAutoCamDto.setNcFileName(orderCamNcFile.getName());
                orderAutoCamDto.setAutoMillingConfirm(orderCamNcFile.getAutoMillingConfirm());
            }
            StringBuilder tooth = new StringBuilder();
            // Runs that did not fail leave out models listed in deleteFailModelList, while a
            // failed run shows every tooth. Example: models [m1, m2, m3], delete list [m2], teeth
            // 11 and 12 for m1 and m3 give "11,12".
            for (String modelId : orderAutoCamDto.getModelIds()) {
                if (orderAutoCamDto.getStatus() != OrderAutoCamStatusEnum.CAM_FAIL.code) {
                    if (!ObjectUtils.isEmpty(orderAutoCamDto.getDeleteFailModelList())) {
                        if (orderAutoCamDto.getDeleteFailModelList().contains(modelId)) {
                            continue;
                        }
                    }
                }
                tooth.append(toothMap.get(modelId)).append(",");
            }
            // Removes the trailing comma. When no model was appended, tooth is left unset rather
            // than set to an empty string.
            if (!tooth.isEmpty())
                orderAutoCamDto.setTooth(tooth.substring(0, tooth.length() - 1));
            // Error lists are attached only when present, so runs without errors keep those fields
            // at their defaults.
            if (!ObjectUtils.isEmpty(colletErrorMap.get(orderAutoCamDto.getId()))) {
                orderAutoCamDto.setCamAutoErrorColletList(colletErrorMap.get(orderAutoCamDto.getId()));
            }
            if (!ObjectUtils.isEmpty(modelErrorMap.get(orderAutoCamDto.getId()))) {
                orderAutoCamDto.setCamAutoErrorModelList(modelErrorMap.get(orderAutoCamDto.getId()));
            }
            if (!ObjectUtils.isEmpty(ncErrorMap.get(orderAutoCamDto.getId()))) {
                orderAutoCamDto.setCamAutoErrorNcList(ncErrorMap.get(orderAutoCamDto.getId()));
            }
        }
        return orderAutoCamDtos;
    }

    /**
     * Gives every requested order id an entry, TRUE if at least one of its runs is TO_BE_CONFIRMED
     * and FALSE otherwise, including orders that have no runs. Repeated order ids collapse into a
     * single key.
     */
    @Override
    public Map<String, Boolean> orderAutoCamsToBeConfirmed(List<String> orderIds) {
        List<OrderAutoCam> list = lambdaQuery()
                .in(OrderAutoCam::getOrderId, orderIds)
                .list();
        Map<String, List<OrderAutoCam>> map = list.stream().filter(e -> e.getStatus() == OrderAutoCamStatusEnum.TO_BE_CONFIRMED.code).collect(Collectors.groupingBy(OrderAutoCam::getOrderId));
        Map<String, Boolean> toBeConfirmed = new HashMap<>();
        for (String orderId : orderIds) {
            List<OrderAutoCam> orderAutoCam = map.get(orderId);
            if (ObjectUtils.isEmpty(orderAutoCam)) {
                toBeConfirmed.put(orderId, Boolean.FALSE);
                continue;
            }
            toBeConfirmed.put(orderId, Boolean.TRUE);
        }
        return toBeConfirmed;
    }

    /**
     * Counts runs per batch with no status filter, so obsolete and deleted runs are counted too.
     * NC ids come from ncFileIds when that list exists and from ncFileId otherwise. A requested
     * batch with no runs gets no entry in the result.
     */
    @Override
    public List<AutoCamBatchDto> getCount(List<String> autoCamBatchIds) {
        List<OrderAutoCam> list = lambdaQuery()
                .in(OrderAutoCam::getAutoCamBatchId, autoCamBatchIds)
                .list();
        Map<String, List<OrderAutoCam>> autoMap = list.stream().collect(Collectors.groupingBy(OrderAutoCam::getAutoCamBatchId));
        Set<String> ncFileIds = new HashSet<>();
        for (OrderAutoCam orderAutoCam : list) {
            if (orderAutoCam.getNcFileIds() != null)
                ncFileIds.addAll(orderAutoCam.getNcFileIds());
            else if (orderAutoCam.getNcFileId() != null)
                ncFileIds.add(orderAutoCam.getNcFileId());
        }
        // Every collected NC id must resolve to a file, because the counting step reads model
        // lists from these files without a null check.
        List<OrderCamNcFile> orderCamNcFiles = orderCamNcFileService.getByIds(ncFileIds);
        Map<String, OrderCamNcFile> ncMap = orderCamNcFiles.stream().collect(Collectors.toMap(OrderCamNcFile::getId, t -> t));
        Query query = new Query();
        Set<String> ids = list.stream().map(OrderAutoCam::getId).collect(Collectors.toSet());
        query.addCriteria(Criteria.where("orderAutoCamId").in(ids));
        List<CamAutoErrorModel> camAutoErrorModelList = mongoTemplate.find(query, CamAutoErrorModel.class);
        Map<String, List<CamAutoErrorModel>> modelErrorMap = camAutoErrorModelList.stream().collect(Collectors.groupingBy(CamAutoErrorModel::getOrderAutoCamId));
        List<AutoCamBatchDto> autoCams = new ArrayList<>();
        for (Map.Entry<String, List<OrderAutoCam>> map : autoMap.entrySet()) {
            autoCams.add(getBooleanIntegerMap(modelErrorMap, map, ncMap));
        }
        return autoCams;
    }

    @NotNull
    private static AutoCamBatchDto getBooleanIntegerMap(Map<String, List<CamAutoErrorModel>> modelErrorMap, Map.Entry<String, List<OrderAutoCam>> map, Map<String, OrderCamNcFile> ncMap) {
        List<OrderAutoCam> orderAutoCams = map.getValue();
        int allNum = 0;
        int failNum = 0;
        int generateNcNum = 0;
        int notGenerateNcNum = 0;
        AutoCamBatchDto autoCamBatchDto = new AutoCamBatchDto();
        for (OrderAutoCam orderAutoCam : orderAutoCams) {
            if (orderAutoCam.getNcFileIds() != null) {
                Set<String> modelIds = new HashSet<>();
                for (String ncFileId : orderAutoCam.getNcFileIds()) {
                    OrderCamNcFile orderCamNcFile = ncMap.get(ncFileId);
                    modelIds.addAll(orderCamNcFile.getModelIdList());
                }
                // Distinct models across all of a run's NC files: files covering [m1, m2] and [m2,
                // m3] add 3, not 4.
                generateNcNum += modelIds.size();
            } else if (orderAutoCam.getNcFileId() != null) {
                OrderCamNcFile orderCamNcFile = ncMap.get(orderAutoCam.getNcFileId());
                generateNcNum += orderCamNcFile.getModelIdList().size();
            } else notGenerateNcNum += orderAutoCam.getModelIds().size();
            // Set on every pass, but all runs in the group share one batch id, so the value is the
            // same each time.
            autoCamBatchDto.setAutoCamBatchId(orderAutoCam.getAutoCamBatchId());
            allNum += orderAutoCam.getModelIds().size();
            if (orderAutoCam.getStatus() == OrderAutoCamStatusEnum.COMPLETED.code || orderAutoCam.getStatus() == OrderAutoCamStatusEnum.TO_BE_CONFIRMED.code) {
                // A completed or to-be-confirmed run with no error documents adds nothing to
                // failNum. The continue is safe because the CAM_FAIL check below cannot match
                // these statuses.
                if (modelErrorMap.get(orderAutoCam.getId()) == null) continue;
                failNum += modelErrorMap.get(orderAutoCam.getId()).size();
            }
            if (orderAutoCam.getStatus() == OrderAutoCamStatusEnum.CAM_FAIL.code) {
                failNum += orderAutoCam.getModelIds().size();
            }
        }
        // Only four statuses are counted here, so obsolete or deleted runs still add to allNum but
        // to none of these run counts. Worked case: a completed run with 3 models and 1 error
        // model, plus a CAM_FAIL run with 2 models and no NC, give confirmedNum 1, completed 1,
        // successNum 5−3=2, failNum 3, generateNcNum 3 if its NC covers all three, and
        // notGenerateNcNum 2+3=5.
        Map<Integer, List<OrderAutoCam>> orderAutoMap = orderAutoCams.stream().collect(Collectors.groupingBy(OrderAutoCam::getStatus));
        int fail = orderAutoMap.get(OrderAutoCamStatusEnum.CAM_FAIL.code) == null ? 0 : orderAutoMap.get(OrderAutoCamStatusEnum.CAM_FAIL.code).size();
        int toBeConfirmed = orderAutoMap.get(OrderAutoCamStatusEnum.TO_BE_CONFIRMED.code) == null ? 0 : orderAutoMap.get(OrderAutoCamStatusEnum.TO_BE_CONFIRMED.code).size();
        int completed = orderAutoMap.get(OrderAutoCamStatusEnum.COMPLETED.code) == null ? 0 : orderAutoMap.get(OrderAutoCamStatusEnum.COMPLETED.code).size();
        int progress = orderAutoMap.get(OrderAutoCamStatusEnum.IN_PROGRESS.code) == null ? 0 : orderAutoMap.get(OrderAutoCamStatusEnum.IN_PROGRESS.code).size();
        autoCamBatchDto.setConfirmedNum(fail + toBeConfirmed);
        autoCamBatchDto.setCompleted(completed);
        autoCamBatchDto.setInProgressNum(progress);
        // Clamped at zero, because error documents and CAM_FAIL model counts can add up to more
        // than the batch's model total.
        autoCamBatchDto.setSuccessNum(Math.max(allNum - failNum, 0));
        autoCamBatchDto.setFailNum(failNum);
        autoCamBatchDto.setGenerateNcNum(generateNcNum);
        autoCamBatchDto.setNotGenerateNcNum(notGenerateNcNum + failNum);
        return autoCamBatchDto;
    }

    /**
     * Leaves out deleted runs but keeps obsolete ones.
     */
    @Override
    public List<OrderAutoCam> getByAutoCamBatchId(String autoCamBatchId) {
        return lambdaQuery()
                .eq(OrderAutoCam::getAutoCamBatchId, autoCamBatchId)
                .ne(OrderAutoCam::getStatus, OrderAutoCamStatusEnum.DELETED.code)
                .list();
    }

    /**
     * Builds the detail view. It starts from the run's own fields, adds material, scale, colour
     * and specifications from the cam and its jigs, then the machine, silo, jig and lot number,
     * then the models with center points and pass/fail flags, the NC files and the three error
     * lists, and last the milling-confirm and model-reuse flags. The run, its cam and the cam's
     * strategy machine config must all exist.
     */
    @Override
    public OrderAutoCamDetailResp getDetailById(String id) {
        OrderAutoCam orderAutoCam = getById(id);
        OrderAutoCamDetailResp orderAutoCamDetailResp = new OrderAutoCamDetailResp();
        orderAutoCamDetailResp.setId(orderAutoCam.getId());
        orderAutoCamDetailResp.setOrderId(orderAutoCam.getOrderId());
        orderAutoCamDetailResp.setAutoCamBatchId(orderAutoCam.getAutoCamBatchId());
        orderAutoCamDetailResp.setCamId(orderAutoCam.getCamId());
        orderAutoCamDetailResp.setStatus(orderAutoCam.getStatus());
        orderAutoCamDetailResp.setImage(orderAutoCam.getImage());
        orderAutoCamDetailResp.setPrintImage(orderAutoCam.getPrintImage());
        orderAutoCamDetailResp.setGmtCreate(orderAutoCam.getGmtCreate());
        orderAutoCamDetailResp.setCompleteTime(orderAutoCam.getCompleteTime());
        orderAutoCamDetailResp.setNcFileId(orderAutoCam.getNcFileId());
        orderAutoCamDetailResp.setNcFileIds(orderAutoCam.getNcFileIds());
        orderAutoCamDetailResp.setStaffId(orderAutoCam.getStaffId());
        orderAutoCamDetailResp.setButton(orderAutoCam.getButton());
        OrderCam orderCam = orderCamService.getById(orderAutoCam.getCamId());
        orderAutoCamDetailResp.setMaterialName(orderCam.getMaterialName());
        orderAutoCamDetailResp.setUserMaterialName(orderCam.getUserMaterialName());
        orderAutoCamDetailResp.setBrand(orderCam.getBrand());
        orderAutoCamDetailResp.setCategory(orderCam.getCategory());

        // The single scale value is always filled in through DataUtils, and zirconia round cakes
        // may then add per-axis values on top of it.
        orderAutoCamDetailResp.setEnlargeScale(DataUtils.endZeroEnlargeScale(orderCam.getEnlargeScale()));
        // Needs a non-null material name, since it is compared without case against "Zirconia".
        if (orderCam.getType() == EmbryopieceEnum.ROUND_CAKES.getCode() && orderCam.getMaterialName().equalsIgnoreCase("Zirconia")) {
            uniformScalingRound(orderCam, orderAutoCamDetailResp);
        }

        orderAutoCamDetailResp.setColorName(orderCam.getColorName());
        orderAutoCamDetailResp.setBatch(orderCam.getBatch());
        orderAutoCamDetailResp.setSpecification(orderCam.getSpecification());
        orderAutoCamDetailResp.setType(orderCam.getType());
        List<String> specifications = new ArrayList<>();
        // A round cake has one specification taken from the cam. Other blank types take one
        // specification per jig and the first jig's colour, so such a cam must have at least one
        // jig.
        if (orderCam.getType() == EmbryopieceEnum.ROUND_CAKES.getCode()) {
            specifications.add(orderCam.getSpecification());
        } else {
            List<OrderCamJig> orderCamJigs = orderCamJigService.getByCamId(orderAutoCam.getCamId());
            List<String> specification = orderCamJigs.stream().map(OrderCamJig::getSpecification).toList();
            specifications.addAll(specification);
            orderAutoCamDetailResp.setColorName(orderCamJigs.getFirst().getColorName());
            List<NoRoundSpecificationDto> list = BeanCopierUtil.copyList(orderCamJigs, NoRoundSpecificationDto.class);
            orderAutoCamDetailResp.setNoRoundSpecifications(list);
        }
        orderAutoCamDetailResp.setSpecifications(specifications);
        orderAutoCamDetailResp.setEquipmentName(orderCam.getEquipmentName());
        orderAutoCamDetailResp.setEquipmentId(orderCam.getEquipmentId());
        orderAutoCamDetailResp.setDummy(orderCam.getDummy());

        // 自动上料的情况下，才有砧料机
        StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getById(orderCam.getStrategyMachineId());
        // Silo is filled in only when the machine config has automatic blank loading, and null
        // otherwise.
        orderAutoCamDetailResp.setSilo(strategyMachineConfig.getIsBlankAuto() ? orderCam.getSilo() : null);
        orderAutoCamDetailResp.setStrategyMachineId(strategyMachineConfig.getId());
        orderAutoCamDetailResp.setStrategyMachineType(strategyMachineConfig.getType());
        orderAutoCamDetailResp.setStrategyMachineName(strategyMachineConfig.getName());
        orderAutoCamDetailResp.setJigName(blankService.getJigNameByCamId(orderAutoCam.getCamId()));
        Blank blank = blankService.getByCamId(orderAutoCam.getCamId());
        if (blank != null) {
            orderAutoCamDetailResp.setLotNumber(blank.getLotNumber());
        }
        List<OrderModel> models = orderModelService.getByIds(orderAutoCam.getModelIds());
        List<AutoCamModelDto> autoCamModels = BeanCopierUtil.copyList(models, AutoCamModelDto.class);
        List<CamModelDto> camModels = orderAutoCam.getCamModels();
        if (!ObjectUtils.isEmpty(camModels)) {
            // Models without a center point are left out. A model id that appears twice in
            // camModels would make toMap throw.
            Map<String, List<BigDecimal>> map = camModels
                    .stream()
                    .filter(m -> m.getCenterPoint() != null)
                    .collect(Collectors
                            .toMap(CamModelDto::getModelId, CamModelDto::getCenterPoint));
            for (AutoCamModelDto autoCamModel : autoCamModels) {
                if (map.get(autoCamModel.getId()) == null) {
                    continue;
                }
                // toPlainString avoids scientific notation: [1.5, 1E+3, 0.25] becomes
                // "1.5,1000,0.25".
                String centerPoint = map
                        .get(autoCamModel.getId())
                        .stream()
                        .map(BigDecimal::toPlainString)
                        .collect(Collectors.joining(","));
                autoCamModel.setCenterPoint(centerPoint);
            }
        }
        if (!ObjectUtils.isEmpty(orderAutoCam.getNcFileIds())) {
            List<OrderCamNcFile> ncFiles = orderCamNcFileService.getByIds(orderAutoCam.getNcFileIds());
            List<OrderAutoCamDetailResp.NcFileDto> ncFileDtoList = BeanCopierUtil.copyList(ncFiles, OrderAutoCamDetailResp.NcFileDto.class);
            orderAutoCamDetailResp.setNcFileDtoList(ncFileDtoList);
        }
        Query query = new Query();
        query.addCriteria(Criteria.where("orderAutoCamId").is(id));
        List<CamAutoErrorModel> camAutoErrorModelList = mongoTemplate.find(query, CamAutoErrorModel.class);
        orderAutoCamDetailResp.setCamAutoErrorModelList(camAutoErrorModelList);
        List<CamAutoErrorCollet> camAutoErrorColletList = mongoTemplate.find(query, CamAutoErrorCollet.class);
        orderAutoCamDetailResp.setCamAutoErrorColletList(camAutoErrorColletList);
        List<CamAutoErrorNc> camAutoErrorNc = mongoTemplate.find(query, CamAutoErrorNc.class);
        orderAutoCamDetailResp.setCamAutoErrorNcList(camAutoErrorNc);
        // Every model starts as passed, and any model with an error document is then switched to
        // failed.
        autoCamModels.forEach(e -> e.setStatus(Boolean.TRUE));
        if (!ObjectUtils.isEmpty(camAutoErrorModelList)) {
            Set<String> modelIds = camAutoErrorModelList.stream().map(CamAutoErrorModel::getModelId).collect(Collectors.toSet());
            autoCamModels.forEach(e -> e.setStatus(modelIds.contains(e.getId()) ? Boolean.FALSE : Boolean.TRUE));
        }
        orderAutoCamDetailResp.setAutoCamModels(autoCamModels);
        OrderCamNcFile orderCamNcFile = orderCamNcFileService.getById(orderAutoCam.getNcFileId());
        // When there is no NC file, the flag is FALSE rather than null.
        orderAutoCamDetailResp.setAutoMillingConfirm(ObjectUtils.isEmpty(orderCamNcFile) ? Boolean.FALSE : orderCamNcFile.getAutoMillingConfirm());
        // 存在重复使用的模型
        List<String> modelIds = orderCamDetailService.getModelIdsByCamId(orderAutoCam.getCamId());
        // With no detail model ids for the cam, isUseOldModel is left unset.
        if (modelIds.isEmpty()) {
            return orderAutoCamDetailResp;
        }
        // TRUE when any model of the run is missing from the cam's detail list. Run models [m1,
        // m2] against detail [m1] give [m2], so the flag is TRUE.
        List<String> collect = orderAutoCam.getModelIds().stream().filter(e -> !modelIds.contains(e)).toList();
        orderAutoCamDetailResp.setIsUseOldModel(!collect.isEmpty());
        return orderAutoCamDetailResp;
    }

    // 圆饼时，存在缩放比独立存储的情况
    private static void uniformScalingRound(OrderCam orderCam, OrderAutoCamDetailResp camDetailResp) {
        // Reads the round-cake settings from the cam's JSON config with fastjson. A missing
        // uniform-scaling value is treated as uniform scaling, with no per-axis values.
        Embryopiece.RoundCake roundCake = JSON.parseObject(orderCam.getConfigJson(), Embryopiece.RoundCake.class);
        if (roundCake.getIsUniformScaling().getValue() == null) {
            camDetailResp.setIsUniformScaling(true);
            return;
        }
        camDetailResp.setIsUniformScaling((Boolean) roundCake.getIsUniformScaling().getValue());
        // Per-axis X, Y and Z scales are filled in only when uniform scaling is explicitly false.
        if (!camDetailResp.getIsUniformScaling()) {
            camDetailResp.setEnlargeScaleX(String.valueOf(roundCake.getEnlargeScaleX().getValue()));
            camDetailResp.setEnlargeScaleY(String.valueOf(roundCake.getEnlargeScaleY().getValue()));
            camDetailResp.setEnlargeScaleZ(String.valueOf(roundCake.getEnlargeScaleZ().getValue()));
        }
    }

    /**
     * Takes the edit lock for the current staff member by storing the button value together with
     * the staff id from SecurityContext, then pushes the change.
     */
    @Override
    public void updateButton(String id, Integer button) {
        lambdaUpdate()
                .set(OrderAutoCam::getButton, button)
                .set(OrderAutoCam::getStaffId, SecurityContext.getStaffId())
                .eq(OrderAutoCam::getId, id)
                .update();
        pushButton(id);
    }

    /**
     * Reloads the run after the write, so the push carries its current orderId and batch id.
     */
    private void pushButton(String id) {
        OrderAutoCam orderAutoCam = getById(id);
        messagePushService.pushAutoCamButton(id, orderAutoCam.getOrderId(), orderAutoCam.getAutoCamBatchId());
    }

    /**
     * Uses MongoTemplate with Update.set so that button and staffId are written as explicit nulls,
     * which releases the lock. Spring Data maps the "id" criterion to the document's _id.
     */
    @Override
    public void updateReleaseButton(String id) {
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(id));
        Update update = new Update();
        update.set("button", null);
        update.set("staffId", null);
        mongoTemplate.updateFirst(query, update, OrderAutoCam.class);
        pushButton(id);
    }

    /**
     * Splits the run's models into passed (TRUE key) and failed (FALSE key) by their error
     * documents. Model ids must be numeric strings, because Integer.valueOf parses them. With no
     * errors the map has only the TRUE key. Example: models ["1","2","3"] with an error on "2"
     * give {false=[2], true=[1,3]}.
     */
    @Override
    public Map<Boolean, List<Integer>> getMillingConfirmModelIds(String id) {
        Map<Boolean, List<Integer>> map = new HashMap<>();
        OrderAutoCam orderAutoCam = getById(id);
        List<Integer> modelIds = orderAutoCam.getModelIds().stream().map(Integer::valueOf).collect(Collectors.toList());
        Query query = new Query();
        query.addCriteria(Criteria.where("orderAutoCamId").is(id));
        List<CamAutoErrorModel> camAutoErrorModelList = mongoTemplate.find(query, CamAutoErrorModel.class);
        if (ObjectUtils.isEmpty(camAutoErrorModelList)) {
            map.put(Boolean.TRUE, modelIds);
            return map;
        }
        List<Integer> errorModelIds = camAutoErrorModelList.stream().map(CamAutoErrorModel::getModelId).toList().stream().map(Integer::valueOf).collect(Collectors.toList());
        map.put(Boolean.FALSE, errorModelIds);
        List<Integer> collect = modelIds.stream().filter(e -> !errorModelIds.contains(e)).collect(Collectors.toList());
        map.put(Boolean.TRUE, collect);
        return map;
    }

    @Override
    public List<AutoCamModelDto> getNoFoundModels(List<String> modelIds) {
        // Null or empty input gives null, not an empty list.
        if (ObjectUtils.isEmpty(modelIds)) return null;
        List<OrderModel> models = orderModelService.getByIds(modelIds);
        // Rounds each loaded model's CAD height to 2 places, half up, before copying, so 12.345
        // becomes 12.35. Every model needs a height.
        models.forEach(e -> e.setCadModelHeight(e.getCadModelHeight().setScale(2, RoundingMode.HALF_UP)));
        List<AutoCamModelDto> autoCamModels = BeanCopierUtil.copyList(models, AutoCamModelDto.class);

        // Only the first non-null user material is looked up, and its shape type is applied to
        // every returned model.
        List<String> userMaterialIds = models.stream().map(OrderModel::getUserMaterialId).filter(Objects::nonNull).toList();
        if (!userMaterialIds.isEmpty()) {
            UserMaterial userMaterial = userMaterialService.getById(userMaterialIds.getFirst());
            autoCamModels.forEach(e -> e.setShapeType(userMaterial.getShapeType()));
        }
        return autoCamModels;
    }

    /**
     * Replaces the run's whole model id list; nothing is merged with the stored list.
     */
    @Override
    public void updateModelIds(String id, List<String> modelIds) {
        lambdaUpdate()
                .set(OrderAutoCam::getModelIds, modelIds)
                .eq(OrderAutoCam::getId, id)
                .update();
    }
}
