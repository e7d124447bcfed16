/*
 * Declares upload task storage on the Mongo IService base: saving tasks, changing status by uuid,
 * checking NC upload state and mapping scan file ids to uuids.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.UploadTask;
import com.prinono.dentalstation.entity.enums.TaskStatusEnum;

import java.util.List;

public interface UploadTaskService extends IService<UploadTask> {

    void updateStatus(String uuid, TaskStatusEnum status);

    String saveTask(String callbackId, String taskId, String uuid, String backup, String filePath);

    /**
     * Checks by item id plus an Integer index and returns a boxed Boolean.
     */
    Boolean isNcUploading(String itemId, Integer index);

    List<String> getUuIds(List<String> scanFileIds);
}
