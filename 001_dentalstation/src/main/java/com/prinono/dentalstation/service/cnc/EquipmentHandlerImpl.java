/*
 * Receives status reports from dental CNC milling equipment and mirrors them into stored Equipment
 * records, MongoDB log and fault documents, NC file state, and websocket pushes on the "cnc"
 * topic. Nearly every handler first resolves the Equipment by the reported hardwareCode through
 * equipmentService.getBySerial, so a machine must have been registered through saveEquipmentInfo
 * before its other reports can be applied. Registration builds the record from a template
 * OnlineSysEquipment, chosen by sub-model prefix, plus the caller's remote address. Progress
 * reports reconcile both the machine status and the NC file status with what the machine claims.
 * Scene and maintenance callbacks set the status and the equipment lock.
 */
package com.prinono.dentalstation.service.cnc;

import com.aliyuncs.utils.StringUtils;
import com.prinono.cnc.networkhandler.handler.EquipmentHandler;
import com.prinono.cnc.networkhandler.model.enums.MaintainType;
import com.prinono.cnc.networkhandler.model.enums.SceneType;
import com.prinono.cnc.networkhandler.model.request.CncReq;
import com.prinono.cnc.networkhandler.model.request.EquipmentLogReq;
import com.prinono.cnc.networkhandler.model.request.FaultReq;
import com.prinono.cnc.networkhandler.model.request.NcDownloadStatusReq;
import com.prinono.cnc.networkhandler.model.request.ProcessingInformationReq;
import com.prinono.cnc.networkhandler.model.request.RunningStatusReq;
import com.prinono.cnc.networkhandler.model.request.SaveEquipmentInfoReq;
import com.prinono.dentalstation.entity.dto.CncInformationDto;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.entity.entity.mongo.EquipmentFaultRecord;
import com.prinono.dentalstation.entity.entity.mongo.EquipmentLog;
import com.prinono.dentalstation.entity.entity.mongo.OnlineSysEquipment;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.enums.EquipmentLockType;
import com.prinono.dentalstation.entity.enums.EquipmentStatusEnum;
import com.prinono.dentalstation.entity.enums.NCStatusEnum;
import com.prinono.dentalstation.frame.annotation.CncSidValidation;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.repository.OnlineSysEquipmentRepository;
import com.prinono.dentalstation.service.CamQueueService;
import com.prinono.dentalstation.service.CncService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.MessageWebSocketService;
import com.prinono.dentalstation.service.impl.OrderCamNcFileServiceImpl;
import com.prinono.dentalstation.util.DateUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/**
 * Most handlers return Boolean true once their side effects are done, and reports that are ignored
 * or invalid also return true after logging.
 */
@Slf4j
@Service
public class EquipmentHandlerImpl implements EquipmentHandler {

    @Autowired
    private EquipmentService equipmentService;

    @Autowired
    private CamQueueService camQueueService;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private OrderCamNcFileServiceImpl orderCamNcFileService;

    @Autowired
    private MessageWebSocketService messageWebSocketService;

    @Autowired
    private CncService cncService;

    @Autowired
    private OnlineSysEquipmentRepository onlineSysEquipmentRepository;

    /**
     * Spring injects a proxy to the current request, so its remote address is only meaningful
     * while handling the HTTP call that carried the report.
     */
    @Autowired
    private HttpServletRequest httpServletRequest;

    /**
     * Registers or refreshes each reported machine in list order; an entry that throws leaves the
     * remaining entries unprocessed.
     */
    @Override
    public Boolean saveEquipmentInfo(List<SaveEquipmentInfoReq> swaitCncList) {
        swaitCncList.forEach(this::saveOrUpdateEquipment);

        return true;
    }

    /**
     * Builds a fresh Equipment from the report plus template fields. It inserts the record when no
     * stored record has this hardware code as serial, and otherwise hands it to updateById under
     * the existing id.
     */
    private void saveOrUpdateEquipment(SaveEquipmentInfoReq saveInfo) {
        Equipment equipment = new Equipment();
        equipment.setCncMark(saveInfo.getCncMark());
        equipment.setCncVersion(saveInfo.getCncVersion());
        equipment.setSpindleValue(saveInfo.getAxes());
        equipment.setJigType(saveInfo.getJig());

        OnlineSysEquipment sysEquipment;
        // Sub-models starting with 2-13 share the 2-7 template and those starting with 2-12 share
        // the 2-4 template; all others are looked up by their own prefix.
        if (saveInfo.getSubModel().startsWith("2-7") || saveInfo.getSubModel().startsWith("2-13")) {
            sysEquipment = onlineSysEquipmentRepository.getBySubModelStart("2-7");
        } else if(saveInfo.getSubModel().startsWith("2-4") || saveInfo.getSubModel().startsWith("2-12")) {
            sysEquipment = onlineSysEquipmentRepository.getBySubModelStart("2-4");
        } else {
            String subModel = saveInfo.getSubModel();
            // Strips the last dash segment: for sub-model "3-5-1", lastIndexOf returns 3 and the
            // prefix becomes "3-5".
            String subModelStart = subModel.substring(0, subModel.lastIndexOf("-"));
            sysEquipment = onlineSysEquipmentRepository.getBySubModelStart(subModelStart);
        }

        // Id, model, machine type, drill and milling data are copied from the template on both the
        // insert and the update path.
        equipment.setSysId(sysEquipment.getId());
        equipment.setModel(sysEquipment.getEquipmentModel());
        equipment.setMachineType(sysEquipment.getMachineType());
        equipment.setSubModel(saveInfo.getSubModel());
        equipment.setDrillRadius(sysEquipment.getDrillRadius());
        equipment.setDrillType(sysEquipment.getDrillType());
        equipment.setMilling(sysEquipment.getMilling());
        equipment.setSerial(saveInfo.getHardwareCode());
        // The caller's address from the current request becomes the stored cncIp.
        equipment.setCncIp(httpServletRequest.getRemoteAddr());
        // Both paths write onlineStatus 0, the same value runningStatus writes through
        // updateOnlineStatus.
        equipment.setOnlineStatus(0);
        equipment.setIsDelete(false);

        // 加工机上报的新机数据
        Equipment oldInfo = equipmentService.getBySerial(saveInfo.getHardwareCode());
        // The serial is the hardware code, so a missing record means this machine has not been
        // seen before.
        if (oldInfo == null) {
            // 初始化数据
            equipment.setGmtCreate(DateUtil.nowByStamp());
            equipment.setName(saveInfo.getHardwareCode());
            equipment.setEquipmentStatus(EquipmentStatusEnum.IDLE.code);
            equipment.setRunTimeTotal(0);
            // The save must come before the running-status initialisation below, because
            // runningStatus looks the machine up again by serial and needs its id.
            equipmentService.save(equipment);

            // 初始化运行状态数据
            runningStatus(defaultRunningStatus(equipment));

            // 初始化料仓
            equipmentService.initSilo(equipment, sysEquipment.getSiloCount());
            // New machines are announced with EQUIPMENT_ADD carrying only the id, while updates
            // use EQUIPMENT_STATUS_CHANGE.
            messageWebSocketService.pushTopic("cnc", MessageType.EQUIPMENT_ADD, equipment.getId());
        } else {
            // Reusing the stored id makes updateById target the existing record. Name, status and
            // run time are filled only when the stored values are missing; otherwise they stay
            // unset on the object handed to updateById.
            equipment.setId(oldInfo.getId());

            // 设备信息更新
            if (oldInfo.getEquipmentStatus() == null) {
                equipment.setEquipmentStatus(EquipmentStatusEnum.IDLE.code);
            }
            if (StringUtils.isEmpty(oldInfo.getName())) {
                equipment.setName(saveInfo.getHardwareCode());
            }
            if (oldInfo.getRunTimeTotal() == null) {
                equipment.setRunTimeTotal(0);
            }
            equipmentService.updateById(equipment);

            // 更新料仓
            equipmentService.initSiloIfAbsent(equipment, sysEquipment.getSiloCount());
            messageWebSocketService.pushTopic("cnc", MessageType.EQUIPMENT_STATUS_CHANGE, equipment.getId());
        }
    }

    /**
     * Initial running state for a new machine, with every flag set to 1, routed through
     * runningStatus just like a real report.
     */
    private RunningStatusReq defaultRunningStatus(Equipment equipment) {
        RunningStatusReq runningStatusReq = new RunningStatusReq();
        runningStatusReq.setHardwareCode(equipment.getSerial());
        runningStatusReq.setCleaner(1);
        runningStatusReq.setPressure(1);
        runningStatusReq.setSaveDoor(1);
        runningStatusReq.setRunningStatus(1);
        return runningStatusReq;
    }

    /**
     * Looks the machine up by serial and records the reported running time through
     * updateRunTimeTotal.
     */
    @Override
    @CncSidValidation(value = "hardwareCode")
    public Boolean runningTimeTotal(CncReq cncReq) {
        Equipment equipment = equipmentService.getBySerial(cncReq.getHardwareCode());
        equipmentService.updateRunTimeTotal(equipment.getId(), cncReq.getRunningTime());
        return true;
    }

    @Override
    @CncSidValidation(value = "hardwareCode")
    public Boolean runningStatus(RunningStatusReq runningStatusReq) {
        Equipment equipment = equipmentService.getBySerial(runningStatusReq.getHardwareCode());
        // Any running-status report also resets onlineStatus to 0 before the status flags are
        // stored.
        equipmentService.updateOnlineStatus(equipment.getId(), 0);
        equipmentService.updateRunStatus(equipment.getId(), runningStatusReq);
        return true;
    }

    /**
     * Calibration reports skip all queue checks and status reconciliation. Milling reports are
     * dropped with true when the queue id is null or 0, when the NC file is missing, or when it is
     * already completed.
     */
    @Override
    @CncSidValidation(value = "hardwareCode")
    public Boolean processingInformation(ProcessingInformationReq req) {
        Equipment equipment = equipmentService.getBySerial(req.getHardwareCode());
        if (req.getIsCalibration().equals(1)) {
            // 机台校准, 系统内没有对应校准队列
            log.info("加工机校准，加工机识别码：{}", req.getHardwareCode());
        } else {
            if (req.getQueueId() == null || req.getQueueId() == 0) {
                log.error("队列id非法，忽略此次请求，queueId：{}", req.getQueueId());
                return true;
            }
            // The machine's queueId is the OrderCamNcFile id; for example, queueId 42 loads the NC
            // file with id "42".
            String ncId = (req.getQueueId().toString());
            OrderCamNcFile ncFile =  orderCamNcFileService.getById(ncId);
            if (ncFile == null) {
                log.error("加工队列nc不存在，忽略此次请求，queueId：{}", req.getQueueId());
                return true;
            }
            if (ncFile.getNcStatus() == NCStatusEnum.COMPLETED.code) {
                log.error("加工队列nc已完成，忽略此次请求，queue：{}", ncFile);
                return true;
            }

            // 在加工中
            fixEquipmentStatus(equipment, req);
            // Both fixes compare the stored state with the report and act only on a mismatch, so
            // repeated identical reports cause no extra writes or callbacks.
            fixCamQueueStatusByNc(ncFile, req);
        }
        // Progress fields are saved and pushed for calibration and milling reports alike.
        equipmentService.saveEquipmentProcessInfo(
                equipment.getId(), req.getProgress(), req.getRowNum(),
                req.getSurplusTime(), req.getSurplueTimeTotal(), req.getMainAxisSpeed());
        messageWebSocketService.pushTopic("cnc", MessageType.CNC_INFORMATION,
                getCncInformation(equipment, req));
        return true;
    }

    /**
     * Brings the NC file in line with the machine. isSuspend 0 on a file not IN_PROGRESS triggers
     * ncStartCallback, and isSuspend 1 on a file not PAUSED triggers ncPauseCallback; any other
     * isSuspend value changes nothing.
     */
    private void fixCamQueueStatusByNc(OrderCamNcFile ncFile, ProcessingInformationReq req) {
        if (req.getIsCalibration() == 1) {
            return;
        }
        if (req.getIsSuspend() == 0 && ncFile.getNcStatus() != NCStatusEnum.IN_PROGRESS.code) {
            log.warn("检测到加工机推送加工中信息, 执行同步, ncFileId: {}", ncFile.getId());
            cncService.ncStartCallback(ncFile.getId());
        } else if (req.getIsSuspend() == 1 && ncFile.getNcStatus() != NCStatusEnum.PAUSED.code) {
            log.warn("检测到加工机推送暂停中信息, 执行同步, ncFileId: {}", ncFile.getId());
            cncService.ncPauseCallback(ncFile.getId());
        }
    }

    /**
     * isCalibration 0 forces MILLING and isCalibration 1 forces CALIBRATION, each write followed
     * by a status-change push; other values leave the status as it is.
     */
    private void fixEquipmentStatus(Equipment equipment, ProcessingInformationReq req) {
        if (req.getIsCalibration() == 0 && equipment.getEquipmentStatus() != EquipmentStatusEnum.MILLING.code) {
            equipmentService.updateEquipmentStatus(equipment.getId(), EquipmentStatusEnum.MILLING.code);
            messageWebSocketService.pushTopic("cnc", MessageType.EQUIPMENT_STATUS_CHANGE, equipment.getId());
        } else if (req.getIsCalibration() == 1 && equipment.getEquipmentStatus() != EquipmentStatusEnum.CALIBRATION.code) {
            equipmentService.updateEquipmentStatus(equipment.getId(), EquipmentStatusEnum.CALIBRATION.code);
            messageWebSocketService.pushTopic("cnc", MessageType.EQUIPMENT_STATUS_CHANGE, equipment.getId());
        }
    }

    /**
     * Payload for the CNC_INFORMATION push, copying the report's progress fields under the
     * equipment id.
     */
    private Object getCncInformation(Equipment equipment, ProcessingInformationReq req) {
        CncInformationDto dto = new CncInformationDto();
        dto.setEquipmentId(equipment.getId());
        dto.setProgress(req.getProgress());
        dto.setSurplusTime(req.getSurplusTime());
        dto.setSurplueTimeTotal(req.getSurplueTimeTotal());
        dto.setRowNum(req.getRowNum());
        dto.setMainAxisSpeed(req.getMainAxisSpeed());
        return dto;
    }

    /**
     * Mode reports are logged and otherwise have no effect.
     */
    @Override
    public Boolean currentStatus(CncReq cncReq) {
        log.info("忽略设备模式的推送，设备模式：{}", cncReq.getIsOnline());
        return true;
    }

    /**
     * A controller going offline takes every machine sharing its cncMark offline through
     * handleEquipmentOffline and pushes a status change for each one; an empty list does nothing.
     */
    @Override
    public Boolean cncOffLine(CncReq cncReq) {
        log.info("cnc离线，设置关联的所有加工机为离线状态");
        List<Equipment> equipmentList = equipmentService.getByCncMark(cncReq.getCncMark());
        for (Equipment equipment : equipmentList) {
            cncService.handleEquipmentOffline(equipment.getId());
            messageWebSocketService.pushTopic("cnc", MessageType.EQUIPMENT_STATUS_CHANGE, equipment.getId());
        }
        return true;
    }

    /**
     * Maps the reported scene code to a stored status, then always rewrites the equipment lock.
     * Only ST_BUSY_ADJUST and ST_BUSY_OTHER lock the machine; every other scene, including ignored
     * ones, unlocks it.
     */
    @Override
    public Boolean callback(CncReq cncReq) {
        log.info("更新加工机状态, req: {}", cncReq);
        Equipment equipment = equipmentService.getBySerial(cncReq.getHardwareCode());

        SceneType type = SceneType.getByCode(cncReq.getCode());
        boolean pushFlag = false;
        boolean lockFlag = false;
        switch (type) {
            case ST_DEFAULT:
                // 空闲
                equipmentService.updateEquipmentStatus(equipment.getId(), EquipmentStatusEnum.IDLE.code);
                equipmentService.clearEquipmentProcessInfo(equipment.getId());
                pushFlag = true;
                break;
            // Finishing clears the progress data without changing the status or pushing.
            case ST_FINISH:
                // 加工完成
                equipmentService.clearEquipmentProcessInfo(equipment.getId());
                break;
            case ST_BUSY_MACHINE:
                // 加工中
                equipmentService.updateEquipmentStatus(equipment.getId(), EquipmentStatusEnum.MILLING.code);
                pushFlag = true;
                break;
            case ST_BUSY_ADJUST:
                // 校准中
                equipmentService.updateEquipmentStatus(equipment.getId(), EquipmentStatusEnum.CALIBRATION.code);
                pushFlag = true;
                lockFlag = true;
                break;
            case ST_BUSY_ERROR:
                // 故障中
                equipmentService.updateEquipmentStatus(equipment.getId(), EquipmentStatusEnum.FAULT.code);
                pushFlag = true;
                break;
            // These scenes change nothing except the lock reset after the switch.
            case ST_BUSY_UPCNC:
            case ST_DESTROY:
                break;
            case ST_BUSY_OTHER:
                // 未连接
                equipmentService.updateEquipmentStatus(equipment.getId(), EquipmentStatusEnum.INACTION.code);
                pushFlag = true;
                lockFlag = true;
                break;
            default:
                log.info("忽略callback的请求");
                break;
        }
        // Runs for every scene, so an unrecognised code still clears the lock.
        equipmentService.setEquipmentLock(equipment.getId(), lockFlag);
        if (pushFlag) {
            messageWebSocketService.pushTopic("cnc", MessageType.EQUIPMENT_STATUS_CHANGE, equipment.getId());
        }
        return true;
    }

    /**
     * Stores an EquipmentLog for every maintenance report, then adjusts the lock. MAKE_ZERO and
     * CALIBRATION_START lock with their matching lock type, CALIBRATION_END unlocks, and other
     * types leave the lock alone.
     */
    @Override
    public Boolean maintain(EquipmentLogReq req) {
        Equipment equipment = equipmentService.getBySerial(req.getHardwareCode());
        EquipmentLog log = new EquipmentLog();
        log.setEquipmentId(equipment.getId());
        log.setMaintainTime(req.getMaintainTime());
        log.setMaintainType(req.getMaintainType());
        log.setGmtCreate(DateUtil.nowByStamp());
        mongoTemplate.save(log);

        switch (MaintainType.getByType(req.getMaintainType())) {
            case MAKE_ZERO:
                equipmentService.setEquipmentLock(equipment.getId(), true, EquipmentLockType.MAKE_ZERO.code);
                break;
            case CALIBRATION_START:
                equipmentService.setEquipmentLock(equipment.getId(), true, EquipmentLockType.IN_CALIBRATION.code);
                break;
            case CALIBRATION_END:
                equipmentService.setEquipmentLock(equipment.getId(), false);
                break;
            default:
                break;
        }

        // RESET is checked by its raw type after the switch, so a reset report also gets its log
        // entry before handleEquipmentReset receives the whole Equipment.
        if (req.getMaintainType() == MaintainType.RESET.type) {
            cncService.handleEquipmentReset(equipment);
        }
        return true;
    }

    @Override
    @CncSidValidation(value = "hardwareCode")
    public Boolean ncDownloadStatus(NcDownloadStatusReq req) {
        // The queueId again serves as the NC file id.
        orderCamNcFileService.updateNcDownloadStatus(req.getQueueId().toString(), req.getNcDownloadStatus());
        return true;
    }

    @Override
    @CncSidValidation(value = "hardwareCode")
    public Boolean equipmentOffLine(CncReq req) {
        Equipment equipment = equipmentService.getBySerial(req.getHardwareCode());
        // Only a machine whose onlineStatus is not 1 is taken offline and announced; unlike
        // cncOffLine, this affects just the one machine.
        if (equipment.getOnlineStatus() == 1) {
            // 在线状态不处理
            return true;
        }

        // 传送加工机离线，cnc在线的情况,只更新当前加工机
        cncService.handleEquipmentOffline(equipment.getId());
        messageWebSocketService.pushTopic("cnc", MessageType.EQUIPMENT_STATUS_CHANGE, equipment.getId());
        return true;
    }

    /**
     * Every fault is stored as an EquipmentFaultRecord, with sendToUser kept as isPush.
     */
    @Override
    public Boolean fault(FaultReq faultReq) {
        Equipment equipment = equipmentService.getBySerial(faultReq.getHardwareCode());

        EquipmentFaultRecord record = new EquipmentFaultRecord();
        record.setEquipmentId(equipment.getId());
        record.setFaultCode(faultReq.getErrCode());
        record.setFaultMemo(faultReq.getErrMsg());
        record.setFaultTime(faultReq.getErrTime());
        record.setGmtCreate(DateUtil.nowByStamp());
        record.setIsPush(faultReq.getSendToUser());
        mongoTemplate.save(record);

        // The whole record, not just an id, is the push payload here.
        messageWebSocketService.pushTopic("cnc", MessageType.EQUIPMENT_FAULT_RECORD, record);
        return true;
    }

    @Override
    public Boolean cncUpgradeSuccess(CncReq cncReq) {
        return null;
    }
}
