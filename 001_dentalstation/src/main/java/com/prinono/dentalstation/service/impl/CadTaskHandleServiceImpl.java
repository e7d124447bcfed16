/*
 * Turns CAD upload requests for an order into saved OrderModel and UploadTask records, and returns
 * the local files that are to be uploaded. Final uploads give each file entry one model plus two
 * upload tasks, a model zip and a picture, and all three share one generated unique id. Temporary
 * uploads replace the order's single temp model of the chosen type. In each flow the model is
 * saved before its upload tasks, so that handleCallback can later find the model by the task's
 * uuid and write the task content into it. After that, finalCallback pushes a finish message and
 * sets the order's CAD status.
 */
package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.dto.CadStyleUnitCacheDto;
import com.prinono.dentalstation.entity.dto.CallbackDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.upload.CadUploadFileDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.TaskLog;
import com.prinono.dentalstation.entity.entity.mongo.UploadTask;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.enums.OrderOptType;
import com.prinono.dentalstation.entity.enums.TaskStatusEnum;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.entity.enums.TechEnum;
import com.prinono.dentalstation.entity.request.CadUploadTaskReq;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.repository.OrderExtRepository;
import com.prinono.dentalstation.repository.OrderRepository;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.LocalFileService;
import com.prinono.dentalstation.service.MessagePushService;
import com.prinono.dentalstation.service.OrderCadService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.StartSoftwareRecordService;
import com.prinono.dentalstation.service.TaskHandleService;
import com.prinono.dentalstation.service.UploadTaskService;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.IdentityTrans;
import com.prinono.dentalstation.util.MapUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 牙齿cad上传任务
 */
@Slf4j
@Service
public class CadTaskHandleServiceImpl implements TaskHandleService<CadUploadTaskReq> {


    @Autowired
    private OrderService orderService;

    @Autowired
    private LocalFileService localFileService;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private CloudPathService cloudPathService;

    @Autowired
    private UploadTaskService uploadTaskService;

    @Autowired
    private OrderOperationService orderOperationService;

    @Autowired
    private StartSoftwareRecordService startSoftwareRecordService;

    @Autowired
    private MessagePushService messagePushService;

    @Autowired
    private MinioService minioService;

    @Autowired
    private OrderCadService orderCadService;

    @Autowired
    private OrderExtRepository orderExtRepository;

    /**
     * Used only in finalCallback, to set the CAD status for final uploads that are not AI uploads.
     */
    @Autowired
    private OrderRepository orderRepository;

    @Override
    public Set<TaskTypeEnum> handleTypes() {
        // These eight types are the ones handleTask splits into four final types and four
        // temporary types; any other type code gives an empty list.
        return asTypes(TaskTypeEnum.CAD_UPLOAD, TaskTypeEnum.CAD_TEMP_UPLOAD,
                TaskTypeEnum.CHAIR_CAD_UPLOAD, TaskTypeEnum.CHAIR_CAD_TEMP_UPLOAD,
                TaskTypeEnum.CHAIR_SINGLE_CAD_UPLOAD, TaskTypeEnum.CHAIR_SINGLE_CAD_TEMP_UPLOAD,
                TaskTypeEnum.AI_CAD_UPLOAD, TaskTypeEnum.AI_CAD_TEMP_UPLOAD);
    }

    @Override
    public List<LocalFileDto> handleTask(CadUploadTaskReq req) {
        // The type is compared by calling equals on the request's value, so a null task type
        // throws a NullPointerException here instead of falling through to the empty list.
        if (req.getTaskType().equals(TaskTypeEnum.CAD_UPLOAD.getCode())
                || req.getTaskType().equals(TaskTypeEnum.CHAIR_CAD_UPLOAD.getCode())
                || req.getTaskType().equals(TaskTypeEnum.CHAIR_SINGLE_CAD_UPLOAD.getCode())
                || req.getTaskType().equals(TaskTypeEnum.AI_CAD_UPLOAD.getCode())) {
            return cadUpload(req);
        } else if (req.getTaskType().equals(TaskTypeEnum.CAD_TEMP_UPLOAD.getCode())
                || req.getTaskType().equals(TaskTypeEnum.CHAIR_CAD_TEMP_UPLOAD.getCode())
                || req.getTaskType().equals(TaskTypeEnum.CHAIR_SINGLE_CAD_TEMP_UPLOAD.getCode())
                || req.getTaskType().equals(TaskTypeEnum.AI_CAD_TEMP_UPLOAD.getCode())) {
            return cadTempUpload(req);
        }
        return List.of();
    }

    @Override
    public int taskCount(CadUploadTaskReq req) {
        // This counts file entries, not returned files: a final upload yields two local files per
        // entry, and a temporary upload uses only the first entry.
        return req.getUploadFiles().size();
    }

    @Override
    public boolean acceptCount(CallbackDto callbackDto) {
        // Only model zip tasks written by saveCadUploadTask carry the cadModelPath key. Picture
        // tasks (cadPicPath) and temp tasks (cadTempPath) are therefore not counted.
        String taskContent = callbackDto.getUploadTask().getTaskContent();
        JSONObject object = JSON.parseObject(taskContent);
        return object.containsKey("cadModelPath");
    }

    /**
     * 任务回调
     */
    @Override
    public void handleCallback(CallbackDto callbackDto) {
        // The task uuid is the uniqueId given to the model when it was built, so the zip and
        // picture callbacks of one file both resolve to the same model and pass it their own
        // content JSON and file size.
        UploadTask uploadTask = callbackDto.getUploadTask();
        String uniqueId = uploadTask.getUuid();
        // 根据UUID获取对应的模型,更新cad模型信息
        OrderModel model = orderModelService.getByUniqueId(uniqueId);
        if (model == null) {
            // No model carries this uuid; the callback is logged with the task id and dropped
            // without any update.
            log.error("回调对应的模型为空，taskId:{}", uploadTask.getId());
            return;
        }
        orderModelService.updateCadModel(model.getId(), uploadTask.getTaskContent(), callbackDto.getFileSize());
    }

    @Override
    public void finalCallback(TaskLog taskLog) {
        TaskTypeEnum taskType = TaskTypeEnum.getByCode(taskLog.getTaskType());
        // Temporary types fall through and do nothing. Of the final types, AI uploads set the AI
        // CAD status to 3 through orderCadService, and the others set the order's CAD status to 1
        // directly in the repository.
        if (taskType == TaskTypeEnum.CAD_UPLOAD
                || taskType == TaskTypeEnum.CHAIR_CAD_UPLOAD
                || taskType == TaskTypeEnum.CHAIR_SINGLE_CAD_UPLOAD
                || taskType == TaskTypeEnum.AI_CAD_UPLOAD) {
            messagePushService.pushTaskFinish(taskLog);
            orderService.backupChange(taskLog.getOrderId());
            if (taskType == TaskTypeEnum.AI_CAD_UPLOAD) {
                orderCadService.updateAiCadStatus(taskLog.getOrderId(), 3);
            } else {
                orderRepository.updateCadStatus(taskLog.getOrderId(), 1);
            }
        }
    }

    private List<LocalFileDto> cadTempUpload(CadUploadTaskReq req) {
        log.info("cadTempUpload");
        // Only the first upload file is used; any further entries in the request are ignored.
        if (CollectionUtils.isEmpty(req.getUploadFiles())) {
            return Collections.emptyList();
        }
        String orderId = req.getOrderId();
        String outPath = req.getOutputPath();
        CadUploadFileDto fileDto = req.getUploadFiles().getFirst();
        Order order = orderService.getOrderById(orderId);

        // For example, a folder named "A" gives "A.zip", which serves both as the cloud file name
        // and as the model's file name.
        String filename = fileDto.getFolder().getFolderName() + ".zip";
        String cacheUuid = fileDto.getFolder().getCacheUuid();
        String cloudPath = cloudPathService.getCloudPath(orderId, req.getTaskType(), filename);
        // 新建一个模型UUID
        String uniqueId = UUID.randomUUID().toString().replace("-", "");
        ModelTypeEnum tempType = getCadTempType(req.getOrderId(), req.getTaskType());

        long now = DateUtil.nowByStamp();
        // For plain CAD temp uploads the folder name is appended with no separator, so outPath
        // "D:\out\" and folder "A" give "D:\out\A". Chair and AI temp types insert a backslash, so
        // "D:\out" and "A" also give "D:\out\A".
        String localPath = outPath + fileDto.getFolder().getFolderName();

        if (req.getTaskType().equals(TaskTypeEnum.CHAIR_CAD_TEMP_UPLOAD.getCode())
                || req.getTaskType().equals(TaskTypeEnum.CHAIR_SINGLE_CAD_TEMP_UPLOAD.getCode())
                || req.getTaskType().equals(TaskTypeEnum.AI_CAD_TEMP_UPLOAD.getCode())) {
            localPath = outPath + "\\" + fileDto.getFolder().getFolderName();
        }

        // 清除旧的model
        List<String> deletePathList = orderModelService.clearModel(orderId, Collections.singletonList(tempType.code));
        OrderModel model = orderModelService.buildCadTempModel(order, filename, tempType.code, localPath, cacheUuid, uniqueId, now);
        orderModelService.save(model);
        log.info("save-cadTempUpload");
        // 保存临时上传任务
        UploadTask tempModelTask = saveCadTempUploadTask(req.getTaskType(), cloudPath, Map.of("cadTempPath", cloudPath), orderId, uniqueId);

        LocalFileDto tempLocalFile = localFileService.cadModelFileUpload(orderId, cloudPath, localPath + ".zip", localPath,
                tempModelTask.getId(), TaskTypeEnum.CAD_TEMP_UPLOAD.getType());
        minioService.removeAsyncSneakyThrow(deletePathList);
        return Collections.singletonList(tempLocalFile);
    }

    /**
     * 获取cad临时模型类型
     */
    private ModelTypeEnum getCadTempType(String orderId, String taskType) {
        // Chair and chair-single types map to CAD_CAM_TEMP and AI maps to AI_CAD_TEMP. Otherwise
        // the staff's last started CAD type decides: 2 gives EXO_CAD_TEMP, and null or any other
        // value gives CAD_TEMP.
        if (TaskTypeEnum.CHAIR_CAD_TEMP_UPLOAD.getCode().equals(taskType)
                || TaskTypeEnum.CHAIR_SINGLE_CAD_TEMP_UPLOAD.getCode().equals(taskType)) {
            return ModelTypeEnum.CAD_CAM_TEMP;
        } else if (TaskTypeEnum.AI_CAD_TEMP_UPLOAD.getCode().equals(taskType)) {
            return ModelTypeEnum.AI_CAD_TEMP;
        } else {
            Integer cadType = startSoftwareRecordService.getStaffLastStartCadType(orderId);
            if (cadType != null && cadType == 2) {
                return ModelTypeEnum.EXO_CAD_TEMP;
            }
            return ModelTypeEnum.CAD_TEMP;
        }
    }

    private List<LocalFileDto> cadUpload(CadUploadTaskReq req) {
        if (CollectionUtils.isEmpty(req.getUploadFiles())) {
            return Collections.emptyList();
        }
        String orderId = req.getOrderId();
        String outPath = req.getOutputPath();
        String callbackBatchUuid = req.getBatchUuid();
        Order order = orderService.getOrderById(orderId);

        // This type overrides whatever buildCadModel set, so AI uploads are stored as unconfirmed
        // models and all other final uploads as CAD_MODEL.
        ModelTypeEnum cadModelType = req.getTaskType().equals(TaskTypeEnum.AI_CAD_UPLOAD.getCode()) ?
                ModelTypeEnum.AI_CAD_UNCONFIRMED : ModelTypeEnum.CAD_MODEL;
        // Tooth numbers are rewritten in place before they are read, so deleteCadModel and
        // buildCadModel both see the converted numbers.
        convertToothNum(req.getUploadFiles());

        List<CadUploadFileDto> uploadFiles = req.getUploadFiles();
        List<CadStyleUnitCacheDto> styleUnitCache = orderCadService.getCadStyleUnitCache(orderId);
        // Collectors.toMap throws IllegalStateException on duplicate ids. A file whose design unit
        // uuid has no cache entry gets a null unitCache passed to buildCadModel.
        Map<String, CadStyleUnitCacheDto> unitMap = styleUnitCache.stream().collect(Collectors.toMap(CadStyleUnitCacheDto::getId, c -> c));

        List<LocalFileDto> localFileDtoList = new ArrayList<>();
        long now = DateUtil.nowByStamp();
        // The converted teeth of all files are handed to deleteCadModel in one call, before any
        // new model for this request is saved.
        orderModelService.deleteCadModel(orderId, req.getUploadFiles().stream().map(CadUploadFileDto::getTooth).collect(Collectors.toList()));
        for (CadUploadFileDto uploadFile : uploadFiles) {
            CadStyleUnitCacheDto unitCache = unitMap.get(uploadFile.getDesginUnitUuid());
            // 需要上传云的模型
            String cadModelLocalPath = outPath + uploadFile.getFolder().getFolderName();
            // 需要上传云的单个文件图片
            String picLocalPath = outPath + uploadFile.getFiles().getFirst().getPicName();
            // Chair and chair-single pictures sit inside the model folder: outPath "D:\o\", folder
            // "A" and picture "p.png" give "D:\o\A\p.png". The picture's cloud path still uses
            // only "p.png".
            if (req.getTaskType().equals(TaskTypeEnum.CHAIR_CAD_UPLOAD.getCode())
                    || req.getTaskType().equals(TaskTypeEnum.CHAIR_SINGLE_CAD_UPLOAD.getCode())) {
                picLocalPath = outPath + uploadFile.getFolder().getFolderName() + "\\" + uploadFile.getFiles().getFirst().getPicName();
            }
            // A fresh id for each file, shared by its model and both of its upload tasks.
            String uniqueId = UUID.randomUUID().toString().replace("-", "");
            // This is the same string as cadModelLocalPath, stored on the model as its cache path.
            String cachePath = outPath + uploadFile.getFolder().getFolderName();
            OrderModel model = orderModelService.buildCadModel(order, unitCache, uploadFile,
                uniqueId, cachePath, callbackBatchUuid, now);
            model.setType(cadModelType.code);
            orderModelService.save(model);

            String cadModelOssPath = cloudPathService.getCloudPath(orderId, req.getTaskType(), uploadFile.getFolder().getFolderName() + ".zip");
            String picOssPath = cloudPathService.getCloudPath(orderId, req.getTaskType(), uploadFile.getFiles().getFirst().getPicName());

            // 保存cad模型上传任务
            UploadTask cadModelTask = saveCadUploadTask(cadModelOssPath, MapUtil.singleMap("cadModelPath", cadModelOssPath),
                orderId, now, uniqueId);
            // 保存图片上传任务
            UploadTask picTask = saveCadUploadTask(picOssPath, MapUtil.singleMap("cadPicPath", picOssPath),
                orderId, now, uniqueId);

            // 生成本地上传文件
            LocalFileDto cadModelLocalFile = localFileService.cadModelFileUpload(orderId, cadModelOssPath, cadModelLocalPath + ".zip",
                cadModelLocalPath, cadModelTask.getId(), TaskTypeEnum.CAD_UPLOAD.getType());
            // Each file adds its model zip and then its picture, so the returned list holds two
            // entries per upload file.
            LocalFileDto picLocalFile = localFileService.cadSimpleFileUpload(orderId, picOssPath, picLocalPath, picTask.getId());
            localFileDtoList.addAll(Arrays.asList(cadModelLocalFile, picLocalFile));
        }

        // 上传之后检查是否为设计中，将其转为处理中
        if (!req.getTaskType().equals(TaskTypeEnum.AI_CAD_UPLOAD.getCode()) && TechEnum.DESIGN.code.equals(order.getTech())) {
            orderService.updateOrderTech(req.getOrderId(), TechEnum.PROCESSING.code);
            orderExtRepository.clearGoBack(req.getOrderId());
            messagePushService.orderNewsPushAll(MessageType.NEW_ORDER_PROCESS, Collections.singletonList(order.getId()));
        }

        // 添加cad完成操作记录
        orderOperationService.record(req.getOrderId(), OrderOptType.CAD_FINISH.code);
        // 修改最后操作人
        orderService.updateOperateStaff(req.getOrderId());
        return localFileDtoList;
    }

    private void convertToothNum(List<CadUploadFileDto> uploadFiles) {
        // Each file's tooth value is replaced by the result of multiFileNumberToFDI, which changes
        // the request's own objects.
        uploadFiles.forEach(t -> t.setTooth(IdentityTrans.multiFileNumberToFDI(t.getTooth())));
    }

    private UploadTask saveCadUploadTask(String ossPath, Object content, String orderId, Long createTime, String uniqueId) {
        // Always typed CAD_UPLOAD whatever the request type was, and stamped with the caller's
        // time, so every task from one request shares the same createTime.
        UploadTask task = new UploadTask();
        task.setTaskType(TaskTypeEnum.CAD_UPLOAD.getCode());
        task.setCloudPath(ossPath);
        task.setTaskContent(JSON.toJSONString(content));
        task.setOrderId(orderId);
        task.setUuid(uniqueId);
        task.setTaskStatus(TaskStatusEnum.DEFAULT.getCode());
        task.setCreateTime(createTime);
        uploadTaskService.save(task);
        return task;
    }

    private UploadTask saveCadTempUploadTask(String taskType, String ossPath, Object content, String orderId, String uniqueId) {
        // Unlike saveCadUploadTask, this keeps the caller's temp task type and reads its own
        // timestamp; both start in DEFAULT status.
        UploadTask task = new UploadTask();
        task.setTaskType(taskType);
        task.setCloudPath(ossPath);
        task.setTaskContent(JSON.toJSONString(content));
        task.setOrderId(orderId);
        task.setUuid(uniqueId);
        task.setTaskStatus(TaskStatusEnum.DEFAULT.getCode());
        task.setCreateTime(DateUtil.nowByStamp());
        uploadTaskService.save(task);
        return task;
    }

}
