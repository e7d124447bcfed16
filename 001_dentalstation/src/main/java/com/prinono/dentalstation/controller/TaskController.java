/*
 * Receives file-task requests and callbacks under /task and passes both to TaskDispatchService,
 * returning the service's file list or nothing through R.success. The type parameter T, bounded by
 * BaseUploadTaskReq, only parameterizes the injected service; neither handler uses it.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.request.BaseUploadTaskReq;
import com.prinono.dentalstation.entity.request.CallbackReq;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.TaskDispatchService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/task")
public class TaskController<T extends BaseUploadTaskReq> {

    @Autowired
    private TaskDispatchService<T> taskDispatchService;

    /**
     * 获取文件任务
     */
    @PostMapping("getFileTask")
    public R<List<LocalFileDto>> handleTask(@RequestBody String json) {
        // The body is bound as a plain String, so Spring does no JSON mapping or field binding
        // here and the service receives the raw text.
        return R.success(taskDispatchService.handleTask(json));
    }

    /**
     * The path has no leading slash, but Spring still joins it to /task to give /task/callBack;
     * the method name saveScanFilesReq plays no part in routing.
     */
    @PostMapping("callBack")
    public R<Void> saveScanFilesReq(@RequestBody CallbackReq callbackReq) {
        taskDispatchService.handleCallback(callbackReq);
        return R.success();
    }


}
