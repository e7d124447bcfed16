/*
 * Routes upload-task JSON to a handler bean chosen by its "taskType" field, records each run as a
 * TaskLog, and counts callbacks per batch so the handler's final step runs once the expected
 * number has arrived. At startup every injected handler is registered in a type-to-handler map,
 * and the process exits if two handlers claim one type. handleTask runs the handler, saves the log
 * with a new batch id and seeds an in-memory counter under that id. handleCallback loads the
 * upload task, skips the statuses its log messages call succeeded, cancelled or overwritten, runs
 * the handler's callback, advances the batch counter and stores the task's outcome.
 */
package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.dto.CallbackDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.TaskCounterDto;
import com.prinono.dentalstation.entity.entity.mongo.TaskLog;
import com.prinono.dentalstation.entity.entity.mongo.UploadTask;
import com.prinono.dentalstation.entity.enums.TaskStatusEnum;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.entity.request.BaseUploadTaskReq;
import com.prinono.dentalstation.entity.request.CallbackReq;
import com.prinono.dentalstation.frame.simplecache.SimpleCache;
import com.prinono.dentalstation.service.TaskDispatchService;
import com.prinono.dentalstation.service.TaskHandleService;
import com.prinono.dentalstation.service.TaskLogService;
import com.prinono.dentalstation.service.UploadTaskService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
@Slf4j
public class TaskDispatchServiceImpl<T extends BaseUploadTaskReq> implements TaskDispatchService<T> {
    @Autowired
    private UploadTaskService uploadTaskService;
    @Autowired
    private TaskLogService taskLogService;
    @Autowired
    private List<TaskHandleService<T>> list;

    private final Map<TaskTypeEnum, TaskHandleService<T>> taskHandlerMap = new HashMap<>();
    /**
     * Counters keyed by TaskLog batch id; handleTask creates an entry, and processCallbackCount
     * removes it once the batch completes.
     */
    private final SimpleCache<String,TaskCounterDto> taskCache = new SimpleCache<>(500, 24 * 60 * 60);


    /**
     * 注册所有的 taskHandler
     */
    @PostConstruct
    public void init(){
        // Runs after injection, so the list already holds every TaskHandleService bean of matching
        // type.
        registry(list);
    }

    @Override
    public void registry(Collection<TaskHandleService<T>> handlers) {
        // A null or empty collection registers nothing.
        if (ObjectUtils.isEmpty(handlers)) {
            return;
        }

        for (TaskHandleService<T> handler: handlers) {
            // 重复注册检测
            duplicateHandlerCheck(handler);

            // A handler that declares several types is stored under each one, so one bean can
            // serve several keys.
            handler.handleTypes().forEach(t -> taskHandlerMap.put(t, handler));
        }
    }

    @Override
    public List<LocalFileDto> handleTask(String json) {
        // 根据taskType映射处理器
        String taskType = getTaskType(json);
        // Null when no registered handler maps this type.
        TaskHandleService<T> handler = mappingHandler(taskType);
        if(handler == null){
            log.error("没有能处理该上传请求的处理类，json：{}",json);
            // Returns before any TaskLog or counter exists, so callbacks for such a request find
            // nothing to count.
            return Collections.emptyList();
        }
        // json转对应的taskReq
        T request = JSON.parseObject(json, handler.taskRequestClass());
        // 解析任务数量
        int businessCount = handler.taskCount(request);
        // 处理任务
        List<LocalFileDto> result = handler.handleTask(request);
        // The handler has already run; the callback data of its files become the log's callback
        // ids, and callbacks later use those ids to find this log.
        String orderId = request.getOrderId();
        // 保存任务信息
        TaskLog taskLog = taskLogService.saveAndGet(orderId, taskType, json, businessCount, result);
        // 缓存当前的任务信息
        cacheTaskLog(taskLog);
        return result;
    }

    @Override
    public void handleCallback(CallbackReq callbackReq) {
        // 根据callbackId查询正在处理中的任务
        UploadTask uploadTask = uploadTaskService.getById(callbackReq.getCallbackId());
        // 判定其状态
        if(uploadTask == null){
            log.error("处理回调失败，不存在的任务id：{}", callbackReq.getCallbackId());
            return;
        }
        // Raw status codes: the log messages name 1 as already succeeded, 3 as cancelled and 4 as
        // overwritten; any other status goes on to be processed.
        if(uploadTask.getTaskStatus() == 1){
            log.warn("回调任务已经成功，忽略处理，任务id：{}", callbackReq.getCallbackId());
            return;
        }
        if(uploadTask.getTaskStatus() == 3){
            log.warn("回调任务已经被取消，忽略处理，任务id：{}", callbackReq.getCallbackId());
            return;
        }
        if(uploadTask.getTaskStatus() == 4){
            log.warn("回调任务已经被覆盖，忽略处理，任务id：{}", callbackReq.getCallbackId());
            return;
        }
        try {
            CallbackDto callbackDto = new CallbackDto();
            callbackDto.setUploadTask(uploadTask);
            // A missing or unparsable file size throws here, inside the try, so the task is marked
            // BUSINESS_ERROR.
            callbackDto.setFileSize(Long.valueOf(callbackReq.getFileSize()));


            // 处理回调
            TaskHandleService<T> handler = mappingHandler(uploadTask.getTaskType());
            //业务层自行处理回调
            handler.handleCallback(callbackDto);
            //计算回调成功数量
            processCallbackCount(handler, callbackDto);
            // SUCCESS is written only after the handler callback, counting and any final callback
            // all return; an exception from any of them, including a task type with no handler,
            // leads to BUSINESS_ERROR instead.
            uploadTaskService.updateStatus(uploadTask.getId(),TaskStatusEnum.SUCCESS);
        }catch (Exception e){
            log.error("回调发生业务失败，任务id：{}，错误信息：", callbackReq.getCallbackId(), e);
            uploadTaskService.updateStatus(uploadTask.getId(),TaskStatusEnum.BUSINESS_ERROR);
        }

    }

    /**
     * 处理成功数量，处理好之后执行handler的 finalCallback,供业务自行处理最后数据的状态变更
     * @param handler
     * @param callbackDto
     */
    private void processCallbackCount(TaskHandleService<T> handler, CallbackDto callbackDto) {
        //判定是否计入回调数量
        boolean accept = handler.acceptCount(callbackDto);
        // Callbacks the handler does not accept run their business step but never advance the
        // batch counter.
        if(accept){
            // The log is found through this upload task's id, which sits in its callbackIds list.
            TaskLog taskLog = taskLogService.getByCallbackId(callbackDto.getUploadTask().getId());
            TaskCounterDto taskCounter;
            int currentCount;
            // Incrementing and reading inside one lock gives concurrent callbacks of a batch
            // distinct counts.
            synchronized (taskCache) {
                taskCounter = callbackCountAndGet(taskLog, handler);
                currentCount = taskCounter.getCount().get();
            }
            //业务层统计
            handler.afterCallback(callbackDto,currentCount,taskCounter.getAllCount());
            //判定是否已经全部回调成功 全部回调成功执行最终回调
            if(taskCounter.getAllCount()!=0 && taskCounter.getAllCount()==currentCount) {
                // Fires when the count reaches a non-zero business count. With allCount 3, the
                // third accepted callback reads 3 and triggers it. A business count of 0 never
                // triggers it. The counter is then dropped.
                handler.finalCallback(taskLog);
                taskCache.remove(taskCounter.getBatchId());
            }

        }
    }

    /**
     * 回调计次自加并拿到当前的成功数量
     * @param taskLog
     * @return
     */
    private TaskCounterDto callbackCountAndGet(TaskLog taskLog, TaskHandleService<T> handler) {
        // The log's batch id is the same key handleTask cached under.
        TaskCounterDto taskCounter = taskCache.get(taskLog.getBatchId());
        if (taskCounter == null) {
            // Lost with a restart or cleaned after a day: counted again from the batch's tasks
            // that already succeeded and count.
            cacheTaskLog(taskLog);
            taskCounter = taskCache.get(taskLog.getBatchId());
            taskCounter.getCount().set((int) uploadTaskService.getByIds(taskLog.getCallbackIds()).stream().filter(t -> {
                CallbackDto callbackDto = new CallbackDto();
                callbackDto.setUploadTask(t);
                return t.getTaskStatus() == TaskStatusEnum.SUCCESS.getCode() && handler.acceptCount(callbackDto);
            }).count());
        }
        // The current task is not yet SUCCESS, because updateStatus runs after counting, so a
        // rebuild leaves it out and this increment adds it once. With 2 of 4 tasks already
        // succeeded, the rebuild sets 2 and this returns 3.
        taskCounter.getCount().incrementAndGet();
        return taskCounter;
    }

    /**
     * 缓存任务信息，用于回调计算数量
     * @param taskLog
     */
    private void cacheTaskLog(TaskLog taskLog) {
        // A new counter starts at 0 with allCount taken from the log's business count; put
        // replaces any existing entry for the same batch id.
        TaskCounterDto taskCounter = new TaskCounterDto();
        taskCounter.setCount(new AtomicInteger(0));
        taskCounter.setAllCount(taskLog.getBusinessCount());
        taskCounter.setBatchId(taskLog.getBatchId());
        taskCache.put(taskCounter.getBatchId(), taskCounter);
    }

    /**
     * 获取json字符串中的taskType
     * @param handleTaskReqJson
     * @return
     */
    private String getTaskType(String handleTaskReqJson){
        JSONObject jsonObject = JSON.parseObject(handleTaskReqJson);
        // Null when the field is absent; the full JSON is parsed again later into the handler's
        // request class.
        return jsonObject.getString("taskType");
    }

    /**
     *  任务类型映射处理器
     * @param taskType
     * @return
     */
    private TaskHandleService<T> mappingHandler(String taskType){
        TaskTypeEnum typeEnum = TaskTypeEnum.getByCode(taskType);
        return taskHandlerMap.get(typeEnum);
    }

    /**
     * 检测是否重复注册
     */
    private void duplicateHandlerCheck(TaskHandleService<?> handler){
        for (TaskTypeEnum handleType: handler.handleTypes()) {
            TaskHandleService<?> service = taskHandlerMap.get(handleType);
            if(service != null){
                log.error("{}注册失败，已存在相同handleType的TaskHandleService：{}", handler.getClass(), service.getClass());
                // Called during startup registration, so a conflict ends the JVM with status -1
                // before the service can be used.
                System.exit(-1);
            }
        }

    }

}
