/*
 * Declares TaskLog storage on the Mongo IService base: saving a log for a task and returning it,
 * and finding a log by callback id.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.entity.mongo.TaskLog;

import java.util.List;

public interface TaskLogService extends IService<TaskLog> {
    TaskLog saveAndGet(String taskId, String taskName, String callbackId, int num, List<LocalFileDto> files);

    TaskLog getByCallbackId(String callbackId);
}
