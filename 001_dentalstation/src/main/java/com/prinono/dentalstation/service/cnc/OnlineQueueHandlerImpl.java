/*
 * Answers the CNC machine's network calls: status callbacks on NC files, requests for the
 * machine's milling queue, and load or unload notices. A status update goes to CncService
 * according to its operation type. A queue request resolves the machine by its hardware code,
 * reads its milling info from CamQueueService, and turns each queued CAM job into a response entry
 * with its NC files and blank materials. The machine's online system record decides two things:
 * whether the silo code is sent, and which button scheme applies to the job in process.
 */
package com.prinono.dentalstation.service.cnc;

import com.prinono.cnc.networkhandler.handler.OnlineQueueHandler;
import com.prinono.cnc.networkhandler.model.request.CncCamQueueReq;
import com.prinono.cnc.networkhandler.model.request.ReclaimerReq;
import com.prinono.cnc.networkhandler.model.request.UpdateCncQueueReq;
import com.prinono.cnc.networkhandler.model.response.NcListResp;
import com.prinono.cnc.networkhandler.model.response.NcMaterial;
import com.prinono.cnc.networkhandler.model.response.NewCncCamQueueResp;
import com.prinono.cnc.networkhandler.model.response.ProcessingQueueResp;
import com.prinono.dentalstation.entity.dto.CamQueueDto;
import com.prinono.dentalstation.entity.entity.mongo.CamQueue;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.entity.entity.mongo.OnlineSysEquipment;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.enums.CamQueueStatusEnum;
import com.prinono.dentalstation.entity.enums.CncOperationTypeEnum;
import com.prinono.dentalstation.entity.response.MillingQueueRes;
import com.prinono.dentalstation.frame.annotation.CncSidValidation;
import com.prinono.dentalstation.repository.OnlineSysEquipmentRepository;
import com.prinono.dentalstation.service.CamQueueService;
import com.prinono.dentalstation.service.CncService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.LocalFileService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class OnlineQueueHandlerImpl implements OnlineQueueHandler {

    @Autowired
    private EquipmentService equipmentService;
    @Autowired
    private CamQueueService camQueueService;
    @Autowired
    private CncService cncService;
    @Autowired
    private LocalFileService localFileService;
    @Autowired
    private OnlineSysEquipmentRepository onlineSysEquipmentRepository;

    /**
     * Only REMOVE, FINISH, START, FAILED and PAUSE reach CncService, and each of these passes just
     * the first id in getNcQueueIds, so that list must hold at least one id or get(0) throws. TOP,
     * RESTART and QUEUE are only logged. An unmatched type does nothing. The method returns true
     * in every case that does not throw.
     */
    @Override
    @CncSidValidation(value = "hardwareCode")
    public Boolean updateCncQueue(UpdateCncQueueReq cncQueue) {
        log.info("updateCncQueue: 更新nc状态, req: {}", cncQueue);

        if (cncQueue.getType() == CncOperationTypeEnum.TOP.code) {
            log.info("CNC通知置顶: ncFileId: {}", cncQueue.getNcQueueIds());
        } else if (cncQueue.getType() == CncOperationTypeEnum.RESTART.code) {
            log.info("CNC通知重新开始: ncFileId: {}", cncQueue.getNcQueueIds());
        } else if (cncQueue.getType() == CncOperationTypeEnum.REMOVE.code) {
            cncService.ncRemoveCallback(cncQueue.getNcQueueIds().get(0).toString());
        } else if (cncQueue.getType() == CncOperationTypeEnum.FINISH.code) {
            cncService.ncFinishCallback(cncQueue.getNcQueueIds().get(0).toString());
        } else if (cncQueue.getType() == CncOperationTypeEnum.START.code) {
            cncService.ncStartCallback(cncQueue.getNcQueueIds().get(0).toString());
        } else if (cncQueue.getType() == CncOperationTypeEnum.FAILED.code) {
            cncService.ncFailedCallback(cncQueue.getNcQueueIds().get(0).toString());
        } else if (cncQueue.getType() == CncOperationTypeEnum.QUEUE.code) {
            log.info("CNC通知立即排队: ncFileId: {}", cncQueue.getNcQueueIds());
        } else if (cncQueue.getType() == CncOperationTypeEnum.PAUSE.code) {
            cncService.ncPauseCallback(cncQueue.getNcQueueIds().get(0).toString());
        }
        return true;
    }

    /**
     * The in-process job, if any, is sent as a one-element list, otherwise as an empty list, so
     * the machine always receives a list. The job in process is always built with isDownload 1;
     * waiting jobs get isDownload 1 only when their isCharge flag is true.
     */
    @Override
    @CncSidValidation(value = "hardwareCode")
    public ProcessingQueueResp getProcessingQueue(CncCamQueueReq cncCamQueueReq) {
        Equipment equipment = equipmentService.getBySerial(cncCamQueueReq.getHardwareCode());
        MillingQueueRes millInfo = camQueueService.getMillInfo(equipment.getId());
        OnlineSysEquipment sysEquipment = onlineSysEquipmentRepository.getById(equipment.getSysId());


        ProcessingQueueResp resp = new ProcessingQueueResp();
        if (millInfo.getInProcess() != null) {
            CamQueueDto inProcess = millInfo.getInProcess();
            NewCncCamQueueResp inProcessResp = buildCamQueueResp(inProcess, sysEquipment, true);
            // 给加工中的mill添加按钮
            Integer button = sysEquipment.getCncType() == 1 ? buildP42Button(inProcess) : buildP53OrP53DCButton(inProcess);
            inProcessResp.setButton(button);
            resp.setInProcess(Collections.singletonList(inProcessResp));
        } else {
            resp.setInProcess(new ArrayList<>());
        }

        resp.setToBeProcessed(buildCamQueueResp(millInfo.getToBeProcess(), sysEquipment));
        return resp;
    }

    /**
     * P42构建按钮
     */
    private Integer buildP42Button(CamQueueDto inProcess) {
        // 按钮标识，1全部完成 3本照片完成 5停止加工(自加工未装模) 6重新加工(自加工已装模) 7装模加工(外送) 8继续加工 9停止加工(加工中)
        if (inProcess.getCamQueueStatus() == CamQueueStatusEnum.IN_PROGRESS.code) {
            return 9;
        } else if (inProcess.getCamQueueStatus() == CamQueueStatusEnum.NOT_STARTED.code) {
            if (inProcess.getIsCharge()) {
                return 7;
            } else {
                return 5;
            }
        } else if (inProcess.getCamQueueStatus() == CamQueueStatusEnum.PAUSED.code) {
            return 8;
        } else if (inProcess.getCamQueueStatus() == CamQueueStatusEnum.COMPLETED.code) {
            return 6;
        } else {
            return 7;
        }
    }

    /**
     * Differs from the P42 mapping in two cases: a charged NOT_STARTED job gives 6 instead of 7,
     * and PAUSED has no branch of its own, so it falls through to 7.
     */
    private Integer buildP53OrP53DCButton(CamQueueDto inProcess) {
        // 按钮标识，1全部完成 3本照片完成 5停止加工(自加工未装模) 6重新加工(自加工已装模) 7装模加工(外送) 8继续加工 9停止加工(加工中)
        if (inProcess.getCamQueueStatus() == CamQueueStatusEnum.IN_PROGRESS.code) {
            return 9;
        } else if (inProcess.getCamQueueStatus() == CamQueueStatusEnum.NOT_STARTED.code) {
            if (inProcess.getIsCharge()) {
                return 6;
            } else {
                return 5;
            }
        } else if (inProcess.getCamQueueStatus() == CamQueueStatusEnum.COMPLETED.code) {
            return 6;
        } else {
            return 7;
        }
    }

    /**
     * A null or empty queue yields an immutable empty list; otherwise each job keeps its order,
     * and its download flag comes from its own isCharge value.
     */
    private List<NewCncCamQueueResp> buildCamQueueResp(List<CamQueueDto> camQueueDtoList, OnlineSysEquipment sysEquipment) {
        if (CollectionUtils.isEmpty(camQueueDtoList)) {
            return Collections.emptyList();
        }
        return camQueueDtoList.stream().map(camQueue -> buildCamQueueResp(camQueue, sysEquipment, camQueue.getIsCharge())).collect(Collectors.toList());
    }

    private NewCncCamQueueResp buildCamQueueResp(CamQueueDto camQueueDto, OnlineSysEquipment sysEquipment, boolean needDownloadNc) {
        NewCncCamQueueResp inProcessResp = new NewCncCamQueueResp();
        // camId must be a decimal number string, or parseLong throws NumberFormatException. Both
        // the order name and the other name take the CAM batch.
        inProcessResp.setCamOrderId(Long.parseLong(camQueueDto.getCamId()));
        inProcessResp.setCamOrderName(camQueueDto.getOrderCam().getBatch());
        inProcessResp.setOtherName(camQueueDto.getOrderCam().getBatch());

        // 构建jigMap
        Map<String, OrderCamJig> jigMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(camQueueDto.getOrderCamJigList())) {
            // Indexes the job's jigs by id so each NC file can resolve its jigIds; two jigs with
            // the same id make toMap throw IllegalStateException.
            jigMap = camQueueDto.getOrderCamJigList().stream().collect(Collectors.toMap(OrderCamJig::getId, j -> j));
        }

        Collection<OrderCamNcFile> camNcFileList = camQueueDto.getNcFileList();
        List<NcListResp> ncListRespList = new ArrayList<>();
        // The list is attached before it is filled, so an early return still sends the job with an
        // empty NC list rather than a null one.
        inProcessResp.setList(ncListRespList);
        if (CollectionUtils.isEmpty(camNcFileList)) {
            log.error("响应cnc的加工队列检测到错误, camQueue内无nc, camQueueId: {}", camQueueDto.getId());
            return inProcessResp;
        }
        // 构建nc列表
        for (OrderCamNcFile nc : camNcFileList) {
            NcListResp ncListResp = new NcListResp();
            ncListResp.setId(Long.valueOf(nc.getId()));

            ncListResp.setPath(localFileService.getDirectUrl(nc.getUrl()));
            ncListResp.setDigitalModelName(nc.getName());
            ncListResp.setSize(nc.getFileSize());
            ncListResp.setIsDownload(needDownloadNc ? 1 : 0);
            // Only machines with more than one silo get the job's silo code; a single-silo machine
            // always gets 0.
            if (sysEquipment.getSiloCount() > 1) {
                // 多仓设备
                ncListResp.setSiloCode(camQueueDto.getSiloCode());
            } else {
                // 单仓设备传0
                ncListResp.setSiloCode(0);
            }
            ncListResp.setProcessingStatus(nc.getNcStatus());

            // 坯料
            final List<NcMaterial> materialList = new ArrayList<>();
            // 构建坯料
            if (CollectionUtils.isEmpty(nc.getJigIds())) {
                // nc文件中,没有具体的治具内容, 使用orderCam
                OrderCam orderCam = camQueueDto.getOrderCam();
                NcMaterial ncMaterial = new NcMaterial();
                ncMaterial.setColor(orderCam.getColorName());
                ncMaterial.setMaterialName(orderCam.getMaterialName());
                ncMaterial.setJigNumber(null);
                ncMaterial.setSpecification(orderCam.getSpecification());
                materialList.add(ncMaterial);
            } else {
                // 构建多个治具内容
                List<OrderCamJig> jigList = nc.getJigIds().stream().map(jigMap::get).filter(Objects::nonNull).toList();
                for (OrderCamJig jig : jigList) {
                    NcMaterial ncMaterial = new NcMaterial();
                    ncMaterial.setColor(jig.getColorName());
                    ncMaterial.setMaterialName(jig.getSysMaterialName());
                    // A colletId of -1 is sent as "-"; any other value is sent as its decimal
                    // text.
                    ncMaterial.setJigNumber(jig.getColletId() == -1 ? "-" : String.valueOf(jig.getColletId()));
                    ncMaterial.setSpecification(jig.getSpecification());
                    materialList.add(ncMaterial);
                }
            }
            // 将坯料放回nc
            ncListResp.setNcEmbryopiece(materialList);
            // 将nc放回list
            ncListRespList.add(ncListResp);
        }
        return inProcessResp;
    }

    /**
     * Type 1 unloads the CAM job and any other type loads it. The job is looked up by the
     * request's camId. Any exception, including a null camId or a failed lookup, is logged and
     * turned into false rather than propagated.
     */
    @Override
    public Boolean reclaimer(ReclaimerReq reclaimerReq) {
        log.error("加工机操作装料/取料, req: {}", reclaimerReq);

        try {
            CamQueue camQueue = camQueueService.getByCamId(reclaimerReq.getCamId().toString());
            if (reclaimerReq.getType() == 1) {
                camQueueService.unCharge(camQueue.getId());
            } else {
                camQueueService.autoCharge(camQueue.getId());
            }
        } catch (Exception e) {
            log.error("加工机操作装/料取料失败, req: {}", reclaimerReq, e);
            return false;
        }
        return true;
    }
}
