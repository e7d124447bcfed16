/*
 * Declares a dispatcher for request type T that registers TaskHandleService handlers, handles a
 * JSON task string into local files, and takes callback requests.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.request.BaseUploadTaskReq;
import com.prinono.dentalstation.entity.request.CallbackReq;

import java.util.Collection;
import java.util.List;

/**
 * 任务分发service
 */
public interface TaskDispatchService<T extends BaseUploadTaskReq> {

    void registry(Collection<TaskHandleService<T>> handleServices);

    List<LocalFileDto> handleTask(String json);

    void handleCallback(CallbackReq req);
}
