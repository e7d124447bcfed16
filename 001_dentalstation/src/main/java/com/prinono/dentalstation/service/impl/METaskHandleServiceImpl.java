/*
 * Registers and starts uploads of ME repair and die-split scan results, and links their completion
 * back to stored order models. handleTask picks one of two paths from the task type. Model uploads
 * create one upload task, local upload and OrderModel per file; when the request is for design,
 * they also save a scan-result JSON and update scanner state and push messages. Temp uploads
 * replace the existing temp model and send a single zip. Each upload shares a fresh uuid with its
 * model, so handleCallback can later fill in the cloud path and size; finalCallback closes the
 * scanner state and backs up the order.
 */
package com.prinono.dentalstation.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.UUID;

import com.alibaba.fastjson.JSON;
import com.prinono.dentalstation.entity.dto.CallbackDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.upload.BaseFolderDto;
import com.prinono.dentalstation.entity.dto.upload.MEUploadFileDto;
import com.prinono.dentalstation.entity.dto.upload.MEUploadFileItemDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.TaskLog;
import com.prinono.dentalstation.entity.entity.mongo.UploadTask;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.enums.OrderOptType;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.entity.request.MEUploadTaskReq;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.LocalFileService;
import com.prinono.dentalstation.service.MessagePushService;
import com.prinono.dentalstation.service.OrderCadService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.OrderScannerService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.TaskHandleService;
import com.prinono.dentalstation.service.UploadTaskService;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.ScanResultUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Task handler for the four ME upload task types; the same bean serves both the per-file model
 * uploads and the single-zip temp uploads.
 */
@Service
public class METaskHandleServiceImpl implements TaskHandleService<MEUploadTaskReq> {

    @Autowired
    private CloudPathService cloudPathService;
    @Autowired
    private OrderService orderService;
    @Autowired
    private OrderModelService orderModelService;
    @Autowired
    private UploadTaskService uploadTaskService;
    @Autowired
    private LocalFileService localFileService;
    @Autowired
    private MinioService minioService;
    @Autowired
    private OrderOperationService orderOperationService;
    @Autowired
    private OrderCadService orderCadService;
    @Autowired
    private MessagePushService messagePushService;
    @Autowired
    private OrderScannerService orderScannerService;

    @Override
    public Set<TaskTypeEnum> handleTypes() {
        return asTypes(TaskTypeEnum.ME_REPAIR_UPLOAD,
                TaskTypeEnum.ME_DIE_SPLIT_UPLOAD,
                TaskTypeEnum.ME_REPAIR_TEMP_UPLOAD,
                TaskTypeEnum.ME_DIE_SPLIT_TEMP_UPLOAD);
    }

    @Override
    public int taskCount(MEUploadTaskReq req) {
        // Model uploads count one task per file in the first upload group (three files give 3);
        // temp uploads always count 1 because only one zip is sent.
        TaskTypeEnum taskType = TaskTypeEnum.getByCode(req.getTaskType());
        if (taskType == TaskTypeEnum.ME_REPAIR_UPLOAD || taskType == TaskTypeEnum.ME_DIE_SPLIT_UPLOAD) {
            return req.getUploadFiles().get(0).getFiles().size();
        } else {
            return 1;
        }
    }

    @Override
    public List<LocalFileDto> handleTask(MEUploadTaskReq req) {
        TaskTypeEnum taskType = TaskTypeEnum.getByCode(req.getTaskType());
        // Model upload types go to handleModelTask; every other type this handler accepts is a
        // temp upload.
        if (taskType == TaskTypeEnum.ME_REPAIR_UPLOAD || taskType == TaskTypeEnum.ME_DIE_SPLIT_UPLOAD) {
            return handleModelTask(req, taskType);
        } else {
            return handleTempTask(req, taskType);
        }
    }


    /**
     * The zip name and local path come from plain string joins: outPath "/out/" with folder "abc"
     * gives localPath "/out/abc", upload source "/out/abc.zip" and cloud file name "abc.zip", so
     * outPath must already end with a separator.
     */
    private List<LocalFileDto> handleTempTask(MEUploadTaskReq req, TaskTypeEnum taskType) {
        String orderId = req.getOrderId();
        String outPath = req.getOutputPath();
        BaseFolderDto folder = req.getUploadFiles().get(0).getFolder();
        String filename = folder.getFolderName() + ".zip";
        String cacheUuid = folder.getCacheUuid();
        String localPath = outPath + folder.getFolderName();
        String cloudPath = cloudPathService.getCloudPath(orderId, req.getTaskType(), filename);
        Order order = this.orderService.getById(req.getOrderId());

        // This one id is stored on both the new model and the upload task, which is how
        // handleCallback finds the model to update.
        String uniqueId = UUID.fastUUID().toString(true);
        long now = DateUtil.nowByStamp();
        // ME_REPAIR_TEMP_UPLOAD maps to ME_REPAIR_TEMP; the only other temp type,
        // ME_DIE_SPLIT_TEMP_UPLOAD, maps to ME_DIE_SPLIT_TEMP.
        ModelTypeEnum typeEnum = taskType == TaskTypeEnum.ME_REPAIR_TEMP_UPLOAD ? ModelTypeEnum.ME_REPAIR_TEMP : ModelTypeEnum.ME_DIE_SPLIT_TEMP;
        // 先删除原先的编辑文件，再插入新的文件
        List<String> deletePathList = orderModelService.clearModel(orderId, Collections.singletonList(Integer.valueOf(typeEnum.code)));
        // clearModel returns the storage paths of the models it removed; the paths are held until
        // the new upload is registered.
        OrderModel model = orderModelService.buildMETempModel(order, filename, typeEnum.code, localPath, cacheUuid, uniqueId, now, req.getScanFileId());
        orderModelService.save(model);
        // The whole request is stored as JSON with the task, and the returned callbackId ties the
        // local upload's completion to this task.
        String callbackId = this.uploadTaskService.saveTask(req.getTaskType(), cloudPath, JSON.toJSONString(req), orderId, uniqueId);
        // 上传临时文件 zip 格式
        LocalFileDto tempLocalFile = this.localFileService.cadModelFileUpload(orderId, cloudPath, localPath + ".zip", localPath, callbackId, taskType.getType());
        // Old objects are removed from storage asynchronously, and only after the new model and
        // upload are in place.
        this.minioService.removeAsyncSneakyThrow(deletePathList);
        return Collections.singletonList(tempLocalFile);
    }


    /**
     * 处理模型文件
     */
    private List<LocalFileDto> handleModelTask(MEUploadTaskReq req, TaskTypeEnum taskType) {
        // Design mode applies only when the flag is exactly 1; any other value is treated as a
        // non-design upload.
        boolean forDesign = req.getForDesign() == 1;
        String orderId = req.getOrderId();
        Order order = this.orderService.getOrderById(orderId);
        long time = DateUtil.nowByStamp();
        // A missing order stops the task with ORDER_NOT_EXISTS before any upload task or model is
        // created.
        if (order == null) {
            throw GlobalException.except(StateCode.ORDER_NOT_EXISTS);
        }
        List<LocalFileDto> fileList = new ArrayList<>();
        List<OrderModel> modelList = new ArrayList<>();
        // orderId => int ， staffId => int
        Map<String, Object> scanResultMap = new HashMap<>();
        String scannerCachePath = null;
        // Only the first upload group is read; each of its files gets its own uuid, cloud path,
        // upload task and model.
        for (MEUploadFileItemDto file : req.getUploadFiles().get(0).getFiles()) {
            String cloudPath = cloudPathService.getCloudPath(orderId, req.getTaskType(), file.getFileName());
            String uuid = UUID.fastUUID().toString(true);
            // Strips the file name out of the full path to leave its folder, e.g.
            // "/cache/a/upper.stl" minus "upper.stl" gives "/cache/a/"; every occurrence of the
            // name is removed.
            String cachePath = file.getFilePath().replace(file.getFileName(), "");
            // Files whose model type is 2 become die-split models; the rest become repair models,
            // split by design mode.
            int modelType = getModelType(forDesign, file.getModelType());
            OrderModel orderModel = orderModelService.buildMEModel(orderId, file.getFileName(), cachePath, uuid, modelType, time);
            String callbackId = this.uploadTaskService.saveTask(req.getTaskType(), cloudPath, JSON.toJSONString(file), orderId, uuid);
            LocalFileDto localFile = this.localFileService.meUploadFile(order, cloudPath, file.getFilePath(), callbackId, taskType.getType());
            fileList.add(localFile);
            modelList.add(orderModel);
            if (forDesign) {
                // 记录扫描类型对应的文件
                if (file.getScanType() != -1) {
                    // Files with scan type -1 get no entry; the others map their scan-type key to
                    // the file name for the ScanResult.json sent to CAD.
                    scanResultMap.put(ScanResultUtil.getByType(file.getScanType()), file.getFileName());
                }
            }
            // After the loop this holds the folder of the last file, which is passed on as the
            // scanner's cache path.
            scannerCachePath = cachePath;
        }
        if (forDesign) {
            // 同步扫描结果标记给 cad
            scanResultMap.put("orderId", Integer.parseInt(req.getOrderId()));
            scanResultMap.put("staffId", Integer.parseInt(Objects.requireNonNull(SecurityContext.getStaffId())));
            this.orderCadService.setScanSourceFlagUpdateIfNeed(orderId);
            //删除旧的修复模型
            this.orderModelService.deleteDesignMeModel(orderId);
            //保存扫描结果
            saveScanResult(req, scanResultMap, time);
            // 扫描仪工作完毕 更新扫描仪状态
            this.orderScannerService.updateUploadInfo(req.getOrderId(), 1, 1, scannerCachePath);
            // 推送上传状态数据
            this.messagePushService.pushTaskStart(orderId, taskType.getCode(), scannerCachePath);
        }
        // 保存模型数据
        this.orderModelService.saveBatch(modelList);
        // ME_REPAIR_UPLOAD records ME_REPAIR_FINISH; ME_DIE_SPLIT_UPLOAD records
        // ME_DIE_SPLIT_FINISH.
        String optType = TaskTypeEnum.ME_REPAIR_UPLOAD.getCode().equals(taskType.getCode()) ? OrderOptType.ME_REPAIR_FINISH.code
                : OrderOptType.ME_DIE_SPLIT_FINISH.code;
        this.orderOperationService.record(orderId, optType);
        // 更新订单操作人员
        this.orderService.updateOperateStaff(orderId);
        return fileList;
    }

    @Override
    public void finalCallback(TaskLog taskLog) {
        this.orderScannerService.updateUploadInfo(taskLog.getOrderId(), 2);
        this.messagePushService.pushTaskFinish(taskLog);
        this.orderService.backupChange(taskLog.getOrderId());
    }


    /**
     * Serializes the scan-type map to JSON in a temp file, uploads it as "ScanResult.json" under
     * the order's cloud path, deletes the temp file, and then records the result against the first
     * file's folder.
     */
    private void saveScanResult(MEUploadTaskReq req, Map<String, Object> scanResultMap, Long time) {
        String data = JSON.toJSONString(scanResultMap);
        MEUploadFileItemDto file = req.getUploadFiles().get(0).getFiles().get(0);
        String cachePath = file.getFilePath().replace(file.getFileName(), "");
        String cloudPath = this.cloudPathService.getCloudPath(req.getOrderId(), req.getTaskType(), "ScanResult.json");
        File scanResultFile = FileUtil.createTempFile();
        FileUtil.writeString(data, scanResultFile, StandardCharsets.UTF_8);
        this.minioService.upload(scanResultFile, cloudPath);
        FileUtil.del(scanResultFile);
        this.orderModelService.saveScanResult(req.getOrderId(), cachePath, cloudPath, time);
    }


    /**
     * A model type of 2 selects ME_DIE_SPLIT whether or not the upload is for design; other values
     * select ME_REPAIR_DESIGN or ME_REPAIR_NO_DESIGN.
     */
    private int getModelType(boolean forDesign, Integer modelType) {
        if (modelType == 2) {
            return ModelTypeEnum.ME_DIE_SPLIT.code;
        } else {
            if (forDesign) {
                return ModelTypeEnum.ME_REPAIR_DESIGN.code;
            } else {
                return ModelTypeEnum.ME_REPAIR_NO_DESIGN.code;
            }
        }
    }


    @Override
    public boolean acceptCount(CallbackDto callbackDto) {
        TaskTypeEnum taskTypeEnum = TaskTypeEnum.getByCode(callbackDto.getUploadTask().getTaskType());
        return taskTypeEnum == TaskTypeEnum.ME_DIE_SPLIT_UPLOAD || taskTypeEnum == TaskTypeEnum.ME_REPAIR_UPLOAD;
    }

    @Override
    public void handleCallback(CallbackDto callbackDto) {
        UploadTask task = callbackDto.getUploadTask();
        Long fileSize = callbackDto.getFileSize();
        String ossPath = task.getCloudPath();
        this.orderModelService.updateModel(task.getOrderId(), task.getUuid(), ossPath, fileSize);
    }
}
