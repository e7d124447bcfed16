/*
 * Turns a scan upload request into one zip upload job, and for ordinary and intraoral scans also
 * replaces the order's scan model and moves the order along. handleTask reads the order, builds
 * the cloud and local paths from the first upload folder's name, saves an upload task record and
 * asks LocalFileService for the file to upload. Upload callbacks for the task then arrive in
 * handleCallback, and finalCallback runs once the whole upload task succeeds. A random uuid made
 * in handleTask is saved both on the upload task and on the new scan model, and handleCallback
 * uses it to find that model again.
 */
package com.prinono.dentalstation.service.impl;

import cn.hutool.core.lang.UUID;

import com.alibaba.fastjson.JSON;
import com.anwen.mongo.toolkit.StringUtils;
import com.prinono.dentalstation.entity.dto.CallbackDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.upload.ScanUploadFileDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.TaskLog;
import com.prinono.dentalstation.entity.entity.mongo.UploadTask;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.enums.OrderOptType;
import com.prinono.dentalstation.entity.enums.OrderTypeEnum;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.entity.enums.TechEnum;
import com.prinono.dentalstation.entity.request.ScanUploadTaskReq;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.repository.OrderExtRepository;
import com.prinono.dentalstation.repository.OrderRepository;
import com.prinono.dentalstation.service.AiCrownOrderService;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.IntraoralDeviceAuthService;
import com.prinono.dentalstation.service.LocalFileService;
import com.prinono.dentalstation.service.MessagePushService;
import com.prinono.dentalstation.service.OrderCadService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.OrderScannerService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.TaskHandleService;
import com.prinono.dentalstation.service.UploadTaskService;
import com.prinono.dentalstation.util.PathUtil;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ScanTaskHandleServiceImpl implements TaskHandleService<ScanUploadTaskReq> {

    @Autowired
    private OrderService orderService;

    @Autowired
    private UploadTaskService uploadTaskService;

    @Autowired
    private CloudPathService cloudPathService;

    @Autowired
    private LocalFileService localFileService;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private OrderOperationService orderOperationService;

    @Autowired
    private OrderCadService orderCadService;

    @Autowired
    private MessagePushService messagePushService;

    @Autowired
    private OrderScannerService orderScannerService;

    @Autowired
    private AiCrownOrderService aiCrownOrderService;

    @Autowired
    private OrderExtRepository orderExtRepository;

    @Autowired
    private OrderRepository orderRepository;

    @Autowired
    private ThreadPoolExecutor threadPoolExecutor;

    @Autowired
    private IntraoralDeviceAuthService intraoralDeviceAuthService;

    @Override
    public Set<TaskTypeEnum> handleTypes() {
        // The three scan task types share this handler; EXO_SCAN_UPLOAD differs only in skipping
        // model bookkeeping here and in how handleCallback stores the result.
        return asTypes(TaskTypeEnum.SCAN_UPLOAD, TaskTypeEnum.SCAN_INTRAORAL_UPLOAD, TaskTypeEnum.EXO_SCAN_UPLOAD);
    }

    @Override
    public int taskCount(ScanUploadTaskReq req) {
        // Every scan request yields exactly one zip upload, matching the single-element list
        // handleTask returns.
        return 1;
    }

    @Override
    public List<LocalFileDto> handleTask(ScanUploadTaskReq req) {
        String orderId = req.getOrderId();

        Order order = orderService.getOrderById(orderId);
        TaskTypeEnum taskType = TaskTypeEnum.getByCode(req.getTaskType());

        // A UUID with its dashes removed gives 32 hex characters; the same value is later matched
        // in handleCallback via the saved task's uuid.
        String uuid = UUID.randomUUID().toString().replace("-" , "");

        // Only the first upload file is read, so the list must not be empty and its first element
        // must be a ScanUploadFileDto, otherwise the cast or get(0) throws.
        String folderName = ((ScanUploadFileDto) req.getUploadFiles().get(0)).getFolder().getFolderName();
        String cloudFilename = folderName + ".zip";
        String ossPath = cloudPathService.getCloudPath(req.getOrderId(), req.getTaskType(), cloudFilename);

        // cachePath and zipTarget are built from the same folder, while localPath is that folder
        // plus ".zip", e.g. output "/data/out" and folder "A1" give "/data/out/A1" and
        // "/data/out/A1.zip".
        String cachePath = PathUtil.getPath(req.getOutputPath() + "/" + folderName);
        String zipTarget = PathUtil.getPath(req.getOutputPath() + "/" + folderName);
        String localPath = PathUtil.getPath(req.getOutputPath() + "/" + folderName + ".zip");

        // The task is saved before the upload file is prepared because the returned callbackId is
        // handed to scanUploadFile so the later callback can be tied to this record.
        String callbackId = uploadTaskService.saveTask(taskType.getCode(), ossPath, JSON.toJSONString(req), req.getOrderId(), uuid);

        LocalFileDto localFileDto = localFileService.scanUploadFile(order, ossPath, localPath, zipTarget, callbackId, taskType);
        // EXO scans stop here, leaving models and order state untouched until handleCallback
        // stores the EXO scan info.
        if(taskType == TaskTypeEnum.EXO_SCAN_UPLOAD){
            return Collections.singletonList(localFileDto);
        }

        handleCommonScanModel(order, taskType, req, cachePath, folderName, uuid);

        return Collections.singletonList(localFileDto);
    }

    /**
     * Runs only for non-EXO scans, after the upload file is prepared; replaces the order's scan
     * model, records orientation and jaw data, may move the order to another stage, and notifies
     * clients.
     */
    private void handleCommonScanModel(Order order, TaskTypeEnum taskType, ScanUploadTaskReq req, String cachePath, String folderName, String uuid) {
        String orderId = order.getId();
        String filename = folderName + ".zip";

        // 更新取文件或单个扫描的时候字段
        orderCadService.setScanSourceFlagUpdateIfNeed(orderId);

        /// 扫描会默认删除旧的扫描
        orderScannerService.clearAndCleanOldModel(orderId);

        // Old scan data and any AI crown order are removed before the new model is saved, so the
        // order holds only the scan from this request.
        aiCrownOrderService.deleteAiCrownOrder(orderId);

        int type = ModelTypeEnum.SCAN_MODEL.code;
        if (taskType == TaskTypeEnum.SCAN_INTRAORAL_UPLOAD) {
            type = ModelTypeEnum.SCAN_ORAL.code;
        }

        String scanOrderId;
        if (TaskTypeEnum.SCAN_INTRAORAL_UPLOAD == taskType) {
            // Intraoral scans are saved through a separate method that also receives the request's
            // hw and encryption key values, and their upload info is set right away.
            scanOrderId = orderModelService.saveIntraoralModel(order, filename, cachePath, uuid, req.getHw(), req.getEncryptionKey());

            orderScannerService.updateUploadInfo(orderId, 1, 1, cachePath);
            if (StringUtils.hasText(req.getHw())) {
                // Device init runs on the shared thread pool so the request does not wait for it;
                // it is skipped when hw is null or blank.
                threadPoolExecutor.execute(() -> {
                    intraoralDeviceAuthService.init(req.getHw());
                });
            }
        } else {
            scanOrderId = orderModelService.saveScanModel(order, filename, cachePath, uuid, type);
        }

        // Orientation vectors are written only when occDir has entries; an empty or null list
        // leaves the saved model's directions as they are.
        if (!CollectionUtils.isEmpty(req.getOccDir())) {
            orderModelService.updateDirById(scanOrderId, req.getOccDir(), req.getOccCenter(), req.getBuccalDir(), req.getLabialDir());
        }

        // Only jawType 3 marks the order as contra-jaw; null or any other value stores false.
        orderScannerService.updateIsContraJaw(orderId, req.getJawType() != null && req.getJawType() == 3);
        orderScannerService.updatePreScanInfo(orderId, req.getScanItem(), req.getHostId());

        // Jewelry orders go straight to FINISH with CAD status -1; other orders go to DESIGN only
        // when needFlow holds.
        if (OrderTypeEnum.JEWELRY.equals(order.getOrderType())) {
            orderService.updateOrderTech(orderId, TechEnum.FINISH.code);
            orderRepository.updateCadStatus(orderId, -1);
        } else if (needFlow(order, req.getScanItem())) {
            orderService.updateOrderTech(orderId, TechEnum.DESIGN.code);
            orderExtRepository.clearGoBack(orderId);
            messagePushService.orderNewsPushAll(MessageType.NEW_ORDER_DESIGN, Collections.singletonList(order.getId()));
        }

        messagePushService.pushTaskStart(orderId, taskType.getCode(), cachePath);
        orderOperationService.record(orderId, OrderOptType.SCAN_FINISH.code);
        orderService.updateOperateStaff(orderId);
    }

    /**
     * 判断是否需要流转订单
     */
    private boolean needFlow(Order order, Integer scanItem) {
        // True only when the order is still at the SCAN stage and scanItem is null or nonzero,
        // e.g. scanItem 0 keeps the order where it is while scanItem 2 moves it on.
        return TechEnum.SCAN.code.equals(order.getTech()) && (scanItem == null || scanItem != 0);
    }

    @Override
    public void handleCallback(CallbackDto callbackDto) {
        UploadTask task = callbackDto.getUploadTask();
        String orderId = task.getOrderId();
        String ossPath = task.getCloudPath();

        Long fileSize = callbackDto.getFileSize();
        // The branch is chosen by the stored task's type code, so the EXO result lands in scanner
        // info while other scans update the model saved under the same uuid and set scan status 1.
        if (task.getTaskType().equals(TaskTypeEnum.EXO_SCAN_UPLOAD.getCode())) {
            // EXO扫描云端回调
            orderScannerService.updateExoScanInfo(orderId, ossPath, fileSize);
        } else {
            // 扫描模型云端回调
            orderModelService.updateModel(task.getOrderId(), task.getUuid(), ossPath, fileSize);
            orderRepository.updateScanStatus(orderId, 1);
        }
    }



    @Override
    public void finalCallback(TaskLog taskLog) {
        // Sets the scanner upload state to 2, after handleCommonScanModel set 1 for intraoral
        // scans, then notifies clients and runs the order backup step.
        orderScannerService.updateUploadInfo(taskLog.getOrderId(), 2);// 上传成功后，修改为 上传总任务成功
        messagePushService.pushTaskFinish(taskLog);
        orderService.backupChange(taskLog.getOrderId());
    }
}
