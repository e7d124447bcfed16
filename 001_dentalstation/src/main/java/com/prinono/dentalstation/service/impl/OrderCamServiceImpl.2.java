package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.dto.EncryptionStartCamParamDto;
import com.prinono.dentalstation.entity.dto.ExeStartDto;
import com.prinono.dentalstation.entity.dto.WriteFileDto;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.Color;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamDetail;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.enums.FileMethodEnum;
import com.prinono.dentalstation.entity.enums.OrderOptType;
import com.prinono.dentalstation.entity.request.AddCamReq;
import com.prinono.dentalstation.entity.request.AddCamSysEmbryopieceReq;
import com.prinono.dentalstation.entity.request.StartCamReq;
import com.prinono.dentalstation.entity.request.UpdateCamReq;
import com.prinono.dentalstation.entity.response.StartCamRes;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.repository.BlankRepository;
import com.prinono.dentalstation.repository.ColorRepository;
import com.prinono.dentalstation.repository.OrderExtRepository;
import com.prinono.dentalstation.service.BlankService;
import com.prinono.dentalstation.service.ColorService;
import com.prinono.dentalstation.service.OrderAutoCamService;
import com.prinono.dentalstation.service.OrderCamDetailService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.StrategyService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.CryptoUtil;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.PathUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class OrderCamServiceImpl extends ServiceImpl<OrderCam> implements OrderCamService {

    @Autowired
    private OrderCamDetailService orderCamDetailService;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private OrderService orderService;

    @Autowired
    private OrderOperationService orderOperationService;

    @Autowired
    private ColorRepository colorRepository;

    @Autowired
    private OrderAutoCamService orderAutoCamService;

    @Autowired
    private BlankRepository blankRepository;

    @Autowired
    private BlankService blankService;

    @Autowired
    private OrderExtRepository orderExtRepository;

    @Autowired
    private StrategyService strategyService;

    @Autowired
    private ColorService colorService;

    @Autowired
    private ServerProperties serverProperties;


    @NotNull
    private OrderCam saveCam(AddCamReq addCamReq, long nowByStamp) {
        OrderCam orderCam = new OrderCam();
        // A non-empty specification replaces the fresh object, so its copied fields, such as
        // batch, are the defaults below.
        if(!ObjectUtils.isEmpty(addCamReq.getSpecification())) {
            orderCam = BeanCopierUtil.copy(addCamReq.getSpecification(), OrderCam.class);
        }
        orderCam.setEnlargeScale(addCamReq.getEnlargeScale());
        // Without a CAM name, the batch copied from the specification is used.
        orderCam.setCamName(addCamReq.getCamName() == null ? orderCam.getBatch() : addCamReq.getCamName());
        orderCam.setSilo(addCamReq.getSilo());
        orderCam.setWavySheetId(addCamReq.getWavySheetId());
        // A missing or zero silo becomes 1.
        if(addCamReq.getSilo() == null || addCamReq.getSilo() == 0){
            orderCam.setSilo(1);
        }

        // A given blank overrides name, batch, scale, silo, machine, jig and color with the
        // blank's own values.
        if(addCamReq.getBlankId() != null) {
            Blank blank = blankRepository.getById(addCamReq.getBlankId());
            orderCam.setCamName(blank.getBatch());
            orderCam.setBatch(blank.getBatch());
            orderCam.setEnlargeScale(blank.getEnlargeScale());
            orderCam.setSilo(blank.getSilo());
            orderCam.setStrategyMachineId(blank.getStrategyMachineId());
            orderCam.setJigId(blank.getJigId());
            orderCam.setColor(colorService.getColorDtoByColorId(blank.getColorId()));
        }else if(orderCam.getColorName() != null){
            Color color = colorRepository.getByName(orderCam.getColorName());
            orderCam.setColor(colorService.getColorDtoByColorId(color.getId()));
        }
        orderCam.setMaterialName(addCamReq.getMaterialName());
        orderCam.setUserMaterialId(addCamReq.getUserMaterialId() == null ? null : addCamReq.getUserMaterialId());
        orderCam.setUserMaterialName(addCamReq.getUserMaterialName() == null ? null : addCamReq.getUserMaterialName());
        orderCam.setEquipmentName(addCamReq.getEquipmentName());
        // The sort key uses the wall clock separately from nowByStamp.
        orderCam.setGmtCreateSort(System.currentTimeMillis());
        orderCam.setGmtCreate(nowByStamp);
        orderCam.setGmtModified(nowByStamp);
        orderCam.setStaffName(addCamReq.getStaffName() == null ? SecurityContext.getStaffName() : addCamReq.getStaffName());
        // New CAMs start in status 2; startCam moves them to 1.
        orderCam.setCamStatus(2);
        orderCam.setIsDelete(Boolean.FALSE);
        orderCam.setIsExhausted(Boolean.TRUE);
        orderCam.setDummy(addCamReq.getDummy());
        orderCam.setEquipmentId(addCamReq.getEquipmentId());
        orderCam.setNcShow(Boolean.FALSE);
        orderCam.setIsCadCam(addCamReq.getIsCadCam() == null ? Boolean.FALSE : addCamReq.getIsCadCam());
        orderCam.setIsAutoCam(addCamReq.getIsAutoCam() == null ? Boolean.FALSE : addCamReq.getIsAutoCam());
        orderCam.setIsAutoCamVirtually(addCamReq.getIsAutoCamVirtually() == null ? Boolean.FALSE : addCamReq.getIsAutoCamVirtually());
        orderCam.setFineTuning(Boolean.FALSE);
        orderCam.setIsSync(addCamReq.getIsSync());
        orderCam.setOrderId(addCamReq.getOrderId() == null ? null : addCamReq.getOrderId());
        orderCam.setAutoCamBatchId(addCamReq.getAutoCamBatchId());
        orderCam.setColorschemeJson(null);
        orderCam.setAutoFindDisk(addCamReq.getAutoFindDisk());
        save(orderCam);
        if(!ObjectUtils.isEmpty(addCamReq.getSpecification())) {
            // Blank matching in extractedBlank reads the user material id from the specification,
            // so it is copied back first.
            addCamReq.getSpecification().setUserMaterialId(orderCam.getUserMaterialId());
            updateBlank(orderCam, addCamReq);
        }
        return orderCam;
    }

    /**
     * Binds the saved CAM to a blank. An explicit blankId wins over matching by specification.
     */
    private void updateBlank(OrderCam orderCam, AddCamReq addCamReq) {
        synchronized (orderCam.getSpecification()){
            //虚拟CAM不更新坯子
            if(orderCam.getIsAutoCamVirtually()) {
                return;
            }
            //获取调用接口带过来的blankId,绑定Blank表blankId对应的坯子信息
            if(addCamReq.getBlankId() != null){
                blankRepository.updateCamId(addCamReq.getBlankId(), orderCam.getId());
                return;
            }else if(addCamReq.getSpecification() != null){
                extractedBlank(orderCam, addCamReq.getSpecification());
                return;
            }else if (ObjectUtils.isEmpty(addCamReq.getSpecifications())) {
                return;
            }
            //获取调用接口带过来的多个坯子,绑定Blank表对应的坯子信息
            for (AddCamSysEmbryopieceReq specification : addCamReq.getSpecifications()) {
                extractedBlank(orderCam, specification);
            }
        }
    }

    /**
     * Looks up a blank by specification, material, color, machine, jig, the CAM's silo and collet.
     * If one exists, the CAM is renamed to the blank's batch; otherwise a new blank is created.
     * Either way the blank gets the CAM id.
     */
    private void extractedBlank(OrderCam orderCam, AddCamSysEmbryopieceReq sysEmbryopiece) {
        Color color = colorRepository.getByName(sysEmbryopiece.getColorName());
        Blank blank =blankRepository.getBySpecification(sysEmbryopiece.getSpecification(),
                sysEmbryopiece.getUserMaterialId(),color.getId(), sysEmbryopiece.getStrategyMachineId(), sysEmbryopiece.getJigId(), orderCam.getSilo(), sysEmbryopiece.getColletId());
        if (blank != null) {
            blankRepository.updateCamId(blank.getId(), orderCam.getId());
            lambdaUpdate()
                    .set(OrderCam::getBatch, blank.getBatch())
                    .set(OrderCam::getCamName, blank.getBatch())
                    .eq(OrderCam::getId, orderCam.getId())
                    .update();
            return;
        }
        String blankId = blankService.saveBlankForAddCam(sysEmbryopiece, orderCam);
        blankRepository.updateCamId(blankId, orderCam.getId());
    }

    @Override
    public void updateCam(UpdateCamReq updateCamReq) {
        long nowByStamp = DateUtil.nowByStamp();
        if(updateCamReq.getType() == null) {
            updateCamEquipment(updateCamReq, nowByStamp);
            return;
        }

        // Only the type 2 and 3 branches below need model ids; an empty list after dropping a null
        // makes the call do nothing, even for type 1.
        updateCamReq.getFileModelIds().remove(null);
        if(ObjectUtils.isEmpty(updateCamReq.getFileModelIds())){
            return;
        }

        if(updateCamReq.getType() == 1) {
            updateCamEquipment(updateCamReq, nowByStamp);
        }else if(updateCamReq.getType() == 2){
            // Throws before any status change if any of the models is deleted.
            judgeOrderDelete(updateCamReq.getFileModelIds());
            updateModelCamStatus(updateCamReq.getFileModelIds(), 0);
            orderModelService.updateRedoModel(updateCamReq.getFileModelIds(),1);
        }else if(updateCamReq.getType() == 3){
            // Status 2 also marks the models as manually completed; go-back flags are then cleared
            // on the affected orders.
            updateModelCamStatus(updateCamReq.getFileModelIds(), 2);
            List<String> orderId = orderService.updateOrderTech(updateCamReq.getFileModelIds());
            orderExtRepository.batchClearGoBack(orderId);
        }
    }

    /**
     * Returns normally only when no model is deleted. Otherwise it always throws:
     * RESHAPE_ORDER_DELETE when the orders are missing or any is deleted, else
     * RESHAPE_DESIGN_MODEL_DELETE.
     */
    private void judgeOrderDelete(List<String> modelIds) {
        List<OrderModel> models = orderModelService.getByIds(modelIds);
        List<OrderModel> orderModels = models.stream().filter(OrderModel::getIsDelete).toList();
        if (orderModels.isEmpty()) {
            return;
        }
        Set<String> orderIds = orderModels.stream().map(OrderModel::getOrderId).collect(Collectors.toSet());
        List<Order> orders = orderService.getByIds(orderIds);

        if (orders.isEmpty()) {
            throw GlobalException.except(StateCode.RESHAPE_ORDER_DELETE);
        }
        List<Order> orderList = orders.stream().filter(Order::getIsDelete).toList();

        if (!orderList.isEmpty()) {
            throw GlobalException.except(StateCode.RESHAPE_ORDER_DELETE);
        }
        throw GlobalException.except(StateCode.RESHAPE_DESIGN_MODEL_DELETE);

    }

    /**
     * Sends only the id and the changed fields. Equipment id and name are applied only together,
     * as are jig and strategy machine; each pair is also written to the CAM's blanks.
     */
    private void updateCamEquipment(UpdateCamReq updateCamReq, long nowByStamp) {
        OrderCam orderCam = new OrderCam();
        orderCam.setId(updateCamReq.getCamOrderId());
        if(updateCamReq.getEquipmentId() != null && updateCamReq.getEquipmentName() != null) {
            orderCam.setEquipmentId(updateCamReq.getEquipmentId());
            orderCam.setEquipmentName(updateCamReq.getEquipmentName());
            blankRepository.updateEquipmentIdByCamId(updateCamReq.getEquipmentId(), updateCamReq.getCamOrderId());
        }

        if(updateCamReq.getJigId() != null && updateCamReq.getStrategyMachineId() != null){
            orderCam.setStrategyMachineId(updateCamReq.getStrategyMachineId());
            orderCam.setJigId(updateCamReq.getJigId());
            blankRepository.updateJigIdAndStrategyMachineIdByCamId(updateCamReq.getJigId(), updateCamReq.getStrategyMachineId(), updateCamReq.getCamOrderId());
        }

        // A missing or zero silo leaves the stored silo unchanged.
        if(updateCamReq.getSilo() != null && updateCamReq.getSilo() != 0){
            orderCam.setSilo(updateCamReq.getSilo());
        }
        orderCam.setGmtModified(nowByStamp);
        updateById(orderCam);
    }

    @Override
    public void addCamModelDetail(List<String> modelIds, String camId, long nowByStamp, Boolean isAutoCamVirtually) {
        // New details are numbered on from the current sort. For example, sort 5 with three new
        // models gives 5, 6, 7; set order is unspecified, so which model gets which number is
        // arbitrary.
        Integer sort = orderCamDetailService.getSort(camId);
        List<OrderCamDetail> orderCamDetailList = new ArrayList<>();
        // Duplicate model ids are collapsed here; a model already on this CAM gets
        // updateDetailCount instead of a new row.
        Set<String> set = new HashSet<>(modelIds);
        Map<String, OrderCamDetail> orderCamDetailMap = orderCamDetailService.getMapByIds(camId, modelIds);
        for (String modelId : set) {
            if(!ObjectUtils.isEmpty(orderCamDetailMap.get(modelId))) {
                orderCamDetailService.updateDetailCount(orderCamDetailMap.get(modelId));
                continue;
            }
            OrderCamDetail orderCamDetail = new OrderCamDetail();
            orderCamDetail.setCamId(camId);
            orderCamDetail.setModelId(modelId);
            orderCamDetail.setSort(sort);
            orderCamDetail.setCount(1);
            orderCamDetail.setCamStatus(1);
            orderCamDetail.setGmtCreate(nowByStamp);
            orderCamDetail.setIsDelete(Boolean.FALSE);
            orderCamDetailList.add(orderCamDetail);
            sort++;
        }

        if(!orderCamDetailList.isEmpty()) {
            orderCamDetailService.saveBatch(orderCamDetailList);
        }
        // Virtual CAMs leave the models' CAM status untouched.
        if (isAutoCamVirtually == null || !isAutoCamVirtually) {
            updateModelCamStatus(modelIds, 1);
        }
    }

    @Override
    public void updateModelCamStatus(List<String> modelIds, Integer status) {
        List<OrderModel> orderModels = new ArrayList<>();
        for (String modelId : modelIds){
            OrderModel orderModel = new OrderModel();
            orderModel.setId(modelId);
            orderModel.setCamStatus(status);
            // Each model gets its own timestamp call, so times may differ slightly within one
            // batch.
            orderModel.setCamGmtModified(DateUtil.nowByStamp());

            // Status 2 means manual completion, so the model is flagged as such.
            if(status == 2){
                orderModel.setManualCompletionModel(true);
            }
            orderModels.add(orderModel);
        }
        orderModelService.updateBatchByIds(orderModels);
    }

    @Override
    public StartCamRes startCamInfo(StartCamReq startCamReq) {
        return startCam(startCamReq);
    }

    @Override
    public StartCamRes startCam(StartCamReq startCamReq) {
        // Locks on the interned id so concurrent starts of the same CAM run one after another in
        // this JVM; equal id strings share one monitor.
        synchronized (startCamReq.getId().intern()) {
            StartCamRes startSoftRes = new StartCamRes();
            OrderCam orderCam = lambdaQuery().eq(OrderCam::getId, startCamReq.getId()).one();
            // A CAM already in status 1 under another staff member is not taken over unless one of
            // the four override flags is set. The caller only gets a typesetting notice with the
            // current holder's name, and nothing is written. The flags are unboxed, so all four
            // must be non-null.
            if (orderCam.getCamStatus() == 1 && !orderCam.getStaffId().equals(SecurityContext.getStaffId()) && !startCamReq.getFineTuning()&& !startCamReq.getIsObsolete() && !startCamReq.getMillingConfirm() && !startCamReq.getIsLockStart()) {
                startSoftRes.setTypesetting(Boolean.TRUE);
                startSoftRes.setStaffName(orderCam.getStaffName());
                startSoftRes.setIsAutoCam(orderCam.getIsAutoCam());
                return startSoftRes;
            }

            if(startCamReq.getFineTuning()){
                orderAutoCamService.updateButton(startCamReq.getOrderAutoCamId(), 1);
            }
            if(startCamReq.getIsObsolete()){
                orderAutoCamService.updateButton(startCamReq.getOrderAutoCamId(), 2);
            }
            if(startCamReq.getMillingConfirm()){
                orderAutoCamService.updateButton(startCamReq.getOrderAutoCamId(), 3);
            }
            if(!ObjectUtils.isEmpty(startCamReq.getUpdateCamReq())) {
                updateCam(startCamReq.getUpdateCamReq());
            }

            String language = SecurityContext.getLanguage();
            // 更新数据
            startCamReq.setLanguage(language);
            startCamReq.setStaffId(SecurityContext.getStaffId());
            // 版本号
            long nowByStamp = DateUtil.nowByStamp();
            // Name and version come from one nowByStamp, so the written file "<stamp>-<id>.json"
            // and the callback path share the same instant.
            String name = nowByStamp + "-" +startCamReq.getId() + ".json";
            String softVersion = DateUtil.stampToDate(nowByStamp, "yyyyMMddHHmmss");

            //启动程序所依赖的信息
            ExeStartDto exeStartDto = getExeStartRes(startCamReq.getIsStartAutoCam(), startCamReq.getRegistrList(), name, softVersion);
            //写入文件所需的信息
            EncryptionStartCamParamDto encryptionStartCamParamDto = getEncryptionStartCamParamDto(startCamReq);
            // The write path is derived from the executable path, so getExeStartRes has to run
            // first.
            WriteFileDto writeFileDto = getWriteFileRes(encryptionStartCamParamDto,exeStartDto.getPath(), name);

            startSoftRes.setExeStart(exeStartDto);
            startSoftRes.setWriteFile(writeFileDto);

            // 回调的json地址
            List<String> camCallbackJsonPaths= Collections.singletonList(PathUtil.camCallBackJson(startCamReq.getWorkspace(),
                    startCamReq.getId(), softVersion));
            startSoftRes.setCallBackJsonAbsolutePath(camCallbackJsonPaths);

            // A fresh object carrying the id and the start fields, rather than the loaded one, is
            // passed to updateById.
            OrderCam orderCamUpdate = new OrderCam();
            orderCamUpdate.setId(orderCam.getId());
            orderCamUpdate.setCamStatus(1);
            orderCamUpdate.setStaffName(SecurityContext.getStaffName());
            orderCamUpdate.setStaffId(SecurityContext.getStaffId());
            orderCamUpdate.setIsAutoCam(startCamReq.getIsStartAutoCam());
            orderCamUpdate.setFineTuning(startCamReq.getFineTuning());
            orderCamUpdate.setMillingConfirm(startCamReq.getMillingConfirm());
            orderCamUpdate.setIsObsolete(startCamReq.getIsObsolete());
            updateById(orderCamUpdate);

            //更改策略为当前执行
            strategyService.updateStrategy(orderCam.getId());
            // With no model ids, or for a virtual CAM, the operation record, operator update and
            // blank last-use time are skipped.
            if(ObjectUtils.isEmpty(startCamReq.getFileModelIds())){
                return startSoftRes;
            }

            if(orderCam.getIsAutoCamVirtually()){
                return startSoftRes;
            }

            // Models are mapped to their distinct orders, so each order gets one operation record.
            List<OrderModel> orderModelList = orderModelService.getByIds(startCamReq.getFileModelIds());
            Set<String> set = orderModelList.stream().map(OrderModel::getOrderId).collect(Collectors.toSet());
            orderOperationService.record(set, OrderOptType.ORDER_CAM_START.code);
            orderService.updateOperateStaff(set);

            blankRepository.updateLastUseTimeByCamId(orderCam.getId());

            return startSoftRes;
        }
    }

    @NotNull
    private EncryptionStartCamParamDto getEncryptionStartCamParamDto(StartCamReq startCamReq) {
        EncryptionStartCamParamDto encryptionStartCamParamDto = new EncryptionStartCamParamDto();
        // The whole request is encrypted as JSON, keyed with the local IP.
        encryptionStartCamParamDto.setEncryption(CryptoUtil.encrypt(JSON.toJSONString(startCamReq), SecurityContext.getLocalIP())  );
        if(startCamReq.getIp() != null) {
            // Gives "ip:port/" built from the request IP and this server's configured port, for
            // example "host:8080/".
            encryptionStartCamParamDto.setRequestAddress(startCamReq.getIp() + ":" + serverProperties.getPort() + "/");
        }
        return encryptionStartCamParamDto;
    }

    public WriteFileDto getWriteFileRes(Object startCamParams,String softPath, String name) {
        WriteFileDto writeFileDto = new WriteFileDto();
        writeFileDto.setData(startCamParams);
        writeFileDto.setFilePath(PathUtil.camWritePath(softPath, name));
        // TRUNCATE replaces any existing content of the target file.
        writeFileDto.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFileDto;
    }

}
