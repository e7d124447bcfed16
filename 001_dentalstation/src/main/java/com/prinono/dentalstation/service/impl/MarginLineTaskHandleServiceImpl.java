/*
 * Handles upload of a margin-line JSON file for an order and applies the insertion directions it
 * carries. handleTask takes only the first file of the first upload group. It registers an upload
 * task and a local upload that share a new uuid with a fresh MARGIN_LINE_JSON model, replacing any
 * earlier one. It then matches each insertDir entry to the order's style units by a sorted tooth
 * list and updates their direction. handleCallback later fills the model's cloud path and size
 * through that uuid.
 */
package com.prinono.dentalstation.service.impl;

import cn.hutool.core.lang.UUID;

import com.alibaba.fastjson.JSON;
import com.prinono.dentalstation.entity.dto.CallbackDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.upload.InsertDto;
import com.prinono.dentalstation.entity.dto.upload.MarginLineBaseFileDto;
import com.prinono.dentalstation.entity.dto.upload.MarginLineUploadFileDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.entity.mongo.TaskLog;
import com.prinono.dentalstation.entity.entity.mongo.UploadTask;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.entity.request.MarginLineUploadTaskReq;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.LocalFileService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.StyleUnitService;
import com.prinono.dentalstation.service.TaskHandleService;
import com.prinono.dentalstation.service.UploadTaskService;
import com.prinono.dentalstation.util.PathUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Task handler for MARGIN_LINE_JSON_UPLOAD only.
 */
@Service
public class MarginLineTaskHandleServiceImpl implements TaskHandleService<MarginLineUploadTaskReq> {

    @Autowired
    private OrderModelService orderModelService;
    @Autowired
    private CloudPathService cloudPathService;
    @Autowired
    private UploadTaskService uploadTaskService;
    @Autowired
    private LocalFileService localFileService;
    @Autowired
    private OrderService orderService;
    @Autowired
    private StyleUnitService styleUnitService;

    @Override
    public Set<TaskTypeEnum> handleTypes() {
        return Set.of(TaskTypeEnum.MARGIN_LINE_JSON_UPLOAD);
    }

    @Override
    public int taskCount(MarginLineUploadTaskReq req) {
        // At most one upload is made per request, so the count is 0 for no upload groups and 1
        // otherwise.
        return CollectionUtils.isEmpty(req.getUploadFiles()) ? 0 : 1;
    }

    @Override
    public List<LocalFileDto> handleTask(MarginLineUploadTaskReq req) {
        // Missing groups or files return an empty list before anything is recorded or uploaded.
        if (CollectionUtils.isEmpty(req.getUploadFiles())) {
            return List.of();
        }
        MarginLineUploadFileDto uploadFiles = req.getUploadFiles().getFirst();
        if(CollectionUtils.isEmpty(uploadFiles.getFiles())){
            return List.of();
        }
        Order order = orderService.getOrderById(req.getOrderId());
        MarginLineBaseFileDto fileDto = uploadFiles.getFiles().getFirst();
        // 生成 uuid
        String uuid = UUID.fastUUID().toString(true);
        TaskTypeEnum taskType = TaskTypeEnum.getByCode(req.getTaskType());
        String cloudFilename = fileDto.getFileName();
        String cloudPath = cloudPathService.getCloudPath(req.getOrderId(), req.getTaskType(), cloudFilename);
        // 缓存目录
        String cachePath = PathUtil.getPath(fileDto.getFilePath());
        // 本地路径
        String localPath = PathUtil.getPath(fileDto.getFilePath() + fileDto.getFileName());
        // The full request is stored as JSON with the task; the callbackId ties the local upload's
        // result to it.
        String callbackId = this.uploadTaskService.saveTask(taskType.getCode(), cloudPath, JSON.toJSONString(req), req.getOrderId(), uuid);
        LocalFileDto localFileDto = this.localFileService.marginLineUploadFile(order, cloudPath, localPath, callbackId);

        // 保存边缘线信息
        this.orderModelService.clearModel(req.getOrderId(), List.of(Integer.valueOf(ModelTypeEnum.MARGIN_LINE_JSON.code)));
        this.orderModelService.saveMarginLineJson(req.getOrderId(), fileDto.getFileName(), cachePath, uuid);
        // 更新模型方向
        updateStyleUnitDirection(req, fileDto);
        return List.of(localFileDto);
    }

    @Override
    public void handleCallback(CallbackDto callbackDto) {
        UploadTask task = callbackDto.getUploadTask();
        this.orderModelService.updateModel(task.getOrderId(), task.getUuid(), task.getCloudPath(), callbackDto.getFileSize());
    }

    @Override
    public void finalCallback(TaskLog taskLog) {

    }




    /**
     * 更新模型方向
     */
    private void updateStyleUnitDirection(MarginLineUploadTaskReq req,  MarginLineBaseFileDto fileDto) {
        // 先将多颗牙齿的 tooth 按牙位排序
        List<StyleUnit> styleUnits = this.styleUnitService.getStyleUnitByOrderId(req.getOrderId());
        for (StyleUnit styleUnit : styleUnits) {
            String[] tooth = styleUnit.getTooth().split(",");
            // 如果只存在一颗牙齿直接跳过
            if(tooth.length == 1){
                // Single-tooth units keep their value as stored and are matched as-is.
                continue;
            }
            String result = Arrays.stream(tooth)
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .map(Integer::parseInt)
                    .sorted()
                    .map(String::valueOf)
                    .collect(Collectors.joining(","));
            styleUnit.setTooth(result);
            System.out.println("updateStyleUnitDirection ,result:" + result);
        }
        // 直接处理 fdi 获取方向
        Map<String, String> map = styleUnits.stream().collect(Collectors.toMap(StyleUnit::getTooth, StyleUnit::getId, (a, b) -> a));
        List<InsertDto> insertDir = fileDto.getInsertDir();
        for (InsertDto insertDto : insertDir) {
            // fdi may be a list of teeth or a single value; null entries are skipped.
            String fdi = convertFdiToString(insertDto.getFdi());
            System.out.println("updateStyleUnitDirection ,fdi:" + fdi);
            if(fdi == null){
                continue;
            }
            String[] tooth = fdi.split(",");
            // 如果为一颗牙直接按这颗牙更新方向
            if(tooth.length == 1){
                // A single tooth is looked up directly; units with no match are left unchanged.
                String id = map.get(fdi);
                if(id != null){
                    this.styleUnitService.updateDirection(id, insertDto.getDirection());
                }
                continue;
            }
            // Multi-tooth entries are sorted the same way as the units, so [13,11,12] becomes
            // "11,12,13" and matches a unit stored as "12,11,13".
            String result = Arrays.stream(tooth)
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .map(Integer::parseInt)
                    .sorted()
                    .map(String::valueOf)
                    .collect(Collectors.joining(","));
            String id = map.get(result);
            if(id != null){
                this.styleUnitService.updateDirection(id, insertDto.getDirection());
            }
        }
    }

    /**
     * Converts a list to comma-joined text with nulls dropped ([11, null, 12] gives "11,12"),
     * turns any other value into trimmed text, and keeps null as null; an empty list gives "",
     * which matches no unit.
     */
    private String convertFdiToString(Object fdi) {
        if (fdi instanceof List) {
            List<?> fdiList = (List<?>) fdi;
            return fdiList.stream()
                    .filter(Objects::nonNull)
                    .map(Object::toString)
                    .collect(Collectors.joining(","));
        }
        return fdi == null ? null : fdi.toString().trim();
    }

}
