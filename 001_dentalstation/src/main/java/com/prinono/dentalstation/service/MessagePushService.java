/*
 * Declares the outbound notification operations that services call to report task start, finish
 * and failure, order news, Cuspy orders, data export progress, dongle state, AutoCam, AI CAD,
 * manual CAM and SyncCam events. Every method returns void, so a caller gets no delivery result
 * back; anything that goes wrong can reach it only as an unchecked exception from the
 * implementation. Some methods take whole domain objects such as TaskLog, Order, CuspyOrder or
 * DataExportDto, while others take only ids, states and counters, so a caller can push without
 * loading a full record.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.DataExportDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamPushDto;
import com.prinono.dentalstation.entity.dto.synccam.SyncCamPushDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.TaskLog;
import com.prinono.dentalstation.entity.entity.mongo.cuspy.CuspyOrder;
import com.prinono.dentalstation.entity.request.AutoCamNcProgressReq;
import com.prinono.dentalstation.entity.response.AutoCamBatchResp;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.websocket.message.MessageType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface MessagePushService {

    /**
     * 推送任务开始消息
     * @param userId
     * @param taskId
     * @param tootStr
     */
    void pushTaskStart(String userId, String taskId, String tootStr);

    /**
     * 推送任务完成
     * @param taskLog
     */
    void pushTaskFinish(TaskLog taskLog);

    /**
     * 推送任务完成
     * @param userId
     * @param taskId
     */
    void pushTaskFinish(String userId, String taskId);

    /**
     * 推送任务失败
     * @param userId
     * @param taskId
     * @param errorMsg
     */
    void pushTaskFail(String userId, String taskId, String errorMsg);

    /**
     * 全体推送订单新消息(CAD/CAM)
     * @param orderNewsEnum
     * @param orderIds
     */
    void orderNewsPushAll(MessageType orderNewsEnum, Collection<String> orderIds);

    /**
     * 通知订单新消息
     * @param order
     */
    void orderNewsPushAllByOrder(Order order);

    /**
     * 通知桌面端Cuspy订单
     * @param cuspyOrder
     */
    void pushCuspyOrderInfo(CuspyOrder cuspyOrder);

    // 数据导出
    void pushOrderExportUpdate(DataExportDto dataExportDto);

    /**
     * There are two failure overloads: this one takes the application's GlobalException and the
     * next takes any Exception, so the caller picks one by the type it caught.
     */
    void pushOrderExportException(DataExportDto dataExportDto, GlobalException exception);

    void pushOrderExportError(DataExportDto dataExportDto, Exception exception);

    void pushOrderExportFinish(DataExportDto dataExportDto);

    /**
     * Takes no DataExportDto, unlike the other export pushes, so the stop notice is not tied to
     * one export.
     */
    void pushOrderExportStop();

    void pushDongleVerifyState(int state);

    // region ======= AutoCam =======

    void pushAutoCam(List<String> autoCamId, String machineId, Set<String> machineType, Set<String> materialId, List<AutoCamPushDto.model> modelIds);

    /**
     * sameMachineType is a boxed Boolean, so null is a possible value besides true and false.
     */
    void pushAutoCamConfirm(String autoCamId, Boolean sameMachineType);

    void pushAutoCamProgress(String autoCamId);

    void pushAutoCamNcProgress(AutoCamNcProgressReq req);

    void pushAutoCamStatus(AutoCamBatchResp batch);

    void pushAutoCamButton(String autoCamId, String autoCamBatchId, String userId);

    void pushActivateChange();

    /**
     * The start, finished, failed and undeal counts for one user are all boxed Integer, so any of
     * them may arrive as null.
     */
    void pushAutoCamBatchCount(String userId, Integer start, Integer finished, Integer failed, Integer undeal);

    void pushAutoCamPrintImage(String autoCamId, String printImage);

    void pushAiCadStatus(String orderCadId, Integer status);

    void pushAiCadErrorMsg(String orderCadId, Integer status);

    void pushManualCamRecord(String machineId, String state);

    void pushSyncCamCount(SyncCamPushDto syncCamPushDto);

    /**
     * Carries no payload, unlike pushSyncCamCount, which sends a SyncCamPushDto.
     */
    void pushSyncCamFinish();

}
