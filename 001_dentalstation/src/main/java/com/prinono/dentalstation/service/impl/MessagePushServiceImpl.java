/*
 * Turns service events into websocket messages by filling a DTO, a Map, a bare value or no
 * payload, tagging it with a MessageType and passing it to MessageWebSocketService.pushAll. The
 * task upload and order-news pushes take the staff id from SecurityContext.getStaffIdOrNull. The
 * auto CAM and button pushes call SecurityContext.getStaffId instead. The order export methods
 * write errorMsg into the caller's DataExportDto before sending it, so that object keeps the last
 * text afterwards. orderNewsPushAllByOrder chooses a news type from the order's tech value and
 * sends it through orderNewsPushAll.
 */
package com.prinono.dentalstation.service.impl;

import com.prinono.dentalstation.entity.dto.CuspyOrderInfoPushDto;
import com.prinono.dentalstation.entity.dto.DataExportDto;
import com.prinono.dentalstation.entity.dto.OrderNewsPushDto;
import com.prinono.dentalstation.entity.dto.PushTaskInfoDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamBatchCountPushDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamButtonPushDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamConfirmPushDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamPushDto;
import com.prinono.dentalstation.entity.dto.synccam.SyncCamPushDto;
import com.prinono.dentalstation.entity.dto.upload.AutoCamPrintImagePushDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.TaskLog;
import com.prinono.dentalstation.entity.entity.mongo.cuspy.CuspyOrder;
import com.prinono.dentalstation.entity.enums.TechEnum;
import com.prinono.dentalstation.entity.request.AutoCamNcProgressReq;
import com.prinono.dentalstation.entity.response.AutoCamBatchResp;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.websocket.message.MessageEntity;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.service.MessagePushService;
import com.prinono.dentalstation.service.MessageWebSocketService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps no state besides the injected websocket service; each method builds its payload fresh.
 */
@Slf4j
@Service
public class MessagePushServiceImpl implements MessagePushService {

    @Autowired
    private MessageWebSocketService messageWebSocketService;

    /**
     * The start payload carries the order id, task type and cache path, wrapped with
     * MessageEntity.of under TASK_UPLOAD_START.
     */
    @Override
    public void pushTaskStart(String orderId, String taskType, String cachePath) {
        PushTaskInfoDto taskInfo = new PushTaskInfoDto();
        taskInfo.setOrderId(orderId);
        taskInfo.setStaffId(SecurityContext.getStaffIdOrNull());
        taskInfo.setTaskType(taskType);
        taskInfo.setCachePath(cachePath);

        messageWebSocketService.pushAll(MessageEntity.of(MessageType.TASK_UPLOAD_START, taskInfo));
    }

    /**
     * This overload also forwards the TaskLog's callback ids, which the orderId/taskType overload
     * below leaves unset.
     */
    @Override
    public void pushTaskFinish(TaskLog taskLog) {
        PushTaskInfoDto taskInfo = new PushTaskInfoDto();
        taskInfo.setOrderId(taskLog.getOrderId());
        taskInfo.setStaffId(SecurityContext.getStaffIdOrNull());
        taskInfo.setTaskType(taskLog.getTaskType());
        taskInfo.setCallbackIds(taskLog.getCallbackIds());

        messageWebSocketService.pushAll(MessageEntity.of(MessageType.TASK_UPLOAD_FINISH, taskInfo));
    }

    @Override
    public void pushTaskFinish(String orderId, String taskType) {
        PushTaskInfoDto taskInfo = new PushTaskInfoDto();
        taskInfo.setOrderId(orderId);
        taskInfo.setStaffId(SecurityContext.getStaffIdOrNull());
        taskInfo.setTaskType(taskType);

        // Type and payload go to pushAll separately here, where the other task pushes wrap them
        // with MessageEntity.of first.
        messageWebSocketService.pushAll(MessageType.TASK_UPLOAD_FINISH, taskInfo);
    }

    /**
     * Fills the same fields as pushTaskStart but sends TASK_UPLOAD_FAIL.
     */
    @Override
    public void pushTaskFail(String orderId, String taskType, String cachePath) {
        PushTaskInfoDto taskInfo = new PushTaskInfoDto();
        taskInfo.setOrderId(orderId);
        taskInfo.setStaffId(SecurityContext.getStaffIdOrNull());
        taskInfo.setTaskType(taskType);
        taskInfo.setCachePath(cachePath);

        messageWebSocketService.pushAll(MessageEntity.of(MessageType.TASK_UPLOAD_FAIL, taskInfo));
    }

    /**
     * Shared sender for order news; ids is set as given, so one message can name several orders.
     */
    @Override
    public void orderNewsPushAll(MessageType messageType, Collection<String> ids) {
        OrderNewsPushDto orderNewsPushDto = new OrderNewsPushDto();
        orderNewsPushDto.setIds(ids);
        orderNewsPushDto.setStaffId(SecurityContext.getStaffIdOrNull());

        messageWebSocketService.pushAll(messageType, orderNewsPushDto);
    }

    @Override
    public void orderNewsPushAllByOrder(Order order) {
        // A null order only logs a warning and sends nothing.
        if (order == null) {
            log.warn("推送订单信息失败, 订单不存在");
            return;
        }
        // SCAN, DESIGN, PROCESSING, PROCESSED and FINISH each map to their NEW_ORDER_* type with a
        // one-element id list; any other tech value matches no branch and pushes nothing.
        if (TechEnum.SCAN.code.equals(order.getTech())) {
            orderNewsPushAll(MessageType.NEW_ORDER_SCANNER, Collections.singletonList(order.getId()));
        } else if (TechEnum.DESIGN.code.equals(order.getTech())) {
            orderNewsPushAll(MessageType.NEW_ORDER_DESIGN, Collections.singletonList(order.getId()));
        } else if (TechEnum.PROCESSING.code.equals(order.getTech())) {
            orderNewsPushAll(MessageType.NEW_ORDER_PROCESS, Collections.singletonList(order.getId()));
        } else if (TechEnum.PROCESSED.code.equals(order.getTech())) {
            orderNewsPushAll(MessageType.NEW_ORDER_PROCESSED, Collections.singletonList(order.getId()));
        } else if (TechEnum.FINISH.code.equals(order.getTech())) {
            orderNewsPushAll(MessageType.NEW_ORDER_FINISH, Collections.singletonList(order.getId()));
        }
    }

    @Override
    public void pushCuspyOrderInfo(CuspyOrder cuspyOrder) {
        CuspyOrderInfoPushDto push = new CuspyOrderInfoPushDto();
        // The CUSPY record's own id goes into cuspyOrderId and its orderId into orderId, with
        // status and creation time copied alongside.
        push.setOrderId(cuspyOrder.getOrderId());
        push.setCuspyOrderId(cuspyOrder.getId());
        push.setCuspyOrderStatus(cuspyOrder.getCuspyOrderStatus());
        push.setGmtCreate(cuspyOrder.getGmtCreate());
        messageWebSocketService.pushAll(MessageType.CUSPY_ORDER_NEWS, push);
    }

    @Override
    public void pushOrderExportUpdate(DataExportDto dataExport) {
        // Clears errorMsg so a progress message does not carry text left by an earlier exception
        // or error push on the same object.
        dataExport.setErrorMsg(null);
        messageWebSocketService.pushAll(MessageType.ORDER_EXPORT_UPDATE, dataExport);
    }

    @Override
    public void pushOrderExportException(DataExportDto dataExport, GlobalException ge) {
        // Uses the format code:<code>,msg:<message>; for example, code 40 with message timeout
        // becomes "code:40,msg:timeout".
        dataExport.setErrorMsg("code:" + ge.getCode() + "," + "msg:" + ge.getMessage());
        messageWebSocketService.pushAll(MessageType.ORDER_EXPORT_EXCEPTION, dataExport);
    }

    @Override
    public void pushOrderExportError(DataExportDto dataExport, Exception e) {
        // A plain exception has no code, so only msg:<message> is written; a null message gives
        // "msg:null" through string concatenation.
        dataExport.setErrorMsg("msg:" + e.getMessage());
        messageWebSocketService.pushAll(MessageType.ORDER_EXPORT_ERROR, dataExport);
    }

    @Override
    public void pushOrderExportFinish(DataExportDto dataExport) {
        // Clears errorMsg as the update push does, so this finish message carries no error text.
        dataExport.setErrorMsg(null);
        messageWebSocketService.pushAll(MessageType.ORDER_EXPORT_FINISH, dataExport);
    }

    @Override
    public void pushOrderExportStop() {
        // The stop notice has a type only and no payload.
        messageWebSocketService.pushAll(MessageType.ORDER_EXPORT_STOP);
    }

    /**
     * 推送加密狗状态
     *
     * @param verifyState
     */
    @Override
    public void pushDongleVerifyState(int verifyState) {
        // The int is boxed and sent as the bare payload, with no DTO around it.
        messageWebSocketService.pushAll(MessageType.DONGLE_VERIFY_STATE, verifyState);
    }

    /**
     * 自动cam推送
     *
     * @param modelIds
     */
    @Override
    public void pushAutoCam(List<String> modelIds, String orderId, Set<String> materialType, Set<String> modelType, List<AutoCamPushDto.model> modelList) {
        AutoCamPushDto pushDto = new AutoCamPushDto();
        // Unlike the task pushes, the staff id here comes from SecurityContext.getStaffId. The
        // ids, material and model types and model list are set as given.
        pushDto.setStaffId(SecurityContext.getStaffId());
        pushDto.setModelIds(modelIds);
        pushDto.setOrderId(orderId);
        pushDto.setMaterialType(materialType);
        pushDto.setModelType(modelType);
        pushDto.setModels(modelList);
        messageWebSocketService.pushAll(MessageType.AUTO_CAM, pushDto);
    }

    /**
     * 自动cam确认推送
     *
     * @param orderId
     * @param needConfirm
     */
    @Override
    public void pushAutoCamConfirm(String orderId, Boolean needConfirm) {
        // Sends the order id with the needConfirm flag, which may be null because it is a Boolean.
        AutoCamConfirmPushDto pushDto = new AutoCamConfirmPushDto();
        pushDto.setOrderId(orderId);
        pushDto.setNeedConfirm(needConfirm);
        messageWebSocketService.pushAll(MessageType.AUTO_CAM_CONFIRM, pushDto);
    }

    @Override
    public void pushAutoCamProgress(String autoCamBatchId) {
        // The batch id string alone is the payload.
        messageWebSocketService.pushAll(MessageType.AUTO_CAM_PROGRESS, autoCamBatchId);
    }

    /**
     * auto cam NC 进度推送
     *
     * @param autoCamNcProgressReq
     */
    @Override
    public void pushAutoCamNcProgress(AutoCamNcProgressReq autoCamNcProgressReq) {
        // The request object is passed through as the payload with no DTO built around it.
        messageWebSocketService.pushAll(MessageType.AUTO_CAM_NC_PROGRESS, autoCamNcProgressReq);
    }

    @Override
    public void pushAutoCamStatus(AutoCamBatchResp autoCamBatch) {
        // The batch response is sent as the payload without conversion.
        messageWebSocketService.pushAll(MessageType.AUTO_CAM_STATUS, autoCamBatch);
    }

    @Override
    public void pushAutoCamButton(String autoCamOrderId, String orderId, String autoCamBatchId) {
        AutoCamButtonPushDto autoCamButtonPushDto = new AutoCamButtonPushDto();
        autoCamButtonPushDto.setAutoCamOrderId(autoCamOrderId);
        autoCamButtonPushDto.setOrderId(orderId);
        // The staff id again comes from getStaffId, as in pushAutoCam, alongside the three ids.
        autoCamButtonPushDto.setStaffId(SecurityContext.getStaffId());
        autoCamButtonPushDto.setAutoCamBatchId(autoCamBatchId);
        messageWebSocketService.pushAll(MessageType.AUTO_CAM_BUTTON, autoCamButtonPushDto);
    }

    @Override
    public void pushActivateChange() {
        // An activation change is signalled by type alone, with no payload.
        messageWebSocketService.pushAll(MessageType.ACTIVATION_INFO_CHANGE);
    }

    @Override
    public void pushAutoCamBatchCount(String autoCamBatchId, Integer newCamCount, Integer oldCamCount, Integer findCount, Integer count) {
        AutoCamBatchCountPushDto autoCamBatchCountPushDto = new AutoCamBatchCountPushDto();
        autoCamBatchCountPushDto.setAutoCamBatchId(autoCamBatchId);
        // The four counts are copied one to one with no arithmetic, so any sums or checks between
        // them belong to the caller.
        autoCamBatchCountPushDto.setFindCount(findCount);
        autoCamBatchCountPushDto.setNewCamCount(newCamCount);
        autoCamBatchCountPushDto.setOldCamCount(oldCamCount);
        autoCamBatchCountPushDto.setCount(count);
        messageWebSocketService.pushAll(MessageType.AUTO_CAM_BATCH_COUNT, autoCamBatchCountPushDto);
    }

    /**
     * auto cam 打印图片推送
     *
     * @param autoCamId
     */
    @Override
    public void pushAutoCamPrintImage(String autoCamId, String cloudPath) {
        // Pairs the auto CAM id with the cloud path of its print image.
        AutoCamPrintImagePushDto autoCamPrintImagePushDto = new AutoCamPrintImagePushDto();
        autoCamPrintImagePushDto.setAutoCamId(autoCamId);
        autoCamPrintImagePushDto.setCloudPath(cloudPath);
        messageWebSocketService.pushAll(MessageType.AUTO_CAM_IMAGE, autoCamPrintImagePushDto);
    }

    /**
     * 推送ai cad 状态推送
     *
     * @param orderId
     * @param status
     */
    @Override
    public void pushAiCadStatus(String orderId, Integer status) {
        // Map.of throws NullPointerException on a null orderId or status, so both must be present;
        // the map it builds is immutable.
        Map<String, Object> map = Map.of("orderId", orderId, "status", status);
        messageWebSocketService.pushAll(MessageType.AI_CROWN_STATUS, map);
    }

    /**
     * 推送ai cad 错误消息
     *
     * @param orderId
     * @param status
     */
    @Override
    public void pushAiCadErrorMsg(String orderId, Integer status) {
        // Uses the same orderId/status map as pushAiCadStatus; only the AI_CROWN_ERROR_MSG type
        // tells the two apart, and the same null rule from Map.of applies.
        Map<String, Object> map = Map.of("orderId", orderId, "status", status);
        messageWebSocketService.pushAll(MessageType.AI_CROWN_ERROR_MSG, map);
    }

    /**
     * 推送auto cam 手动推送
     *
     * @param autoCamBatchId
     * @param staffId
     */
    @Override
    public void pushManualCamRecord(String autoCamBatchId, String staffId) {
        // Map.of rejects nulls, so both staffId and autoCamBatchId must be non-null or this throws
        // before anything is sent.
        Map<String, Object> map = Map.of("staffId", staffId, "autoCamBatchId", autoCamBatchId);
        messageWebSocketService.pushAll(MessageType.MANUAL_CAM_RECORD, map);
    }
    @Override
    public void pushSyncCamCount(SyncCamPushDto syncCamPushDto) {
        // The sync CAM count DTO is forwarded as built by the caller.
        messageWebSocketService.pushAll(MessageType.SYNC_CAM_COUNT_MSG, syncCamPushDto);
    }

    @Override
    public void pushSyncCamFinish() {
        // The sync-finish notice has a type only and no payload, like the export stop and
        // activation pushes.
        messageWebSocketService.pushAll(MessageType.SYNC_CAM_FINISH_MSG);
    }
}
