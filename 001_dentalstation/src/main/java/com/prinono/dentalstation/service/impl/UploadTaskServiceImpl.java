/*
 * Stores UploadTask records. It creates them in DEFAULT status, overwrites a task's status by id,
 * maps ids to uuids, and reports whether a CAM upload for an order and batch is still pending.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.UploadTask;
import com.prinono.dentalstation.entity.enums.TaskStatusEnum;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.service.UploadTaskService;
import com.prinono.dentalstation.util.DateUtil;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * 上传任务服务类实现
 **/
@Service
public class UploadTaskServiceImpl extends ServiceImpl<UploadTask> implements UploadTaskService {

    @Override
    public void updateStatus(String id, TaskStatusEnum statusEnum) {
        // Builds a new entity carrying only the id and status code rather than loading the stored
        // task.
        UploadTask uploadTask = new UploadTask();
        uploadTask.setId(id);
        uploadTask.setTaskStatus(statusEnum.getCode());
        updateById(uploadTask);
    }

    @Override
    public String saveTask(String taskType, String cloudPath, String content, String orderId, String uuid) {
        UploadTask task = new UploadTask();
        task.setTaskType(taskType);
        task.setCloudPath(cloudPath);
        task.setTaskContent(content);
        task.setOrderId(orderId);
        task.setUuid(uuid);
        task.setTaskStatus(TaskStatusEnum.DEFAULT.getCode());
        task.setCreateTime(DateUtil.nowByStamp());
        save(task);
        // The id read back after save; callers keep it to match later callbacks.
        return task.getId();
    }

    @Override
    public Boolean isNcUploading(String orderId,Integer batchId) {
        // Matches "batchId:7" in the stored content for batchId 7, not followed by another digit.
        Pattern batchPattern = Pattern.compile(Pattern.quote("batchId:" + batchId) + "(?!\\d)");
        // The like filter narrows by substring in the store, so batchId 1 also pulls content
        // holding "batchId:12"; the pattern then rejects that because a digit follows. If several
        // tasks match, the first in list order decides.
        UploadTask uploadTask = lambdaQuery()
                .eq(UploadTask::getTaskType,TaskTypeEnum.CAM_UPLOAD.getCode())
                .eq(UploadTask::getOrderId,orderId)
                .like(UploadTask::getTaskContent,"batchId:"+batchId)
                .list().stream()
                .filter(t -> t.getTaskContent() != null && batchPattern.matcher(t.getTaskContent()).find())
                .findFirst().orElse(null);
        if(uploadTask == null){
            return false;
        }
        // True only while the matched task is still DEFAULT; no match counts as not uploading.
        return uploadTask.getTaskStatus() == TaskStatusEnum.DEFAULT.getCode();
    }

    @Override
    public List<String> getUuIds(List<String> ids) {
        // Tasks are loaded by id and only their uuids are kept.
        return getByIds(ids).stream().map(UploadTask::getUuid).collect(Collectors.toList());
    }
}
