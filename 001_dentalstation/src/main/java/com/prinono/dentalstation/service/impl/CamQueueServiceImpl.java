/*
 * Keeps a per-equipment milling queue in which each CamQueue row ties one CAM to an equipment, a
 * silo code, a status code and a sort position. getMillInfo loads an equipment's rows and enriches
 * copies of them with CAM, NC file, jig, charge and current-NC data, which are filled in by the
 * private set* helpers. Write operations (sorting, charging, uncharging, completing NC files or
 * whole rows, resetting) change queue, silo and NC state through other services. Most of them then
 * notify onlineInfoCommandService with the equipment's cncMark and serial and push
 * CAM_QUEUE_CHANGE on the "cnc" topic. Completed rows are deleted only once their silo no longer
 * holds their CAM.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;
import com.prinono.cnc.networkhandler.operation.OnlineInfoCommandService;
import com.prinono.dentalstation.entity.dto.CamNcFileDto;
import com.prinono.dentalstation.entity.dto.CamQueueDto;
import com.prinono.dentalstation.entity.dto.EquipmentDto;
import com.prinono.dentalstation.entity.dto.MillJigDto;
import com.prinono.dentalstation.entity.entity.mongo.CamQueue;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.entity.entity.mongo.EquipmentSilo;
import com.prinono.dentalstation.entity.entity.mongo.OnlineSysEquipment;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.enums.CamQueueStatusEnum;
import com.prinono.dentalstation.entity.enums.EquipmentTypeEnum;
import com.prinono.dentalstation.entity.enums.NCStatusEnum;
import com.prinono.dentalstation.entity.request.CamQueueSortReq;
import com.prinono.dentalstation.entity.request.CamQueueTopReq;
import com.prinono.dentalstation.entity.request.CncCamReq;
import com.prinono.dentalstation.entity.request.NcBatchCompleteReq;
import com.prinono.dentalstation.entity.response.CncCamItemRes;
import com.prinono.dentalstation.entity.response.MillingQueueRes;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.repository.OnlineSysEquipmentRepository;
import com.prinono.dentalstation.service.CamQueueService;
import com.prinono.dentalstation.service.CncHistoryService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.EquipmentSiloService;
import com.prinono.dentalstation.service.MessageWebSocketService;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.MongoHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Inherits lambdaQuery, lambdaUpdate, getById, getByIds, save and removeById on CamQueue documents
 * from ServiceImpl; every query below is built on those.
 */
@Slf4j
@Service
public class CamQueueServiceImpl extends ServiceImpl<CamQueue> implements CamQueueService {

    @Autowired
    private OrderCamNcFileService orderCamNcFileService;

    @Autowired
    private OrderCamService orderCamService;

    @Autowired
    private EquipmentService equipmentService;

    @Autowired
    private EquipmentSiloService equipmentSiloService;

    @Autowired
    private OrderCamJigService orderCamJigService;

    @Autowired
    private CncHistoryService cncHistoryService;

    @Autowired
    private MessageWebSocketService messageWebSocketService;

    /**
     * Told that an equipment's state has changed, keyed by cncMark and serial, after sorting,
     * charging, uncharging and the manual completion operations; resetQueue, autoComplete and
     * addCamQueue do not call it.
     */
    @Autowired
    private OnlineInfoCommandService onlineInfoCommandService;

    @Autowired
    private OrderOperationService orderOperationService;

    /**
     * Used only for the paged OrderCam query in getNotSpecifiedCamQueue.
     */
    @Autowired
    private MongoHelper mongoHelper;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private OrderService orderService;

    @Autowired
    private UserMaterialService userMaterialService;

    /**
     * Looked up by the equipment's sysId in getMillInfo, and by equipment ids parsed to Integer in
     * setEquipmentType and notSpecNcEquipmentTypeList.
     */
    @Autowired
    private OnlineSysEquipmentRepository onlineSysEquipmentRepository;

    /**
     * 获取铣床信息
     *
     * @param equipmentId 设备id
     * @return 排产信息
     */
    @Override
    public MillingQueueRes getMillInfo(String equipmentId) {

        // Rows come back ordered by sort ascending, which is the final order unless the multi-silo
        // re-sort below applies.
        List<CamQueue> list = this.getByEquipmentId(equipmentId);

        EquipmentDto equipment = equipmentService.getEquipmentById(equipmentId);

        // The silo count of the linked online system record decides whether completed rows are
        // pushed to the back.
        OnlineSysEquipment sysEquipment = onlineSysEquipmentRepository.getById(equipment.getSysId());

        // With more than one silo, completed rows sort after all others and each group keeps
        // ascending sort: rows (sort 1, COMPLETED), (2, NOT_STARTED), (3, IN_PROGRESS) get keys
        // (1,1), (0,2), (0,3) and end up in order 2, 3, 1.
        if (sysEquipment.getSiloCount() > 1) {

            list.sort(Comparator.comparingInt(
                    (CamQueue c) -> (c.getCamQueueStatus() == CamQueueStatusEnum.COMPLETED.code ? 1 : 0)
            ).thenComparingInt(CamQueue::getSort));
        }


        MillingQueueRes res = new MillingQueueRes();

        // An empty queue returns only an empty toBeProcess list; inProcess and processInfo stay
        // unset.
        if (CollectionUtils.isEmpty(list)) {
            res.setToBeProcess(Collections.emptyList());
            return res;
        }


        // NC files are fetched once for this equipment and all queued CAM ids, and that one list
        // is shared by setNcInfo and setJigInfo.
        List<CamQueueDto> camQueueList = BeanCopierUtil.copyList(list, CamQueueDto.class);
        List<String> camIds = camQueueList.stream().map(CamQueue::getCamId).collect(Collectors.toList());
        List<OrderCamNcFile> ncFileList = orderCamNcFileService.getNeedCncFile(equipment.getId(), camIds);
        // Order matters: setChargeInfo reads getOrderCam(), which setCamInfo fills, and
        // setCurrentNcInfo reads the NC lists that setNcInfo attaches.
        this.setCamInfo(camQueueList);
        this.setNcInfo(camQueueList, ncFileList);
        this.setJigInfo(equipment, camQueueList, ncFileList);
        this.setChargeInfo(camQueueList);
        this.setCurrentNcInfo(camQueueList);

        // The first row after sorting becomes inProcess whatever its status; removing it from the
        // same list leaves the rest as toBeProcess, so three rows give one inProcess and two
        // waiting.
        res.setInProcess(camQueueList.get(0));
        camQueueList.remove(0);
        res.setToBeProcess(camQueueList);
        res.setProcessInfo(equipmentService.getEquipmentProcessInfo(equipmentId));

        return res;
    }

    /**
     * Gives each DTO the NC id that getCurrentNcId picks from its own attached NC list.
     */
    private void setCurrentNcInfo(List<CamQueueDto> camQueueList) {

        for (CamQueueDto dto : camQueueList) {

            dto.setCurrentNcFileId(this.getCurrentNcId(dto.getNcFileList()));
        }
    }

    /**
     * 获取当前nc：依次取正在加工、暂停、失败、未开铣的nc
     *
     * @return string
     */
    private String getCurrentNcId(List<OrderCamNcFile> ncFileList) {

        // A CAM with no attached NC files, whether the list is null or empty, has no current NC.
        if (CollectionUtils.isEmpty(ncFileList)) {
            return null;
        }

        String inProcessId = null;

        String pausedId = null;

        String notStartedId = null;

        String failedId = null;

        // For in-progress, paused and failed the last matching file wins, while for not-started
        // the null check keeps the first. Because setNcInfo orders files by gmtCreate, that first
        // one is the earliest created.
        for (OrderCamNcFile ncFile : ncFileList) {

            if (ncFile.getNcStatus() == NCStatusEnum.IN_PROGRESS.code) {
                inProcessId = ncFile.getId();
            }
            if (ncFile.getNcStatus() == NCStatusEnum.PAUSED.code) {
                pausedId = ncFile.getId();
            }
            if (ncFile.getNcStatus() == NCStatusEnum.NOT_STARTED.code && notStartedId == null) {
                notStartedId = ncFile.getId();
            }
            if (ncFile.getNcStatus() == NCStatusEnum.FAILED.code) {
                failedId = ncFile.getId();
            }
        }

        // Priority is in-progress, then paused, then failed, then not-started. For [NOT_STARTED a,
        // FAILED b, NOT_STARTED c] the result is b. Completed files are never chosen, so a list of
        // only completed files yields null.
        if (inProcessId != null) {

            return inProcessId;
        }
        if (pausedId != null) {
            return pausedId;
        }
        if (failedId != null) {
            return failedId;
        }

        return notStartedId;
    }


    /**
     * 根据设备id获取CAM信息
     *
     * @param equipmentId 设备id
     * @return List<CamQueue>
     */
    @Override
    public List<CamQueue> getByEquipmentId(String equipmentId) {
        return this.lambdaQuery()
                .eq(CamQueue::getEquipmentId, equipmentId)
                .orderByAsc(CamQueue::getSort)
                .list();
    }


    /**
     * 根据设设备id批量获取CAM信息
     *
     * @param equipmentIds 设备id
     * @return List<CamQueue>
     */
    @Override
    public List<CamQueue> getByEquipmentIds(List<String> equipmentIds) {
        return this.lambdaQuery()
                .in(CamQueue::getEquipmentId, equipmentIds)
                .orderByAsc(CamQueue::getSort)
                .list();
    }


    /**
     * 根据设备id判断CAM信息队列是空
     *
     * @param equipmentId 设备id
     * @return Boolean
     */
    @Override
    public Boolean judgeCamQueueByEquipmentId(String equipmentId) {
        // ObjectUtils.isEmpty is true for a null or empty list, so true means the equipment has no
        // queue rows in any status.
        return ObjectUtils.isEmpty(this.getByEquipmentId(equipmentId));
    }


    /**
     * 根据设备id获取所有未完成的cam文件队列
     *
     * @param equipmentId 设备id
     * @return List<CamQueue>
     */
    @Override
    public List<CamQueue> getByEquipmentIdSort(String equipmentId){
        // Ordering by the numeric status code first puts rows with lower status codes ahead, and
        // sort orders rows within each status.
        return this.lambdaQuery()
                .eq(CamQueue::getEquipmentId,equipmentId)
                .ne(CamQueue::getCamQueueStatus,CamQueueStatusEnum.COMPLETED.code)
                .orderByAsc(CamQueue::getCamQueueStatus).orderByAsc(CamQueue::getSort)
                .list();
    }


    /**
     * cam排序
     *
     * @param req CamQueueSortReq请求实体
     */
    @Override
    public void sortCamQueue(CamQueueSortReq req) {

        // A null or empty id list changes nothing and sends no notification.
        if (CollectionUtils.isEmpty(req.getCamQueueIds())) {
            return;
        }

        // Each found row gets its 1-based position in the request list: ids [c, a, b] give c=1,
        // a=2, b=3. Unknown ids are skipped and rows not named keep their old sort. The int
        // argument binds to the private int overload because no boxing is needed.
        List<CamQueue> camQueueList = this.getByIds(req.getCamQueueIds());

        for (CamQueue camQueue : camQueueList) {
            this.updateCamQueueSort(camQueue.getId(), req.getCamQueueIds().indexOf(camQueue.getId()) + 1);
        }

        // The equipment to notify comes from the request, not from the updated rows.
        Equipment equipment = equipmentService.getById(req.getEquipment());

        onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));

        messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, req.getEquipment());
    }


    /**
     * 装载cam
     *
     * @param id cam队列id
     */
    @Override
    public void charge(String id) {

        CamQueue camQueue = this.getById(id);

        // A missing row is an error here, unlike camQueueComplete, which silently returns.
        if (camQueue == null) {
            throw GlobalException.except(StateCode.NO_CAM_QUEUE);
        }

        // checkSilo throws when the silo is confirmed for a different CAM, so the silo is never
        // charged over another CAM.
        this.checkSilo(camQueue.getEquipmentId(), camQueue.getSiloCode(), camQueue.getCamId());

        equipmentSiloService.charge(camQueue.getEquipmentId(), camQueue.getCamId(), camQueue.getSiloCode());

        Equipment equipment = equipmentService.getById(camQueue.getEquipmentId());
        onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));

        messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, camQueue.getEquipmentId());
    }

    @Override
    public void autoCharge(String id) {

        // Clears whatever CAM the target silo currently holds before charging.
        CamQueue camQueue = this.getById(id);

        if (camQueue == null) {
            throw GlobalException.except(StateCode.NO_CAM_QUEUE);
        }

        EquipmentSilo siloCam = equipmentSiloService.getBySiloCode(camQueue.getEquipmentId(), camQueue.getSiloCode());

        // If the silo holds a CAM, that CAM's queue row is uncharged first, which also deletes the
        // row if it is completed; charge then re-reads this row and runs checkSilo.
        if (siloCam.getCamId() != null) {

            CamQueue nuChargeCamQueue = getByCamId(siloCam.getCamId());

            unCharge(nuChargeCamQueue.getId());
        }

        this.charge(id);
    }

    /**
     * 检查仓位是否被装载
     */
    private void checkSilo(String equipmentId, Integer siloCode, String camId) {

        // Decides only whether charging camId into this silo would clash; it returns normally when
        // there is no clash.
        EquipmentSilo equipmentSilo = equipmentSiloService.getBySiloCode(equipmentId, siloCode);

        // A silo whose confirm flag is null or false counts as free.
        if (equipmentSilo.getIsConfirm() == null || !equipmentSilo.getIsConfirm()) {
            return;
        }

        // cam 是否是同一个
        if (equipmentSilo.getCamId().equals(camId)) {
            return;
        }

        // The occupying CAM's queue row picks the error: NOT_STARTED or COMPLETED gives
        // SILO_ALREADY, any other status gives SILO_ALREADY_MILLING.
        CamQueue camQueue = this.getByCamId(equipmentSilo.getCamId());

        if (camQueue.getCamQueueStatus() == CamQueueStatusEnum.NOT_STARTED.code ||
                camQueue.getCamQueueStatus() == CamQueueStatusEnum.COMPLETED.code) {
            throw GlobalException.except(StateCode.SILO_ALREADY);
        }

        throw GlobalException.except(StateCode.SILO_ALREADY_MILLING);
    }


    /**
     * 卸载cam
     *
     * @param id cam队列id
     */
    @Override
    public void unCharge(String id) {

        CamQueue camQueue = this.getById(id);

        if (camQueue == null) {
            throw GlobalException.except(StateCode.NO_CAM_QUEUE);
        }

        // The silo is emptied whatever the row's status; only afterwards is a completed row
        // removed from the queue.
        equipmentSiloService.unCharge(camQueue.getEquipmentId(), camQueue.getSiloCode());

        Equipment equipment = equipmentService.getById(camQueue.getEquipmentId());

        // Uses the status read before uncharging: a completed row is deleted, while any other row
        // stays queued.
        this.checkCamQueueRemoveIfComplete(camQueue);

        onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));

        messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, camQueue.getEquipmentId());
    }


    /**
     * nc手动完成
     *
     * @param ncFileId ncId
     */
    @Override
    public void ncComplete(String ncFileId) {

        log.info("nc手动完成, ncFileId: {}", ncFileId);

        OrderCamNcFile ncFile = orderCamNcFileService.getById(ncFileId);

        if (ncFile == null) {
            throw GlobalException.except(StateCode.NO_NC_FILE);
        }

        // An already completed file returns early with no history entry and no notification.
        if (ncFile.getNcStatus() == NCStatusEnum.COMPLETED.code) {
            return;
        }

        Equipment equipment = equipmentService.getById(ncFile.getEquipmentId());

        // The status must be written before autoComplete, which reads every needed NC status of
        // the CAM to decide whether the whole row is complete.
        orderCamNcFileService.updateNcStatus(ncFileId, NCStatusEnum.COMPLETED.code);

        // 记录铣削时间
        orderOperationService.recordMilling(Collections.singletonList(ncFile));

        this.autoComplete(ncFile.getCamId());

        // Model CNC status is set to 2 for this file's models, and then orders are offered
        // automatic finishing by those model ids.
        orderModelService.updateCncStatusByNc(ncFile, 2);
        orderService.autoFinishByModelIds(ncFile.getModelIdList());

        cncHistoryService.record(ncFile.getEquipmentId(), ncFile.getCamId(), ncFile.getId());

        // Re-read after autoComplete so that checkCamQueueRemoveIfUnCharge sees a status that may
        // just have become COMPLETED. With no row, nothing is notified.
        CamQueue camQueue = getByCamId(ncFile.getCamId());

        if (camQueue == null) {
            return;
        }

        // A completed row whose CAM is not held in a confirmed silo is deleted here.
        this.checkCamQueueRemoveIfUnCharge(camQueue);

        onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));

        messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, camQueue.getEquipmentId());
    }

    /**
     * nc批量手动完成
     *
     * @param req ncFileIds
     */
    @Override
    public void ncBatchComplete(NcBatchCompleteReq req) {

        log.info("nc批量手动完成, req: {}", req);

        // Ids that match no file are dropped; if none match, nothing happens.
        List<OrderCamNcFile> ncFileList = orderCamNcFileService.getByIds(req.getNcFileIds());

        if (CollectionUtils.isEmpty(ncFileList)) {
            return;
        }

        // ncId
        Set<String> ncFileIds = ncFileList.stream().map(OrderCamNcFile::getId).collect(Collectors.toSet());
        // 模型id
        Set<String> modelIds = ncFileList.stream().map(OrderCamNcFile::getModelIdList).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toSet());
        // 设备id
        String equipmentId = ncFileList.get(0).getEquipmentId();
        // camId
        String camId = ncFileList.get(0).getCamId();

        Equipment equipment = equipmentService.getById(equipmentId);

        // All statuses are written before autoComplete for the same reason as in ncComplete.
        orderCamNcFileService.batchUpdateNcStatus(ncFileIds, NCStatusEnum.COMPLETED.code);

        // 记录铣削时间
        orderOperationService.recordMilling(ncFileList);

        this.autoComplete(camId);

        orderModelService.updateCncStatus(modelIds, 2);

        orderService.autoFinishByModelIds(modelIds);

        for (OrderCamNcFile ncFile : ncFileList) {
            cncHistoryService.record(ncFile.getEquipmentId(), ncFile.getCamId(), ncFile.getId());
        }

        CamQueue camQueue = getByCamId(camId);

        if (camQueue == null) {
            return;
        }

        this.checkCamQueueRemoveIfUnCharge(camQueue);

        onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));

        messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, camQueue.getEquipmentId());
    }


    /**
     * Runs the same steps as ncBatchComplete; only the log message differs.
     */
    @Override
    public void notSpecNcComplete(NcBatchCompleteReq req) {

        log.info("未指定nc批量手动完成, req: {}", req);

        this.ncBatchComplete(req);
    }


    /**
     * camQueue手动完成
     *
     * @param camQueueId camQueueId
     */
    @Override
    public void camQueueComplete(String camQueueId) {
        log.info("camQueue手动完成, camQueueId: {}", camQueueId);
        CamQueue camQueue = this.getById(camQueueId);
        if (camQueue == null) {
            return;
        }
        // The status is written first and the row re-read so that checkCamQueueRemoveIfUnCharge
        // below sees COMPLETED.
        this.updateStatus(camQueue.getId(), CamQueueStatusEnum.COMPLETED.code);
        camQueue = this.getById(camQueueId);
        // Files not yet completed are captured before the bulk update; only they receive model
        // updates, history entries and milling records below.
        List<OrderCamNcFile> orderCamNcFileList = orderCamNcFileService.getNotCompleteNc(camQueue.getCamId());
        Equipment equipment = equipmentService.getById(camQueue.getEquipmentId());
        orderCamNcFileService.updateNcStatusByCamId(camQueue.getCamId(), NCStatusEnum.COMPLETED.code);
        // May delete the row, but the steps after it still use the in-memory row for its CAM and
        // equipment ids.
        this.checkCamQueueRemoveIfUnCharge(camQueue);

        Set<String> modelIds = orderCamNcFileList.stream()
                .map(OrderCamNcFile::getModelIdList).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toSet());
        orderModelService.updateCncStatus(modelIds, 2);
        orderService.autoFinishByModelIds(modelIds);
        orderCamNcFileList.forEach(nc -> cncHistoryService.record(nc.getEquipmentId(), nc.getCamId(), nc.getId()));
        // 记录铣削时间
        orderOperationService.recordMilling(orderCamNcFileList);

        onlineInfoCommandService.hasChanged(SocketBaseReq.of(equipment.getCncMark(), equipment.getSerial()));

        messageWebSocketService.pushTopic("cnc", MessageType.CAM_QUEUE_CHANGE, camQueue.getEquipmentId());
    }


    /**
     * 检查状态
     *
     * @param camId camId
     */
    @Override
    public void autoComplete(String camId) {

        // Marks the row completed when every needed NC file of the CAM is completed. It sends no
        // notification itself.
        CamQueue camQueue = this.getByCamId(camId);

        if (camQueue == null) {
            return;
        }

        // The loop returns on the first unfinished file. If the CAM has no needed files at all,
        // the loop does nothing and the row is marked COMPLETED.
        List<OrderCamNcFile> ncFileList = orderCamNcFileService.getNeedCncFile(Collections.singletonList(camId));

        for (OrderCamNcFile ncFile : ncFileList) {
            if (ncFile.getNcStatus() != NCStatusEnum.COMPLETED.code) {
                return;
            }
        }

        this.updateStatus(camQueue.getId(), CamQueueStatusEnum.COMPLETED.code);
    }


    /**
     * 自动调整为未开铣
     *
     * @param camQueueId 排产id
     */
    @Override
    public void autoNotStarted(String camQueueId) {
        // Only a COMPLETED row is reconsidered. It returns to NOT_STARTED as soon as one needed NC
        // file is NOT_STARTED.
        CamQueue camQueue = this.getById(camQueueId);
        if (camQueue.getCamQueueStatus() != CamQueueStatusEnum.COMPLETED.code) {
            return;
        }

        List<OrderCamNcFile> ncFileList = orderCamNcFileService.getNeedCncFile(Collections.singletonList(camQueue.getCamId()));

        for (OrderCamNcFile ncFile : ncFileList) {
            if (ncFile.getNcStatus() == NCStatusEnum.NOT_STARTED.code) {
                this.updateStatus(camQueue.getId(), CamQueueStatusEnum.NOT_STARTED.code);
                return;
            }
        }
    }


    /**
     * CamId查询排产信息
     *
     * @param orderCamId camId
     * @return
     */
    @Override
    public CamQueue getByCamId(String orderCamId) {

        // Uses one(), so callers treat camId as identifying at most one queue row; addCamQueue
        // keeps it that way.
        return this.lambdaQuery()
                .eq(CamQueue::getCamId, orderCamId)
                .one();
    }


    /**
     * camId查询队列
     *
     * @param camIds
     * @return
     */
    @Override
    public List<CamQueue> getByCamIds(Collection<String> camIds) {

        return this.lambdaQuery()
                .in(CamQueue::getCamId, camIds)
                .list();
    }


    /**
     * 调整状态
     *
     * @param id     camQueueId
     * @param status 状态
     */
    @Override
    public void updateStatus(String id, int status) {
        // Writes only the status, matched by row id, with no notification.
        this.lambdaUpdate().set(CamQueue::getCamQueueStatus, status)
                .eq(CamQueue::getId, id)
                .update();
    }

    @Override
    public void updateCamQueueStatusWithSort(String camId, Integer status, Integer sort) {
        // Matches by camId, not by row id, and writes status and sort together.
        this.lambdaUpdate()
                .set(CamQueue::getCamQueueStatus, status)
                .set(CamQueue::getSort, sort)
                .eq(CamQueue::getCamId, camId)
                .update();
    }


    /**
     * 重置排产中的加工队列
     *
     * @param camQueueId 排产id
     * @return Boolean
     */
    @Override
    public Boolean resetQueue(String camQueueId) {

        CamQueue camQueue = this.getById(camQueueId);

        // A missing or completed row returns false and nothing changes.
        if (camQueue == null || camQueue.getCamQueueStatus() == CamQueueStatusEnum.COMPLETED.code) {
            return false;
        }

        List<OrderCamNcFile> ncFiles = orderCamNcFileService.getNeedCncFile(camQueue.getEquipmentId(), Collections.singletonList(camQueue.getCamId()));

        List<String> ncIds;
        // Only in-progress, paused and failed files go back to NOT_STARTED; completed and
        // not-started files are untouched.
        ncIds = ncFiles.stream()
                .filter(nc -> nc.getNcStatus() == NCStatusEnum.IN_PROGRESS.code
                        || nc.getNcStatus() == NCStatusEnum.PAUSED.code
                        || nc.getNcStatus() == NCStatusEnum.FAILED.code)
                .map(OrderCamNcFile::getId)
                .collect(Collectors.toList());

        // The row is set to NOT_STARTED before the files, and the result comes from the NC batch
        // update.
        this.updateStatus(camQueue.getId(), CamQueueStatusEnum.NOT_STARTED.code);

        return orderCamNcFileService.batchUpdateNcStatus(ncIds, NCStatusEnum.NOT_STARTED.code);
    }


    /**
     * 获取设备下排产中最大的sort
     *
     * @param equipmentId 设备id
     * @return Integer
     */
    @Override
    public int getCamQueueMaxSort(String equipmentId) {

        // Descending sort with one() yields the largest sort among all rows, completed ones
        // included.
        CamQueue camQueue = this.lambdaQuery()
                .eq(CamQueue::getEquipmentId, equipmentId)
                .orderByDesc(CamQueue::getSort)
                .one();

        // An empty queue gives 0, so the first row added gets sort 1.
        return camQueue == null ? 0 : camQueue.getSort();
    }


    /**
     * 新增排产
     *
     * @param orderCam 订单Cam
     * @return String
     */
    @Override
    public String addCamQueue(OrderCam orderCam) {

        // 判断是否存在
        CamQueue camQueue = this.getByCamId(orderCam.getId());
        // Fast path without locking when the CAM is already queued; the existing row id is
        // returned rather than a duplicate created.
        if (camQueue != null) {
            return camQueue.getId();
        }

        // Locking on the interned id string makes concurrent adds for the same CAM in this JVM run
        // one at a time. The check is repeated inside the lock because another thread may have
        // saved the row meanwhile.
        synchronized (orderCam.getId().intern()) {

            camQueue = this.getByCamId(orderCam.getId());
            if (camQueue != null) {
                return camQueue.getId();
            }

            CamQueue saveCamQueue = new CamQueue();
            saveCamQueue.setCamId(orderCam.getId());
            saveCamQueue.setEquipmentId(orderCam.getEquipmentId());
            saveCamQueue.setSiloCode(orderCam.getSilo());
            saveCamQueue.setCamQueueStatus(CamQueueStatusEnum.NOT_STARTED.code);

            // New rows are appended: with a max sort of 4 the new row gets sort 5.
            int maxSort = this.getCamQueueMaxSort(orderCam.getEquipmentId());

            saveCamQueue.setSort(maxSort + 1);
            this.save(saveCamQueue);

            return saveCamQueue.getId();
        }
    }


    /**
     * 获取未指定设备的cam列表
     *
     * @param pageQuery
     * @return pageResult
     */
    @Override
    public PageResult<CncCamItemRes> getNotSpecifiedCamQueue(PageQuery<CncCamReq> pageQuery) {

        List<OrderCamNcFile> ncList = orderCamNcFileService.getNotSpecifiedNcIds();

        // Candidate CAM ids are the distinct CAM ids of the NC files returned by
        // getNotSpecifiedNcIds.
        Set<String> camIds = ncList.stream().map(OrderCamNcFile::getCamId).collect(Collectors.toSet());

        CncCamReq filter = pageQuery.getFilter();

        Query query = new Query();

        Criteria criteria = new Criteria();

        if (StringUtils.hasText(filter.getCamName())) {
            // The name filter is applied as a regular expression, so any regex metacharacters in
            // it take effect.
            criteria.and("camName").regex(filter.getCamName());
        }

        // The modification-time range applies only when both bounds are given.
        if (filter.getStartTime() != null && filter.getEndTime() != null) {
            criteria.and("gmtModified").gte(filter.getStartTime()).lte(filter.getEndTime());
        }

        if (!CollectionUtils.isEmpty(filter.getEquipmentTypes())) {

            List<String> equipmentIds = equipmentService.getEquipmentIdsByTypes(filter.getEquipmentTypes());

            criteria.and("equipmentId").in(equipmentIds);
        }

        // Results are always limited to the candidate CAM ids; an empty set makes the $in match no
        // documents.
        criteria.and("_id").in(camIds);

        query.addCriteria(criteria);

        // Newest modified first; paging uses the request's size and current page.
        query.with(Sort.by(Sort.Order.desc("gmtModified")));

        PageResult<OrderCam> page = mongoHelper.pageQuery(query, OrderCam.class, pageQuery.getSize(), pageQuery.getCurrent());

        List<CncCamItemRes> list = BeanCopierUtil.copyList(page.getContentData(), CncCamItemRes.class);

        this.setEquipmentType(list);

        this.setNcFile(list);

        // Rebuilds the page around the converted items while keeping the original paging numbers.
        return new PageResult<>(page.getPageNum(), page.getPageSize(), page.getTotalSize(), page.getTotalPages(), list);
    }


    @Override
    public List<Integer> notSpecNcEquipmentTypeList() {

        List<Integer> equipmentTypeList = new ArrayList<>();

        List<String> camIds = orderCamNcFileService.getNotSpecifiedNcCamIds();

        // Equipment ids come from the CAMs that have NC files returned by getNotSpecifiedNcCamIds.
        List<String> equipmentIds = orderCamService.getByEquipmentIds(camIds);

        if (CollectionUtils.isEmpty(equipmentIds)) {
            return equipmentTypeList;
        }

        List<Equipment> equipmentList = equipmentService.getByIds(equipmentIds);

        // Types are taken from both local equipment and online system equipment records, each
        // found by the same ids.
        for (Equipment equipment : equipmentList) {

            equipmentTypeList.add(EquipmentTypeEnum.getBySubModel(equipment.getSubModel()).code);
        }

        // Each equipment id must parse as an integer, or Integer.valueOf throws
        // NumberFormatException.
        List<OnlineSysEquipment> sysEquipmentList = onlineSysEquipmentRepository.getByIds(equipmentIds.stream().map(Integer::valueOf).collect(Collectors.toList()));

        for (OnlineSysEquipment sysEquipment : sysEquipmentList) {

            equipmentTypeList.add(EquipmentTypeEnum.getBySubModel(sysEquipment.getSubModel()).code);
        }

        // Removes duplicates while keeping first-seen order.
        return equipmentTypeList.stream().distinct().collect(Collectors.toList());
    }

    @Override
    public Integer getCamQueueMaxSortByEquipmentId(String equipmentId) {
        CamQueue maxSortQueue = this.lambdaQuery()
                .eq(CamQueue::getEquipmentId, equipmentId)
                .orderByDesc(CamQueue::getSort)
                .one();
        // Same query as getCamQueueMaxSort, but an empty queue gives null instead of 0.
        return maxSortQueue == null ? null : maxSortQueue.getSort();
    }

    @Override
    public CamQueue getNextCamQueue(String equipmentId) {

        // Skips completed and failed rows, then takes the lowest status code and, within it, the
        // lowest sort.
        return this.lambdaQuery()
                .eq(CamQueue::getEquipmentId, equipmentId)
                .ne(CamQueue::getCamQueueStatus, CamQueueStatusEnum.COMPLETED.code)
                .ne(CamQueue::getCamQueueStatus, CamQueueStatusEnum.FAILED.code)
                .orderByAsc(CamQueue::getCamQueueStatus)
                .orderByAsc(CamQueue::getSort)
                .one();
    }

    @Override
    public Integer getCamQueueMinSort(String equipmentId) {
        // Lowest sort among rows that are not completed; 1 when there are none.
        CamQueue minSortQueue = this.lambdaQuery()
                .eq(CamQueue::getEquipmentId, equipmentId)
                .ne(CamQueue::getCamQueueStatus, CamQueueStatusEnum.COMPLETED.code)
                .orderByAsc(CamQueue::getSort)
                .one();
        if (minSortQueue != null) {
            return minSortQueue.getSort();
        }
        return 1;
    }

    @Override
    public void updateCamQueueSort(String id, Integer sort) {
        this.lambdaUpdate()
                .set(CamQueue::getSort, sort)
                .eq(CamQueue::getId, id)
                .update();
    }

    @Override
    public List<CamQueue> getUnFinishedByCamIds(Set<String> camIds) {

        List<CamQueue> camQueues = this.lambdaQuery()
                .in(CamQueue::getCamId, camIds)
                .ne(CamQueue::getCamQueueStatus, CamQueueStatusEnum.COMPLETED.code)
                .orderByAsc(CamQueue::getSort)
                .list();

        // Never returns null, so callers can iterate the result directly.
        if (camQueues == null || camQueues.size() == 0) {

            return new ArrayList<>();
        }

        return camQueues;
    }

    @Override
    public CamQueue getFirst(String equipmentId) {
        // Lowest sort in any status, completed rows included.
        return this.lambdaQuery()
                .eq(CamQueue::getEquipmentId, equipmentId)
                .orderByAsc(CamQueue::getSort)
                .one();
    }

    @Override
    public String checkCamQueueSort(CamQueueTopReq req) {

        Equipment equipment = equipmentService.getById(req.getEquipment());

        CamQueue firstCam = this.getFirst(req.getEquipment());

        CamQueue sortCam = this.getById(req.getCamQueueId());

        EquipmentSilo silo = equipmentSiloService.getBySiloCode(sortCam.getEquipmentId(), sortCam.getSiloCode());

        // An unconfirmed or empty silo gives no conflict.
        if (silo.getIsConfirm() == null || silo.getIsConfirm().equals(Boolean.FALSE) || silo.getCamId() == null) {
            return null;
        }

        // The silo already holding the moved CAM gives no conflict either.
        if (silo.getCamId().equals(sortCam.getCamId())) {
            return null;
        }

        // 仓位装载的是队列首位的cam
        if (silo.getCamId().equals(firstCam.getCamId()) &&
                EquipmentTypeEnum.P53DC.code != EquipmentTypeEnum.getBySubModel(equipment.getSubModel()).code &&
                (firstCam.getCamQueueStatus() == CamQueueStatusEnum.NOT_STARTED.code || firstCam.getCamQueueStatus() == CamQueueStatusEnum.COMPLETED.code)) {
            return firstCam.getId();
        }

        return null;
    }

    @Override
    public List<CamQueue> getNotCompleteByEquipmentIds(Collection<String> equipmentIds) {
        return this.lambdaQuery()
                .in(CamQueue::getEquipmentId, equipmentIds)
                .ne(CamQueue::getCamQueueStatus, CamQueueStatusEnum.COMPLETED.code)
                .list();
    }

    @Override
    public Set<String> getCamIds() {
        // Loads every queue row and returns their distinct, non-null CAM ids.
        return this.lambdaQuery().list().stream().map(CamQueue::getCamId).filter(Objects::nonNull).collect(Collectors.toSet());
    }


    /**
     * 设置nc文件
     *
     * @param list
     */
    private void setNcFile(List<CncCamItemRes> list) {

        Set<String> camIds = list.stream().map(OrderCam::getId).collect(Collectors.toSet());

        // Only not-started NC files without a specified equipment are attached to the page items.
        List<OrderCamNcFile> ncFileList = orderCamNcFileService.getNotStartedAndNotSpecifiedNcList(camIds);

        List<String> jigIds = ncFileList.stream().map(OrderCamNcFile::getJigIds).filter(Objects::nonNull)
                .flatMap(Collection::stream).collect(Collectors.toList());

        List<OrderCamJig> jigList = orderCamJigService.getByIds(jigIds);

        Map<String, OrderCamJig> jigMap = jigList.stream().collect(Collectors.toMap(OrderCamJig::getId, j -> j));

        List<CamNcFileDto> ncFileDtoList = BeanCopierUtil.copyList(ncFileList, CamNcFileDto.class);

        for (CamNcFileDto camNcFileDto : ncFileDtoList) {

            // Files without jig ids keep their jig list unset.
            if (CollectionUtils.isEmpty(camNcFileDto.getJigIds())) {

                continue;
            }

            List<OrderCamJig> jigs = new ArrayList<>();

            for (String jigId : camNcFileDto.getJigIds()) {
                // Jig ids with no matching jig record are skipped.
                Optional.ofNullable(jigMap.get(jigId)).ifPresent(jigs::add);
            }

            camNcFileDto.setJigList(jigs);
        }

        // Grouping by CAM id leaves a null NC list on items whose CAM has no matching file.
        Map<String, List<CamNcFileDto>> camIdNcMap = ncFileDtoList.stream().collect(Collectors.groupingBy(OrderCamNcFile::getCamId));

        for (CncCamItemRes res : list) {

            res.setNcFileList(camIdNcMap.get(res.getId()));
        }
    }


    /**
     * 设备类型设置
     *
     * @param list
     */
    private void setEquipmentType(List<CncCamItemRes> list) {

        Set<String> equipmentIds = list.stream().map(OrderCam::getEquipmentId).filter(Objects::nonNull).collect(Collectors.toSet());

        List<Equipment> equipmentList = equipmentService.getByIds(equipmentIds);

        Map<String, EquipmentTypeEnum> map = equipmentList.stream().collect(Collectors.toMap(Equipment::getId, e -> EquipmentTypeEnum.getBySubModel(e.getSubModel())));

        // Online system entries are written into the same map after the local ones, so for an id
        // present in both the online system type wins.
        List<OnlineSysEquipment> sysList = onlineSysEquipmentRepository.getByIds(equipmentIds.stream().map(Integer::valueOf).collect(Collectors.toList()));

        for (OnlineSysEquipment sysEquipment : sysList) {

            map.put(String.valueOf(sysEquipment.getId()), EquipmentTypeEnum.getBySubModel(sysEquipment.getSubModel()));
        }

        for (CncCamItemRes res : list) {

            EquipmentTypeEnum typeEnum = map.get(res.getEquipmentId());

            // Items whose equipment is unknown keep equipmentType unset.
            if (typeEnum != null) {
                res.setEquipmentType(typeEnum.code);
            }
        }
    }

    /**
     * camQueue是已完成的检查移除
     *
     * @param camQueue camQueue
     */
    private void checkCamQueueRemoveIfComplete(CamQueue camQueue) {

        // Used by unCharge after the silo is already empty, so completion alone decides removal.
        if (camQueue.getCamQueueStatus() != CamQueueStatusEnum.COMPLETED.code) {
            return;
        }

        this.removeById(camQueue.getId());
    }

    /**
     * 已完成且未装载的移除
     *
     * @param camQueue camQueue
     */
    private void checkCamQueueRemoveIfUnCharge(CamQueue camQueue) {

        // Used after completions: a completed row stays while its silo is confirmed and still
        // holds its CAM, and is deleted otherwise.
        if (camQueue.getCamQueueStatus() != CamQueueStatusEnum.COMPLETED.code) {
            return;
        }


        EquipmentSilo equipmentSilo = equipmentSiloService.getBySiloCode(camQueue.getEquipmentId(), camQueue.getSiloCode());

        if (Boolean.TRUE.equals(equipmentSilo.getIsConfirm()) && camQueue.getCamId().equals(equipmentSilo.getCamId())) {
            return;
        }

        this.removeById(camQueue.getId());
    }

    /**
     * 更新排产排序
     *
     * @param id        排产id
     * @param sort      排序
     */
    private void updateCamQueueSort(String id, int sort) {
        // Same update as the public Integer overload; sortCamQueue's int argument binds here.
        this.lambdaUpdate().set(CamQueue::getSort, sort)
                .eq(CamQueue::getId, id)
                .update();
    }

    /**
     * 设置加工队列中cam的装载信息
     *
     * @param camQueueList
     */
    private void setChargeInfo(List<CamQueueDto> camQueueList) {

        // Every row in the list is taken to belong to the first row's equipment, which holds for
        // getMillInfo because it loads rows by one equipment id.
        String equipmentId = camQueueList.get(0).getEquipmentId();

        Map<Integer, EquipmentSilo> siloCodeMap = equipmentSiloService.getSiloCodeMap(equipmentId);

        for (CamQueueDto camQueue : camQueueList) {

            EquipmentSilo silo = siloCodeMap.get(camQueue.getSiloCode());

            // A row counts as charged only when its silo is confirmed and holds this row's CAM; it
            // reads the OrderCam that setCamInfo attached.
            camQueue.setIsCharge(Boolean.TRUE.equals(silo.getIsConfirm()) &&
                    camQueue.getOrderCam().getId().equals(silo.getCamId()));
        }
    }


    /**
     * 设置夹具信息
     *
     * @param camQueueList
     */
    private void setJigInfo(EquipmentDto equipment, List<CamQueueDto> camQueueList, List<OrderCamNcFile> ncFileList) {

        // Only NC files that carry jig ids contribute jigs.
        List<OrderCamNcFile> hasJigNcList = ncFileList.stream().filter(nc -> !CollectionUtils.isEmpty(nc.getJigIds())).collect(Collectors.toList());

        List<String> jigIds = hasJigNcList.stream().map(OrderCamNcFile::getJigIds).flatMap(Collection::stream).collect(Collectors.toList());

        // With no jigs at all, every DTO keeps orderCamJigList unset.
        if (CollectionUtils.isEmpty(jigIds)) {
            return;
        }
        List<OrderCamJig> orderCamJigList = orderCamJigService.getByIds(jigIds);

        Set<String> materialIds = orderCamJigList.stream().map(OrderCamJig::getUserMaterialId).collect(Collectors.toSet());

        // Materials of the jigs supply enlargeScale and hardness; jigs whose material is not found
        // keep both unset.
        Map<String, UserMaterial> enlargeMap = userMaterialService.getIdMap(materialIds);


        List<MillJigDto> jigList = BeanCopierUtil.copyList(orderCamJigList, MillJigDto.class);

        for (MillJigDto jig : jigList) {

            UserMaterial userMaterial = enlargeMap.get(jig.getUserMaterialId());

            if (userMaterial != null) {
                jig.setEnlargeScale(userMaterial.getEnlargeScale());
                jig.setHardness(userMaterial.getHardness());
            }
        }

        // Jigs are grouped by their own CAM id, so a CAM without jigs gets a null list.
        Map<String, List<MillJigDto>> jigMap = jigList.stream().collect(Collectors.groupingBy(OrderCamJig::getCamId));


        for (CamQueueDto cam : camQueueList) {

            List<MillJigDto> jigs = jigMap.get(cam.getCamId());

            cam.setOrderCamJigList(jigs);
        }
    }


    /**
     * 设置nc信息
     *
     * @param camQueueList
     * @param ncFileList
     */
    private void setNcInfo(List<CamQueueDto> camQueueList, List<OrderCamNcFile> ncFileList) {

        Map<String, List<OrderCamNcFile>> ncFileMap = ncFileList.stream().collect(Collectors.groupingBy(OrderCamNcFile::getCamId));

        for (CamQueueDto camQueueDto : camQueueList) {

            List<OrderCamNcFile> list = ncFileMap.get(camQueueDto.getCamId());

            if (!CollectionUtils.isEmpty(list)) {

                for (OrderCamNcFile ncFile : list) {

                    // An NC file with an empty image list but a single printImage text gets a
                    // one-element list built from it.
                    if (CollectionUtils.isEmpty(ncFile.getPrintImageList()) && StringUtils.hasText(ncFile.getPrintImage())) {
                        ncFile.setPrintImageList(Collections.singletonList(ncFile.getPrintImage()));
                    }
                }

                // Completed files go last and earlier gmtCreate comes first: A (completed, t1), B
                // (not started, t3), C (failed, t2) become C, B, A. A status code unknown to
                // NCStatusEnum makes requireNonNull throw.
                list.sort(Comparator.comparingInt(
                                (OrderCamNcFile nc) -> Objects.requireNonNull(NCStatusEnum.getByCode(nc.getNcStatus())) == NCStatusEnum.COMPLETED ? 1 : 0)
                        .thenComparingLong(OrderCamNcFile::getGmtCreate));
            }

            // The sorted grouped list itself is attached; a CAM with no files gets null.
            camQueueDto.setNcFileList(list);
        }
    }


    /**
     * 设置cam
     *
     * @param camQueueList
     */
    private void setCamInfo(List<CamQueueDto> camQueueList) {

        List<String> camIds = camQueueList.stream().map(CamQueue::getCamId).collect(Collectors.toList());
        // CAM records are looked up by id in one call; a row whose CAM is not found keeps a null
        // orderCam.
        Map<String, OrderCam> camMap = orderCamService.getMap(new ArrayList<>(camIds));

        for (CamQueueDto camQueue : camQueueList) {
            camQueue.setOrderCam(camMap.get(camQueue.getCamId()));
        }
    }

}
