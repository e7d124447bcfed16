/*
 * Builds and saves a TaskLog for each handled upload task, giving it a new batch id and the
 * callback ids of the produced files, and finds a log by any one of those ids. For CAM upload
 * tasks it also reads the linked OrderCam to record whether its NC files were auto-processed or
 * fine-tuned.
 */
package com.prinono.dentalstation.service.impl;

import cn.hutool.core.lang.UUID;

import com.alibaba.fastjson.JSON;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.TaskLog;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.entity.request.CamUploadTaskReq;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.TaskLogService;
import com.prinono.dentalstation.util.DateUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskLogServiceImpl extends ServiceImpl<TaskLog> implements TaskLogService {
    @Autowired
    private OrderCamService orderCamService;


    @Override
    public TaskLog saveAndGet(String orderId, String taskType, String json, int businessCount, List<LocalFileDto> result) {
        TaskLog log = new TaskLog();
        log.setOrderId(orderId);
        log.setTaskType(taskType);
        // Hyphen-free UUID; this batch id keys the dispatcher's callback counter.
        log.setBatchId(UUID.fastUUID().toString(true));
        log.setBusinessCount(businessCount);
        // realCount is the number of files produced, kept apart from the handler-supplied
        // businessCount that callback counting compares against.
        log.setRealCount(result.size());
        log.setTaskCount(log.getTaskCount());
        log.setGmtCreate(DateUtil.nowByStamp());
        //任务id
        log.setCallbackIds(result.stream().map(LocalFileDto::getCallbackData).collect(Collectors.toList()));
        //NC文件是否为客户自动微调过的
        if(Objects.equals(taskType, TaskTypeEnum.CAM_UPLOAD.getCode())){
            // Only CAM_UPLOAD tasks get the CAM fields.
            judgeAutoCam(json, log, result);
        }

        // Saved once every field, CAM ones included, is set.
        save(log);
        return log;
    }


    private void judgeAutoCam(String json,TaskLog log,List<LocalFileDto> result) {
        // Parses the request JSON a second time as CamUploadTaskReq, only to get camOrderId; the
        // OrderCam must exist.
        CamUploadTaskReq req = JSON.parseObject(json, CamUploadTaskReq.class);
        OrderCam orderCam = orderCamService.getById(req.getCamOrderId());
        // Only when the order is neither auto-CAM nor fine-tuned are the order id, sync flag (null
        // read as false) and file OSS paths stored; otherwise only isAutoCam is set to true.
        if(!orderCam.getIsAutoCam() && !orderCam.getFineTuning()){
            log.setCamOrderId(orderCam.getId());
            log.setIsSync(orderCam.getIsSync()==null?false: orderCam.getIsSync());
            log.setIsAutoCam(false);
            //任务含有业务数量和实际文件数量在后面处理的时候是区分开来处理的
            //上传NC微调的文件路径
            log.setOssPaths(result.stream().map(LocalFileDto::getOssPath).collect(Collectors.toList()));
        }else{
            log.setIsAutoCam(true);
        }

    }

    @Override
    public TaskLog getByCallbackId(String callbackId) {
        // Matches the log whose callbackIds list contains this id; one() yields a single log.
        return lambdaQuery().in(TaskLog::getCallbackIds, Collections.singletonList(callbackId)).one();
    }
}
