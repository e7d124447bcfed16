/*
 * Processes CAM upload tasks: counts the files a request will upload, passes the upload itself to
 * the order CAM service, and applies each per-file callback to the CAM order and the records
 * linked to it. handleCallback parses the task content into a CamCallBackDto and holds the lock on
 * the order id while it builds a partial OrderCam. A type 0 callback replaces the CAM order file,
 * and any other type goes to fileCallBack, which switches on fileType. finalCallback runs once per
 * task log, after the files are recorded, and creates a completed auto-CAM batch with its auto-CAM
 * orders when the upload had none.
 */
package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.prinono.dentalstation.entity.dto.CallbackDto;
import com.prinono.dentalstation.entity.dto.CamCallBackDto;
import com.prinono.dentalstation.entity.dto.CamUploadFileDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.entity.mongo.AutoCamBatch;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamDetail;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamPrintFile;
import com.prinono.dentalstation.entity.entity.mongo.TaskLog;
import com.prinono.dentalstation.entity.entity.mongo.UploadTask;
import com.prinono.dentalstation.entity.enums.AutoCamBatchStatusEnum;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.entity.request.CamUploadTaskReq;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.repository.BlankRepository;
import com.prinono.dentalstation.repository.OrderCamPrintFileRepository;
import com.prinono.dentalstation.service.AutoCamBatchService;
import com.prinono.dentalstation.service.MessagePushService;
import com.prinono.dentalstation.service.OrderAutoCamService;
import com.prinono.dentalstation.service.OrderCamDetailService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.TaskHandleService;
import com.prinono.dentalstation.util.DateUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CamTaskHandleServiceImpl implements TaskHandleService<CamUploadTaskReq> {

    @Autowired
    private OrderCamService orderCamService;

    @Autowired
    private OrderCamNcFileService orderCamNcFileService;

    @Autowired
    private OrderCamDetailService orderCamDetailService;

    @Autowired
    private OrderAutoCamService orderAutoCamService;

    @Autowired
    private MessagePushService messagePushService;

    @Autowired
    private BlankRepository blankRepository;

    @Autowired
    private AutoCamBatchService autoCamBatchService;

    @Autowired
    private MinioService minioService;

    @Autowired
    private OrderCamPrintFileRepository orderCamPrintFileRepository;



    @Override
    public Set<TaskTypeEnum> handleTypes() {
        // Binds this handler to CAM_UPLOAD tasks, so only requests of that type are routed here.
        return asTypes(TaskTypeEnum.CAM_UPLOAD);
    }

    @Override
    public List<LocalFileDto> handleTask(CamUploadTaskReq req) {
        // The upload is done entirely by the order CAM service, and its list of local files is
        // returned unchanged.
        return orderCamService.handleTask(req);
    }

    @Override
    public int taskCount(CamUploadTaskReq req) {
        // Each upload entry counts one for a non-empty folder plus one per file, so an entry with
        // folder "a" and 3 files adds 4, and an entry with no folder and 2 files adds 2.
        int count = 0;
        for (int i = 0; i < req.getUploadFiles().size(); i++) {
            CamUploadFileDto camUploadFileDto = req.getUploadFiles().get(i);
            if(!ObjectUtils.isEmpty(camUploadFileDto.getFolder())){
                count++;
            }
            // getFiles() must not be null, because isEmpty() is called on it directly.
            if(!camUploadFileDto.getFiles().isEmpty()){
                count += camUploadFileDto.getFiles().size();
            }
        }
        return count;
    }

    @Override
    public void handleCallback(CallbackDto callbackDto) {
        // camOrderId串行化
        synchronized (callbackDto.getUploadTask().getOrderId().intern()){
            // The block is synchronized on the interned order id, so callbacks for the same CAM
            // order run one at a time within this JVM, while callbacks for different orders run in
            // parallel.
            UploadTask uploadTask = callbackDto.getUploadTask();
            CamCallBackDto camCallBackDto = JSON.parseObject(uploadTask.getTaskContent(),CamCallBackDto.class);
            OrderCam orderCam = orderCamService.getById(uploadTask.getOrderId());
            // Only the id and the fields set below are filled in, so updateById writes just those
            // fields and keeps the rest of the stored order.
            OrderCam updateCam = new OrderCam();
            updateCam.setId(uploadTask.getOrderId());
            // Type 0 is the CAM order file itself; any other type is a produced file that
            // fileCallBack handles by fileType.
            if(camCallBackDto.getType() == 0){
                // 删除原本的cam极简文件
                if(orderCam.getCamOrderFile()!=null){
                    // The previous file is removed from object storage before the order points to
                    // the new cloud path, so only the newest file stays stored.
                    minioService.removeAsyncSneakyThrow(List.of(orderCam.getCamOrderFile()));
                }
                updateCam.setArea(camCallBackDto.getArea());
                updateCam.setCamOrderFile(uploadTask.getCloudPath());
                updateCam.setCamStatus(camCallBackDto.getCamStatus());
                // Only real auto-CAM orders have an auto-CAM order record to keep in step, so
                // virtual ones skip this.
                if(orderCam.getIsAutoCam()&&!orderCam.getIsAutoCamVirtually()){
                    // 自动cam单更新
                    orderAutoCamService.updateCamOrderFile(camCallBackDto.getOrderAutoCamId(),uploadTask.getCloudPath());
                }
                // The blanks linked to this CAM order get the new area, which is converted to
                // BigDecimal.
                blankRepository.updateAreaByCamId(new BigDecimal(camCallBackDto.getArea()),uploadTask.getOrderId());
            }else{
                fileCallBack(callbackDto, camCallBackDto, orderCam, uploadTask, updateCam);
            }
            // For milling-confirm or fine-tuning orders, every callback, whatever its type,
            // refreshes the release button of the auto-CAM order.
            if(orderCam.getMillingConfirm()||orderCam.getFineTuning()){
                orderAutoCamService.updateReleaseButton(camCallBackDto.getOrderAutoCamId());
            }
            updateCam.setGmtModified(DateUtil.nowByStamp());
            // The order's modification time and the blanks' last-use time are updated last, after
            // all type-specific changes.
            orderCamService.updateById(updateCam);
            blankRepository.updateLastUseTimeByCamId(orderCam.getId());
        }
    }


    /**
     * 若无自动cam文件，至少有一组自动cam文件（1模型：1程式）
     * 自动cam批次：只会生成1批次
     * 自动cam文件：只会生成1组
     * 自动cam单：每个模型1条
     * @param taskLog
     */
    @Override
    public void finalCallback(TaskLog taskLog) {
        if(taskLog.getIsSync()==null){ // 代表缺乏mq同步日志
            return;
        }
        if(taskLog.getIsSync()){ // 执行过最终回调
            return;
        }
        if(taskLog.getIsAutoCam()){ // 已存在自动cam文件流程
            return;
        }
        // With nothing uploaded there are no NC files to link, so no batch is built.
        if(ObjectUtils.isEmpty(taskLog.getOssPaths())){
            return;
        }
        // Only NC files of this CAM order whose URL is one of the task's uploaded paths are used.
        List<OrderCamNcFile> list = orderCamNcFileService.lambdaQuery()
                .eq(OrderCamNcFile::getCamId, taskLog.getCamOrderId())
                .in(OrderCamNcFile::getUrl, taskLog.getOssPaths()).list();
        if(list.isEmpty()){
            return;
        }
        // Model ids from all matched files are concatenated into a list, so a model shared by two
        // files appears twice.
        List<String> modelIdList = new ArrayList<>();
        list.forEach(e->{modelIdList.addAll(e.getModelIdList());});
        Set<String> ncFileIds  = list.stream().map(OrderCamNcFile::getId).collect(Collectors.toSet());
        // 构建自动cam批次 自动cam文件
        String autoCamBatchId = autoCamBatchService.saveAutoCamBatch(modelIdList, null, 1);
        // The batch is marked COMPLETED right after it is saved, because its files are already
        // uploaded and no CAM run is pending.
        autoCamBatchService.lambdaUpdate().set(AutoCamBatch::getStatus, AutoCamBatchStatusEnum.COMPLETED.code)
                .eq(AutoCamBatch::getId,autoCamBatchId).update();
        // 构建自动cam单
        orderAutoCamService.saveNoneAutoCam(taskLog.getCamOrderId(), autoCamBatchId, modelIdList,ncFileIds);
    }

    /**
     * Dispatches on fileType: 0 NC file, 2 processing image, 3 print image, 4 collection file, 5
     * support file; other values change nothing here.
     */
    private void fileCallBack(CallbackDto callbackDto, CamCallBackDto camCallBackDto, OrderCam orderCam, UploadTask uploadTask, OrderCam updateCam) {
        if(camCallBackDto.getFileType() == 0){
            // nc文件，存在新增记录和更新记录两种
            orderCamNcFileService.saveNc(orderCam,uploadTask,camCallBackDto,callbackDto.getFileSize());
        }else if (camCallBackDto.getFileType() == 2){
            // 加工图
            updateCam.setImage(uploadTask.getCloudPath());
            // Real auto-CAM orders and fine-tuning orders also mirror the processing image onto
            // their auto-CAM order.
            if((orderCam.getIsAutoCam()&&!orderCam.getIsAutoCamVirtually()) || orderCam.getFineTuning() ){
                // 自动cam单加工图更新
                orderAutoCamService.updateImage(camCallBackDto.getOrderAutoCamId(),uploadTask.getCloudPath());
                // The processing-image push is sent only when milling confirmation is off, the
                // reverse of the print-image case below.
                if(!orderCam.getMillingConfirm()){
                    // 通知自动cam加工图上传完成
                    messagePushService.pushAutoCamPrintImage(camCallBackDto.getOrderAutoCamId(),
                            uploadTask.getCloudPath());
                }
            }
        }else if(camCallBackDto.getFileType()==3){
            // 打印图
            updateCam.setPrintImage(uploadTask.getCloudPath());
            // The print image is written to the order, to each detail row whose model is in the
            // callback, and to the matching NC files.
            orderCamDetailService.lambdaUpdate()
                    .set(OrderCamDetail::getPrintImage,uploadTask.getCloudPath()).eq(OrderCamDetail::getCamId,uploadTask.getOrderId())
                    .in(OrderCamDetail::getModelId,new ArrayList<>(camCallBackDto.getModelId())).update();
            orderCamNcFileService.updatePrintImage(uploadTask.getOrderId(),
                    camCallBackDto.getModelId(),uploadTask.getCloudPath());
            if((orderCam.getIsAutoCam()&&!orderCam.getIsAutoCamVirtually()) || orderCam.getFineTuning()){
                orderAutoCamService.updatePrintImage(camCallBackDto.getOrderAutoCamId(),uploadTask.getCloudPath());
                // The print-image push is sent only when milling confirmation is on.
                if(orderCam.getMillingConfirm()){
                    // 通知自动cam打印图上传完成
                    messagePushService.pushAutoCamPrintImage(camCallBackDto.getOrderAutoCamId(),
                            uploadTask.getCloudPath());
                }
            }
        }
        // Types 4 and 5 are checked in separate ifs, but a single fileType value can match at most
        // one branch.
        if(camCallBackDto.getFileType()==4){
            // 采集文件
            blankRepository.updateImage(orderCam.getId(),camCallBackDto.getColletId(),uploadTask.getCloudPath());
        }
        if(camCallBackDto.getFileType()==5){
            // 支架文件
            saveCamPrintFile(callbackDto, camCallBackDto, orderCam, uploadTask);
        }
    }

    /**
     * Every callback inserts a new print-file record, and no earlier record for the same path is
     * looked up here.
     */
    private void saveCamPrintFile(CallbackDto callbackDto, CamCallBackDto camCallBackDto, OrderCam orderCam, UploadTask uploadTask) {
        OrderCamPrintFile orderCamPrintFile = new OrderCamPrintFile();
        orderCamPrintFile.setCamId(orderCam.getId());
        orderCamPrintFile.setBatchId(camCallBackDto.getBatchId());
        orderCamPrintFile.setGlobalBatchId(camCallBackDto.getGlobalBatchId());
        orderCamPrintFile.setName(camCallBackDto.getFileName());
        orderCamPrintFile.setFileSize(callbackDto.getFileSize());
        orderCamPrintFile.setUrl(uploadTask.getCloudPath());
        orderCamPrintFile.setLocalPath(camCallBackDto.getFilePath());
        orderCamPrintFile.setGmtCreate(DateUtil.nowByStamp());
        orderCamPrintFileRepository.save(orderCamPrintFile);
    }
}
