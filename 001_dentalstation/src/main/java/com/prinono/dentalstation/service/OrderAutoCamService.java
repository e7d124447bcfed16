/*
 * Manages OrderAutoCam records stored through the generic Mongo IService. It creates records for a
 * CAM job and its model ids, updates their status, files, images, NC data, errors and button
 * state, and reads them by order, batch or id. Most update methods come in two forms: one finds
 * the record by camId plus autoCamId, the other by the record's own id.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.dto.OrderAutoCamDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamBatchDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamModelDto;
import com.prinono.dentalstation.entity.dto.upload.CamAutoErrorDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderAutoCam;
import com.prinono.dentalstation.entity.response.OrderAutoCamDetailResp;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface OrderAutoCamService extends IService<OrderAutoCam> {

    /**
     * Only this save method returns a String; saveNoneAutoCam returns void and takes an extra set
     * of autoCamIds. modifyScanData is boxed, so it may be null.
     */
    String saveOrderAutoCam(String camId, String userId, List<String> modelIds, String status, Boolean modifyScanData);

    void saveNoneAutoCam(String camId, String userId, List<String> modelIds, Set<String> autoCamIds);

    /**
     * These five updates find the record by camId together with autoCamId; each has a matching
     * overload below that takes a single id instead.
     */
    void updateStatus(String camId, String autoCamId, Integer status);

    void updateCamOrderFile(String camId, String autoCamId, String camOrderFileId);

    void updateImage(String camId, String autoCamId, String printImage);

    void updatePrintImage(String camId, String autoCamId, String printImage);

    void updateNc(String camId, String autoCamId, String ncId, Boolean device);

    /**
     * These id-based overloads keep the same argument order as their camId and autoCamId
     * counterparts, with the two keys replaced by one id.
     */
    void updateStatus(String id, Integer status);

    void updateCamOrderFile(String id, String camOrderFileId);

    void updateImage(String id, String printImage);

    void updatePrintImage(String id, String printImage);

    void updateNc(String id, String ncId, Boolean device);

    void updateErrorInfo(String id, CamAutoErrorDto camAutoErrorDto);

    void confirmMilling(String id, String userId);

    void obsolete(String id);

    void delete(String id);

    List<OrderAutoCamDto> getOrderAutoCamsByOrderId(String orderId);

    Map<String, Boolean> orderAutoCamsToBeConfirmed(List<String> orderIds);

    List<AutoCamBatchDto> getCount(List<String> ids);

    List<OrderAutoCam> getByAutoCamBatchId(String batchId);

    OrderAutoCamDetailResp getDetailById(String id);

    void updateButton(String id, Integer type);

    void updateReleaseButton(String id);

    /**
     *
     * @param id
     * @return Map<Boolean, List<Integer>>
     * true - 需要弹窗确认的技术模型型号
     * false - 不需要弹窗确认的技术模型型号
     */
    Map<Boolean, List<Integer>> getMillingConfirmModelIds(String id);

    List<AutoCamModelDto> getNoFoundModels(List<String> modelIds);

    void updateModelIds(String id, List<String> modelIds);

}
