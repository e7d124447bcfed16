/*
 * Drives the milling machines: it checks each operator command, sends it to the machine through
 * the network handler services, and answers the machine's NC callbacks by updating NC file, CAM
 * queue, order and equipment records. Nearly every method first loads the Equipment and addresses
 * the machine with a SocketBaseReq built from its cncMark and serial. After any change to queue
 * state, the machine's queue is refreshed with onlineInfoCommandService.hasChanged and a
 * CAM_QUEUE_CHANGE message goes to the "cnc" websocket topic. When an NC finishes,
 * handleDcAutoProcess may start the next NC of the same CAM or another loaded CAM queue. Before
 * such a start it may ask the machine for the download status up to five times, waiting one second
 * after each request.
 */
package com.prinono.dentalstation.service.impl;

import com.prinono.cnc.networkhandler.model.dto.KnifeDto;
import com.prinono.cnc.networkhandler.model.request.KnivesReq;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;
import com.prinono.cnc.networkhandler.operation.ActionService;
import com.prinono.cnc.networkhandler.operation.InfoCommandService;
import com.prinono.cnc.networkhandler.operation.OnlineInfoCommandService;
import com.prinono.cnc.networkhandler.operation.SiloInfoCommandService;
import com.prinono.dentalstation.entity.dto.EquipmentKnivesDto;
import com.prinono.dentalstation.entity.dto.ForkCamDto;
import com.prinono.dentalstation.entity.entity.mongo.AutoMillConfig;
import com.prinono.dentalstation.entity.entity.mongo.CamQueue;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.entity.entity.mongo.EquipmentKnife;
import com.prinono.dentalstation.entity.entity.mongo.EquipmentSilo;
import com.prinono.dentalstation.entity.entity.mongo.OnlineSysEquipment;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.enums.CamQueueStatusEnum;
import com.prinono.dentalstation.entity.enums.EquipmentLockType;
import com.prinono.dentalstation.entity.enums.EquipmentStatusEnum;
import com.prinono.dentalstation.entity.enums.EquipmentTypeEnum;
import com.prinono.dentalstation.entity.enums.NCDownLoadStatus;
import com.prinono.dentalstation.entity.enums.NCStatusEnum;
import com.prinono.dentalstation.entity.request.ReprocessReq;
import com.prinono.dentalstation.entity.request.SiloRefuelingReq;
import com.prinono.dentalstation.entity.request.SpecifiedEquipmentReq;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.repository.OnlineSysEquipmentRepository;
import com.prinono.dentalstation.service.AutoMillConfigService;
import com.prinono.dentalstation.service.CamQueueService;
import com.prinono.dentalstation.service.CncHistoryService;
import com.prinono.dentalstation.service.CncOptRecordService;
import com.prinono.dentalstation.service.CncService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.EquipmentSiloService;
import com.prinono.dentalstation.service.MessageWebSocketService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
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
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class CncServiceImpl implements CncService {

    @Autowired
    private EquipmentService equipmentService;

    @Autowired
    private EquipmentSiloService equipmentSiloService;

    @Autowired
    private OrderCamService orderCamService;

    @Autowired
    private CamQueueService camQueueService;

    @Autowired
    private OrderCamNcFileService orderCamNcFileService;

    @Autowired
    private ActionService actionService;

    @Autowired
    private InfoCommandService infoCommandService;

    @Autowired
    private SiloInfoCommandService siloInfoCommandService;

    @Autowired
    private MessageWebSocketService messageWebSocketService;

    @Autowired
    private CncHistoryService cncHistoryService;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private OnlineInfoCommandService onlineInfoCommandService;

    @Autowired
    private OrderOperationService orderOperationService;

    @Autowired
    private CncOptRecordService cncOptRecordService;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private OrderService orderService;

    /**
     * Refers to this service's own bean; ncRemoveCallback calls cancel through this field, not as
     * a direct call on this object.
     */
    @Autowired
    private CncService cncService;

    @Autowired
    private AutoMillConfigService autoMillConfigService;

    @Autowired
    private OnlineSysEquipmentRepository onlineSysEquipmentRepository;

    /**
     * Checks run in this order: machine online, not calibrating, not faulted, queue's silo
     * confirmed as loaded, NC file downloaded. The first failed check throws a GlobalException, so
     * no start command reaches the machine and no operation record is written.
     */
    @Override
    public Boolean start(String equipmentId, String camQueueId, String ncFileId) {

        Equipment equipment = equipmentService.getById(equipmentId);

        //判断是否合适加工
        if (equipment.getOnlineStatus() == 1) {
            // An onlineStatus of 1 counts as offline; handleEquipmentOffline writes this same
            // value.
            throw GlobalException.except(StateCode.CAN_NOT_CNC.code, "无法开始加工，加工机已离线");
        }
        if (equipment.getEquipmentStatus() == EquipmentStatusEnum.CALIBRATION.code) {
            throw GlobalException.except(StateCode.CAN_NOT_CNC.code, "无法开始加工，加工机正在校准中");
        }
        if (equipment.getEquipmentStatus() == EquipmentStatusEnum.FAULT.code) {
            throw GlobalException.except(StateCode.CAN_NOT_CNC.code, "无法开始加工，加工机已故障");
        }

        CamQueue camQueue = camQueueService.getById(camQueueId);

        // The silo is found by equipment id plus the silo code stored on the queue entry, so the
        // queue's silo code must match a silo of this machine.
        EquipmentSilo silo = equipmentSiloService.getBySiloCode(equipmentId, camQueue.getSiloCode());

        if (!silo.getIsConfirm()) {
            throw GlobalException.except(StateCode.CAN_NOT_CNC.code, "料盘无料");
        }

        OrderCamNcFile ncFile = orderCamNcFileService.getById(ncFileId);
        // If the stored file is not marked DOWNLOADED, a download-status request is sent to the
        // machine before NC_NOT_DOWNLOADED is thrown. The stored record is not changed here.
        if (!Objects.equals(NCDownLoadStatus.DOWNLOADED.getCode(), ncFile.getNcDownloadStatus())) {
            infoCommandService.ncDownloadStatus(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()), Long.valueOf(ncFile.getId()));
            throw GlobalException.except(StateCode.NC_NOT_DOWNLOADED);
        }

        SocketBaseReq socketBaseReq = new SocketBaseReq();
        socketBaseReq.setHardwareCode(equipment.getSerial());
        socketBaseReq.setSid(equipment.getCncMark());

        // The NC id is sent as a Long, so a non-numeric ncFileId throws NumberFormatException from
        // Long.valueOf.
        Boolean started = actionService.start(socketBaseReq, Long.valueOf(ncFileId));

        // An operation record is saved only when the machine accepts the start. The staff id may
        // be null when no staff is in the security context.
        if (started) {
            cncOptRecordService.saveRecord(SecurityContext.getStaffIdOrNull(), ncFileId);
        }
        return started;
    }

    /**
     * The PAUSE lock is set before suspend is sent, so it stays set even when suspend returns
     * false. camQueueId and ncFileId are not read.
     */
    @Override
    public Boolean pause(String equipmentId, String camQueueId, String ncFileId) {

        Equipment equipment = equipmentService.getById(equipmentId);

        //set pause lock
        equipmentService.setEquipmentLock(equipmentId, true, EquipmentLockType.PAUSE.code);

        SocketBaseReq socketBaseReq = new SocketBaseReq();
        socketBaseReq.setHardwareCode(equipment.getSerial());
        socketBaseReq.setSid(equipment.getCncMark());

        return actionService.suspend(socketBaseReq);
    }

    /**
     * The reset command and the clearing of process info always happen. The result is true only
     * when a camQueueId is given, resetQueue succeeds and the machine refresh reports a change.
     * Only then is CAM_QUEUE_CHANGE pushed.
     */
    @Override
    public Boolean reset(String equipmentId, String camQueueId, String ncFileId) {

        Equipment equipment = equipmentService.getById(equipmentId);

        SocketBaseReq socketBaseReq = SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial());
        actionService.reset(socketBaseReq);

        equipmentService.clearEquipmentProcessInfo(equipmentId);

        log.info("加工重置刷新cnc加工列表");
        Boolean result = false;
        if (StringUtils.hasText(camQueueId)) {
            if (camQueueService.resetQueue(camQueueId)) {
                result = onlineInfoCommandService.hasChanged(socketBaseReq);
                if (result) {
                    messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, equipment.getId());
                }
            }
        }
        return result;
    }

    @Override
    public Boolean makeZero(String equipmentId) {

        Equipment equipment = equipmentService.getById(equipmentId);

        SocketBaseReq socketBaseReq = SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial());

        log.info("加工机回零,设备识别码{}", equipment.getSerial());
        return actionService.makeZero(socketBaseReq);
    }

    /**
     * Removes a CAM queue entry that has not started yet. A missing entry or a status other than
     * NOT_STARTED throws CANCEL_CNC_FAIL before anything is changed.
     */
    @Override
    public Boolean cancel(String equipmentId, String camQueueId) {

        Equipment equipment = equipmentService.getById(equipmentId);

        CamQueue camQueue = camQueueService.getById(camQueueId);

        if (ObjectUtils.isEmpty(camQueue)) {
            throw GlobalException.except(StateCode.CANCEL_CNC_FAIL.code, "CAM订单已被删除");
        }

        EquipmentSilo silo = equipmentSiloService.getBySiloCode(equipmentId, camQueue.getSiloCode());

        if (camQueue.getCamQueueStatus() != CamQueueStatusEnum.NOT_STARTED.code) {
            throw GlobalException.except(StateCode.CANCEL_CNC_FAIL.code, "CAM订单不是初始状态");
        }

        // 槽位锁定,取消原单外其他订单不做解锁

        if (Boolean.TRUE.equals(silo.getIsConfirm()) && camQueue.getCamId().equals(silo.getCamId())) {
            // Example: silo 3 is confirmed and holds CAM B, and queue entry A is cancelled. Silo 3
            // keeps its material, because unCharge runs only for the CAM actually loaded there.
            equipmentSiloService.unCharge(camQueue.getEquipmentId(), camQueue.getSiloCode());
        }

        // Sets the specified flag to true on the NC files of this CAM, and does so before the
        // queue entry is deleted.
        orderCamNcFileService.batchUpdateNcSpecifiedByCamId(camQueue.getCamId(), true);

        camQueueService.removeById(camQueueId);

        SocketBaseReq socketBaseReq = SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial());
        // The result reports whether the machine refresh saw a change, not whether the cancel
        // worked; the entry is already removed at this point.
        Boolean result = onlineInfoCommandService.hasChanged(socketBaseReq);
        if (result) {
            messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, equipment.getId());
        }
        return result;
    }

    /**
     * Finds the queue entry through the NC file's camId and cancels it on that entry's equipment.
     * All of cancel's checks apply, so removing an NC whose queue has already started throws
     * CANCEL_CNC_FAIL.
     */
    @Override
    public void ncRemoveCallback(String ncFileId) {
        OrderCamNcFile ncFile = orderCamNcFileService.getById(ncFileId);
        CamQueue camQueue = camQueueService.getByCamId(ncFile.getCamId());
        cncService.cancel(camQueue.getEquipmentId(), camQueue.getId());
    }

    /**
     * Marks the NC as IN_PROGRESS and processed, and records its start time, which
     * ncFinishCallback later uses to compute machining time. It then marks the whole queue entry
     * IN_PROGRESS before refreshing the machine and pushing the change.
     */
    @Override
    public void ncStartCallback(String ncFileId) {

        OrderCamNcFile ncFile = orderCamNcFileService.getById(ncFileId);
        CamQueue camQueue = camQueueService.getByCamId(ncFile.getCamId());
        Equipment equipment = equipmentService.getById(camQueue.getEquipmentId());

        orderCamNcFileService.updateNcStatus(ncFileId, NCStatusEnum.IN_PROGRESS.code);
        orderCamNcFileService.updateHasProcessed(ncFileId, true);
        orderCamNcFileService.updateNcStartTime(ncFileId, DateUtil.nowByStamp());
        camQueueService.updateStatus(camQueue.getId(), CamQueueStatusEnum.IN_PROGRESS.code);

        onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));
        messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, camQueue.getEquipmentId());
    }

    /**
     * Sets both the NC file and its queue entry to FAILED. Equipment process info is left as it
     * is, unlike in the finish and reset paths.
     */
    @Override
    public void ncFailedCallback(String ncFileId) {

        OrderCamNcFile ncFile = orderCamNcFileService.getById(ncFileId);
        CamQueue camQueue = camQueueService.getByCamId(ncFile.getCamId());
        Equipment equipment = equipmentService.getById(camQueue.getEquipmentId());

        orderCamNcFileService.updateNcStatus(ncFileId, NCStatusEnum.FAILED.code);
        camQueueService.updateStatus(camQueue.getId(), CamQueueStatusEnum.FAILED.code);

        onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));
        messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, camQueue.getEquipmentId());
    }

    /**
     * Sets both the NC file and its queue entry to PAUSED, then refreshes the machine queue and
     * notifies the "cnc" topic.
     */
    @Override
    public void ncPauseCallback(String ncFileId) {

        OrderCamNcFile ncFile = orderCamNcFileService.getById(ncFileId);
        CamQueue camQueue = camQueueService.getByCamId(ncFile.getCamId());
        Equipment equipment = equipmentService.getById(camQueue.getEquipmentId());

        orderCamNcFileService.updateNcStatus(ncFileId, NCStatusEnum.PAUSED.code);
        camQueueService.updateStatus(camQueue.getId(), CamQueueStatusEnum.PAUSED.code);

        onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));
        messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, camQueue.getEquipmentId());
    }

    /**
     * Only this callback tolerates a missing NC record, by logging it and returning. The order is:
     * mark COMPLETED, write history and milling records, update model and order state, try
     * automatic continuation, add machining time, clear process info, then refresh and push.
     */
    @Override
    public void ncFinishCallback(String ncFileId) {

        OrderCamNcFile ncFile = orderCamNcFileService.getById(ncFileId);
        if (ncFile == null) {
            log.error("加工完成的nc文件不存在：ncFileId：{}", ncFileId);
            return;
        }
        CamQueue camQueue = camQueueService.getByCamId(ncFile.getCamId());
        Equipment equipment = equipmentService.getById(camQueue.getEquipmentId());

        orderCamNcFileService.updateNcStatus(ncFileId, NCStatusEnum.COMPLETED.code);
        cncHistoryService.record(equipment.getId(), ncFile.getCamId(), ncFile.getId());
        orderOperationService.recordMillingFromCnc(ncFile);
        orderModelService.updateCncStatusByNc(ncFile, 2);
        orderService.autoFinishByModelIdsFromCnc(ncFile.getId(), ncFile.getModelIdList());

        // Runs before the time total and before clearing process info. If start throws inside it,
        // the exception leaves this method and the later steps are skipped.
        handleDcAutoProcess(equipment, camQueue);

        // The machining time added is now minus the NC start time written by ncStartCallback.
        equipmentService.updateProcessTimeTotal(equipment.getId(), handleProcessTimeTotal(ncFile.getStartTime()));
        equipmentService.clearEquipmentProcessInfo(equipment.getId());

        SocketBaseReq socketBaseReq = SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial());
        onlineInfoCommandService.hasChanged(socketBaseReq);
        messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, equipment.getId());
    }

    /**
     * Returns now minus startTime in DateUtil.nowByStamp units. For example, a start of 1000 and a
     * now of 4000 give 3000. A null start time is replaced by now, giving 0, so no time is added.
     */
    private long handleProcessTimeTotal(Long startTime) {
        if (ObjectUtils.isEmpty(startTime)) {
            startTime = DateUtil.nowByStamp();
        }
        return DateUtil.nowByStamp() - startTime;
    }

    /**
     * Handles a reset pressed on the machine itself. It clears process info and resets only the
     * first entry returned by getByEquipmentId. The machine is refreshed only when resetQueue
     * reports success.
     */
    @Override
    public void handleEquipmentReset(Equipment equipment) {
        log.info("cnc上点击了重置, 加工机id: {}", equipment.getId());
        equipmentService.clearEquipmentProcessInfo(equipment.getId());

        List<CamQueue> camQueueList = camQueueService.getByEquipmentId(equipment.getId());
        if (CollectionUtils.isEmpty(camQueueList)) {
            return;
        }

        CamQueue camQueue = camQueueList.get(0);
        if (camQueueService.resetQueue(camQueue.getId())) {
            SocketBaseReq socketBaseReq = SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial());
            onlineInfoCommandService.hasChanged(socketBaseReq);
            messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, equipment.getId());
        }
    }

    /**
     * Replaces the stored knife list for the machine that sent the request. Each KnifeDto is
     * copied into an EquipmentKnife tagged with the equipment id, and the autoChange flag is saved
     * on the equipment.
     */
    @Override
    public void handleSaveKnives(KnivesReq req) {
        Equipment equipment = equipmentService.getBySerial(req.getHardwareCode());

        List<EquipmentKnife> list = new ArrayList<>();
        for (KnifeDto dto : req.getKnives()) {
            EquipmentKnife knife = BeanCopierUtil.copy(dto, EquipmentKnife.class);
            knife.setEquipmentId(equipment.getId());
            list.add(knife);
        }

        // 加工机 自动换刀状态更新
        equipmentService.updateAutoChange(equipment.getId(), req.getAutoChange());

        Query query = Query.query(Criteria.where("equipmentId").is(equipment.getId()));
        // All stored knives of this equipment are deleted before the new list is inserted, so
        // knives missing from the request no longer appear in getKnives.
        mongoTemplate.remove(query, EquipmentKnife.class);
        mongoTemplate.insertAll(list);
    }

    /**
     * Marks the equipment offline, then looks only at the first queue entry from getFirst. Entries
     * in any other position keep their status.
     */
    @Override
    public void handleEquipmentOffline(String equipmentId) {

        equipmentService.updateOnlineStatus(equipmentId, 1);

        CamQueue camQueue = camQueueService.getFirst(equipmentId);
        if (camQueue == null) {
            return;
        }

        //如果正在加工的队列离线了，立即将队列状态置为未开始，将加工中和暂停的nc状态置为未开始
        if (camQueue.getCamQueueStatus() == CamQueueStatusEnum.IN_PROGRESS.code
                || camQueue.getCamQueueStatus() == CamQueueStatusEnum.PAUSED.code) {

            List<OrderCamNcFile> ncFiles = orderCamNcFileService.getNeedCncFile(camQueue.getEquipmentId(), Collections.singletonList(camQueue.getCamId()));
            // Only NC files that are IN_PROGRESS or PAUSED are reset. For example, with statuses
            // COMPLETED, IN_PROGRESS and NOT_STARTED, only the second one goes back to
            // NOT_STARTED.
            List<String> ncIds = ncFiles.stream().filter(nc -> nc.getNcStatus() == NCStatusEnum.IN_PROGRESS.code || nc.getNcStatus() == NCStatusEnum.PAUSED.code).map(OrderCamNcFile::getId).collect(Collectors.toList());

            camQueueService.updateStatus(camQueue.getId(), CamQueueStatusEnum.NOT_STARTED.code);
            orderCamNcFileService.batchUpdateNcStatus(ncIds, NCStatusEnum.NOT_STARTED.code);
        }
    }


    /**
     * Built only from stored data: the knife records saved by handleSaveKnives and the equipment's
     * autoChange flag. The machine is not queried.
     */
    @Override
    public EquipmentKnivesDto getKnives(String equipmentId) {
        Equipment equipment = equipmentService.getById(equipmentId);
        Query query = new Query(Criteria.where("equipmentId").is(equipmentId));
        List<EquipmentKnife> knives = mongoTemplate.find(query, EquipmentKnife.class);

        EquipmentKnivesDto dto = new EquipmentKnivesDto();
        dto.setEquipmentId(equipmentId);
        dto.setAutoChange(equipment.getAutoChange());
        dto.setKnives(knives);
        return dto;
    }

    /**
     * Sends the given knives to the machine but takes autoChange from the stored equipment, so the
     * dto's own autoChange value is ignored. Nothing is written locally.
     */
    @Override
    public Boolean setKnives(EquipmentKnivesDto knives) {
        Equipment equipment = equipmentService.getById(knives.getEquipmentId());

        List<KnifeDto> list = BeanCopierUtil.copyList(knives.getKnives(), KnifeDto.class);

        KnivesReq req = new KnivesReq();
        req.setCncMark(equipment.getCncMark());
        req.setHardwareCode(equipment.getSerial());
        req.setAutoChange(equipment.getAutoChange());
        req.setKnives(list);

        return infoCommandService.knives(req);
    }

    /**
     * This and the following single-action methods look up the equipment, send one command, and
     * return the handler's Boolean unchanged, with no local state updated.
     */
    @Override
    public Boolean loose(String equipmentId) {
        Equipment equipment = equipmentService.getById(equipmentId);
        SocketBaseReq socketBaseReq = SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial());
        return actionService.loose(socketBaseReq);
    }

    @Override
    public Boolean sprayWater(String equipmentId) {
        Equipment equipment = equipmentService.getById(equipmentId);
        SocketBaseReq socketBaseReq = SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial());
        return actionService.sprayWater(socketBaseReq);
    }

    @Override
    public Boolean resetKnife(String equipmentId) {
        Equipment equipment = equipmentService.getById(equipmentId);
        SocketBaseReq socketBaseReq = SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial());
        return actionService.resetKnife(socketBaseReq);
    }

    @Override
    public Boolean cncClean(String equipmentId, String type) {
        Equipment equipment = equipmentService.getById(equipmentId);
        SocketBaseReq socketBaseReq = SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial());
        // The cleaning type string is passed to the machine unchanged.
        return actionService.clear(socketBaseReq, type);
    }

    @Override
    public Boolean disassembly(String equipmentId) {
        Equipment equipment = equipmentService.getById(equipmentId);
        SocketBaseReq socketBaseReq = SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial());
        return actionService.disassembly(socketBaseReq);
    }

    @Override
    public Boolean calibration(String equipmentId) {
        Equipment equipment = equipmentService.getById(equipmentId);
        SocketBaseReq socketBaseReq = SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial());
        return actionService.calibration(socketBaseReq);
    }

    @Override
    public Boolean resetManipulator(String equipmentId) {
        Equipment equipment = equipmentService.getById(equipmentId);
        SocketBaseReq socketBaseReq = SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial());
        return actionService.resetManipulator(socketBaseReq);
    }

    @Override
    public Boolean clearMillingCode(String equipmentId) {
        Equipment equipment = equipmentService.getById(equipmentId);
        return siloInfoCommandService.clearMillingCode(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));
    }

    @Override
    public Boolean refueling(SiloRefuelingReq req) {
        Equipment equipment = equipmentService.getById(req.getEquipmentId());
        SocketBaseReq baseReq = SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial());
        // The start and end values of the request are passed through to the silo refueling command
        // unchanged.
        return siloInfoCommandService.refueling(baseReq, req.getStart(), req.getEnd());
    }

    @Override
    public void autoMillConfig(Boolean alive, Boolean keepMemory) {

        autoMillConfigService.updateAutoMillConfig(alive, keepMemory);

    }

    @Override
    public AutoMillConfig queryAutoMillConfig() {

        return autoMillConfigService.queryAutoMillConfig();

    }

    /**
     * Resumes continuous milling after a pause prompt. CLOSE_MILL_PAUSE is pushed first, so the
     * prompt closes even if a later check throws. Only P53DC machines are accepted.
     */
    @Override
    public void continueMill(String serialCode, Boolean alive) {

        //推送前端关闭弹窗
        log.info("推送前端关闭弹窗");
        messageWebSocketService.pushTopic("cnc", MessageType.CLOSE_MILL_PAUSE, serialCode);

        Equipment equipment = equipmentService.getBySerial(serialCode);
        EquipmentTypeEnum equipmentTypeEnum = EquipmentTypeEnum.getBySubModel(equipment.getSubModel());
        if (!equipmentTypeEnum.equals(EquipmentTypeEnum.P53DC)) {
            throw new RuntimeException("加工机状态异常");
        }
        AutoMillConfig autoMillConfig = autoMillConfigService.queryAutoMillConfig();
        // Both alive and keepMemory are set to the alive argument.
        autoMillConfigService.updateAutoMillConfig(alive, alive);

        //查询加工机已装料的所有camId
        log.info("推送处理完毕，开始处理剩余逻辑，查找下一个已装料未完成CAM");
        // camIds are the CAMs whose silos on this machine are confirmed as loaded. If there are
        // none, or none of their queue entries is unfinished, a RuntimeException is thrown before
        // any queue changes.
        Set<String> camIds = equipmentSiloService.getConfirmCamIds(equipment.getId());
        if(camIds.size() == 0){
            log.info("查询已装料cam订单长度为0，未查询到已装料订单");
            throw new RuntimeException("未查询到符合条件队列");
        }

        //找到未完成的camQueue
        List<CamQueue> camQueues = camQueueService.getUnFinishedByCamIds(camIds);
        if(camQueues.size() == 0){
            log.info("未查询到未完成cam订单");
            throw new  RuntimeException("未查询符合条件未完成cam订单");
        }
        log.info("找到了下一个包含未完成NC的cam订单，执行连续加工,置顶当球按Cam订单");
        //查询加工机队列中最小的排队值
        Integer minSort = camQueueService.getCamQueueMinSort(equipment.getId());
        // Gives the first unfinished entry a sort one below the current minimum. For example, a
        // minimum of 3 gives the entry a sort of 2, after which the machine queue is refreshed.
        camQueueService.updateCamQueueSort(camQueues.get(0).getId(),minSort - 1);
        //更新队列
        onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));

        log.info("置顶完成，推送加工机，查找剩余未加工NC");
        // Looks for an NC of that CAM that has not been processed. When there is none, the entry
        // has already been moved to the top but nothing is started.
        OrderCamNcFile ncFile = orderCamNcFileService.getUnProcessNcFile(camQueues.get(0).getCamId());
        if(ncFile == null){
            log.info("状态异常，CAM状态为未完成，但是找不到剩余未加工完成的NC");
            throw new  RuntimeException("未查询到未完成NC");
        }
        //等待NC下载
        waitingNcDownLoadedStart(equipment,camQueues.get(0).getId(),ncFile);

    }

    /**
     * Machines one NC file again by forking its CAM onto the requested equipment and silo, with
     * only that file listed. It differs from specifiedEquipment only in the file list and in
     * passing false to forkCam.
     */
    @Override
    public void reprocess(ReprocessReq req) {

        OrderCamNcFile ncFile = orderCamNcFileService.getById(req.getNcFileId());
        if(ncFile==null){
            throw  GlobalException.except(StateCode.NO_NC_FILE);
        }
        ForkCamDto forkCam = new ForkCamDto();
        forkCam.setEquipmentId(req.getEquipmentId());
        forkCam.setSilo(req.getSilo());
        forkCam.setCamId(ncFile.getCamId());
        forkCam.setNcFileIds(Collections.singletonList(req.getNcFileId()));
        orderCamService.forkCam(forkCam,false);

    }

    @Override
    public void specifiedEquipment(SpecifiedEquipmentReq req) {

        ForkCamDto forkCam = new ForkCamDto();
        forkCam.setEquipmentId(req.getEquipmentId());
        forkCam.setSilo(req.getSilo());
        forkCam.setCamId(req.getCamId());
        forkCam.setNcFileIds(req.getNcFileIdList());
        // Forks the CAM with the caller's NC file list and passes true to forkCam.
        orderCamService.forkCam(forkCam,true);

    }

    /**
     * DC机器判断Nc是否可以自动加工
     */
    private void handleDcAutoProcess(Equipment equipment, CamQueue camQueue) {

        // NC有状态为未开始并且支持自动连续加工才允许自动加工
        List<OrderCamNcFile> needCncFileList = orderCamNcFileService.getNeedCncFile(Collections.singletonList(camQueue.getCamId()));
        // Takes the first NOT_STARTED NC of the same CAM, in the order getNeedCncFile returns
        // them.
        OrderCamNcFile nextCncFile = needCncFileList.stream().filter(f -> f.getNcStatus() == NCStatusEnum.NOT_STARTED.code).findFirst().orElse(null);
        if (nextCncFile != null) {
            // Only an explicit FALSE stops continuation; a null support flag lets it go on.
            if (Boolean.FALSE.equals(nextCncFile.getIsSupportContinuousMachining())) {
                return;
            }
            log.info("同cam订单连续加工 camQueueId:{}, ncFileId: {}", camQueue.getId(), nextCncFile.getId());
            // An NC that is not yet downloaded is polled through getDownLoadStatusFromCnc. If it
            // is still not downloaded after five one-second rounds, the method returns and nothing
            // is started.
            if (!Objects.equals(NCDownLoadStatus.DOWNLOADED.getCode(), nextCncFile.getNcDownloadStatus()) && !getDownLoadStatusFromCnc(equipment, nextCncFile, 1)) {
                log.info("NC文件还没有下载成功，无法执行连续加工，下载异常NC文件ID：" + nextCncFile.getId());
                return;
            }
            // Uses the full start checks, so an offline, faulted or unloaded machine throws here,
            // and the exception travels up through ncFinishCallback.
            this.start(equipment.getId(), camQueue.getId(), nextCncFile.getId());
        } else {
            // Reached when this CAM has no NOT_STARTED NC left. Machines with more than one silo
            // look for another CAM to run; single-silo machines only mark the entry COMPLETED.
            OnlineSysEquipment sysEquipment = onlineSysEquipmentRepository.getById(equipment.getSysId());
            if (sysEquipment.getSiloCount() > 1){
                Integer maxSort = camQueueService.getCamQueueMaxSortByEquipmentId(equipment.getId());
                // Example: with a max sort of 7, the finished entry becomes COMPLETED with sort 8.
                // With no max, it gets sort 2 and the method returns, because no other entries
                // remain.
                int updateSort = maxSort == null ? 1 : maxSort;
                camQueueService.updateCamQueueStatusWithSort(camQueue.getCamId(), CamQueueStatusEnum.COMPLETED.code,updateSort + 1);
                if (maxSort == null){
                    log.info("查找最大排序值无果，已无剩余要加工Cam订单");
                    return;
                }

                List<CamQueue> camQueueList = camQueueService.getByEquipmentIdSort(equipment.getId());

                List<CamQueue> chargeList = new ArrayList<>();
                //查询料仓信息
                Map<Integer, EquipmentSilo> siloCodeMap = equipmentSiloService.getSiloCodeMap(equipment.getId());
                // chargeList keeps, in the same order, the entries that are not completed and
                // whose silo is confirmed and holds that same CAM.
                for (CamQueue camQueueDto : camQueueList) {
                    EquipmentSilo silo = siloCodeMap.get(camQueueDto.getSiloCode());
                    if(camQueueDto.getCamQueueStatus().equals(CamQueueStatusEnum.COMPLETED.code)){
                        continue;
                    }
                    if (Boolean.TRUE.equals(silo.getIsConfirm()) && camQueueDto.getCamId().equals(silo.getCamId())) {
                        chargeList.add(camQueueDto);
                    }

                }

                AutoMillConfig autoMillConfig = autoMillConfigService.queryAutoMillConfig();

                // When alive is true, unloaded entries are skipped and the first loaded entry that
                // startMachining can start ends the search. If none can be started, nothing is
                // pushed.
                if(autoMillConfig.getAlive()){
                    for (CamQueue queue : chargeList) {
                        if(queue.getCamQueueStatus().equals(CamQueueStatusEnum.COMPLETED.code)){
                            continue;
                        }
                        if(startMachining(equipment,queue)){
                            return;
                        }
                    }
                    return;
                }else{
                    //如果队列全部取消
                    if(ObjectUtils.isEmpty(chargeList) || chargeList.size() == 0){
                        return;
                    }
                    //按队列顺序加工已装料的订单，遇到未装料的订单则推送暂停
                    for (CamQueue queue : camQueueList) {
                        EquipmentSilo silo = siloCodeMap.get(queue.getSiloCode());
                        if (Boolean.TRUE.equals(silo.getIsConfirm()) && queue.getCamId().equals(silo.getCamId())) {
                            if(queue.getCamQueueStatus().equals(CamQueueStatusEnum.COMPLETED.code)){
                                continue;
                            }
                            if(startMachining(equipment,queue)){
                                return;
                            }
                        } else {
                            messageWebSocketService.pushTopic("cnc",MessageType.CONTINUOUS_MILL_PAUSE,equipment.getSerial());
                            return;
                        }
                    }
                }
            }else{
                camQueueService.updateStatus(camQueue.getId(), CamQueueStatusEnum.COMPLETED.code);
            }
        }
    }

    /**
     * Returns true once start has been called for an entry; callers then stop searching. It
     * returns false when the entry is not NOT_STARTED or IN_PROGRESS, has no NOT_STARTED NC, or
     * its NC does not show as downloaded within five polls.
     */
    private boolean startMachining(Equipment equipment, CamQueue queue) {
        if(queue.getCamQueueStatus().equals(CamQueueStatusEnum.NOT_STARTED.code)
                || queue.getCamQueueStatus().equals(CamQueueStatusEnum.IN_PROGRESS.code)){
            // Unlike handleDcAutoProcess, this reads the NC files with getByCamId and takes the
            // first NOT_STARTED one in the order returned.
            List<OrderCamNcFile> ncFiles = orderCamNcFileService.getByCamId(queue.getCamId());
            OrderCamNcFile ncFile = ncFiles.stream().filter(f -> f.getNcStatus() == NCStatusEnum.NOT_STARTED.code).findFirst().orElse(null);
            if (ncFile == null) {
                return false;
            }
            Boolean flag = false;
            if (!ncFile.getNcDownloadStatus().equals(NCDownLoadStatus.DOWNLOADED.getCode())) {
                flag = getDownLoadStatusFromCnc(equipment,  ncFile, 1);
            } else {
                flag = true;
            }

            if (flag) {
                //更改状态，提高优先级
                log.info("更新队列顺序, camQueueId:{}", queue.getId());
                // Before the start, the entry goes back to NOT_STARTED with sort 1. This is keyed
                // by camId, the same way handleDcAutoProcess marks the finished CAM as COMPLETED.
                camQueueService.updateCamQueueStatusWithSort(queue.getCamId(), CamQueueStatusEnum.NOT_STARTED.code, 1);
                log.info("跨cam订单连续加工 camQueueId:{}, ncName: {}", queue.getId(),
                        ncFile.getName());
                this.start(equipment.getId(), queue.getId(), ncFile.getId());
                return true;
            } else {
                log.info("NC文件还没有下载成功，无法执行连续加工，下载异常NC文件ID：" + ncFile.getId());
            }
        }
        return false;
    }
    /**
     * Always polls the machine once, even when the stored record already says DOWNLOADED, so each
     * call waits at least one second. Only on success is the entry set to NOT_STARTED with sort 1
     * and start called.
     */
    private void waitingNcDownLoadedStart(Equipment equipment, String camQueueId, OrderCamNcFile ncFile){
        Boolean flag = getDownLoadStatusFromCnc(equipment, ncFile, 1);
        if (flag) {
            camQueueService.updateCamQueueStatusWithSort(ncFile.getCamId(), CamQueueStatusEnum.NOT_STARTED.code,1);
            log.info("NC文件已下载成功，可以执行加工，camQueue:{} , ncFileId: {}",camQueueId,ncFile.getId());
            this.start(equipment.getId(), camQueueId, ncFile.getId());
        } else {
            log.info("NC文件还没有下载成功，无法执行连续加工，下载异常NC文件ID：" + ncFile.getId());
        }
    }

    /**
     * count starts at 1 and goes up by one per recursive call, so there are at most five rounds.
     * Each round sends a status request, sleeps one second and re-reads the record. It returns
     * true on the first DOWNLOADED status, or false after the fifth miss, about five seconds in.
     */
    private Boolean getDownLoadStatusFromCnc(Equipment equipment, OrderCamNcFile nextCncFile, Integer count) {
        if (count > 5) {
            return false;
        }
        //向加工机查询nc文件下载状态
        infoCommandService.ncDownloadStatus(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()), Long.valueOf(nextCncFile.getId()));
        try {
            // Blocks the calling thread. An interrupt is rethrown wrapped in a RuntimeException,
            // which ends the polling.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // The request's return value is not used; only the stored record is checked, so the status
        // has to be updated in storage by another path during the sleep.
        OrderCamNcFile judgeDownStatusNc = orderCamNcFileService.getById(nextCncFile.getId());
        if (!judgeDownStatusNc.getNcDownloadStatus().equals(NCDownLoadStatus.DOWNLOADED.getCode())) {
            return getDownLoadStatusFromCnc(equipment, nextCncFile, count + 1);
        }
        nextCncFile = judgeDownStatusNc;

        return nextCncFile.getNcDownloadStatus().equals(NCDownLoadStatus.DOWNLOADED.getCode());
    }

}
