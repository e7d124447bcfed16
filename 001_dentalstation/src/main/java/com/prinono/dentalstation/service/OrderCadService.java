/*
 * Manages the OrderCad record found by order id, stored through the Mongo IService, which records
 * CAD launches and change flags for an order. Each start method takes its own request object and
 * returns a matching response; startCadCam and startAiCad are marked deprecated, alongside
 * startCad and startDentureCad. The flag methods record scan source, order info and reset changes
 * against an order, and the AI CAD methods read and update status by orderCadId. The denture CAD
 * and shaping model methods resolve paths and upload or save models.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.dto.CadStyleUnitCacheDto;
import com.prinono.dentalstation.entity.dto.DentureCadModelUploadPathDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderCad;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.request.DentureCadModelSaveReq;
import com.prinono.dentalstation.entity.request.DentureCadPathReq;
import com.prinono.dentalstation.entity.request.DentureCadUploadTaskReq;
import com.prinono.dentalstation.entity.request.ShapingModelPathReq;
import com.prinono.dentalstation.entity.request.StartAiCadReq;
import com.prinono.dentalstation.entity.request.StartCadCamReq;
import com.prinono.dentalstation.entity.request.StartCadReq;
import com.prinono.dentalstation.entity.request.StartDentureCadReq;
import com.prinono.dentalstation.entity.request.UploadCadModelReq;
import com.prinono.dentalstation.entity.response.AiCadRecordRes;
import com.prinono.dentalstation.entity.response.CadFlagStatusRes;
import com.prinono.dentalstation.entity.response.CadTypeSupportRes;
import com.prinono.dentalstation.entity.response.LastStartCadDetailRes;
import com.prinono.dentalstation.entity.response.ShapingModelPathRes;
import com.prinono.dentalstation.entity.response.StartAiCadRes;
import com.prinono.dentalstation.entity.response.StartCadCamRes;
import com.prinono.dentalstation.entity.response.StartCadRes;
import com.prinono.dentalstation.entity.response.StartDentureCadRes;

import java.util.Collection;
import java.util.List;

/**
 * The generic entity type is OrderCad; the methods below also return request-specific response
 * objects.
 */
public interface OrderCadService extends IService<OrderCad> {

    OrderCad getByOrderId(String orderId);

    StartCadRes startCad(StartCadReq req);

    /**
     * Marked deprecated, as is startAiCad below; startCad and startDentureCad are the start
     * methods left without that mark.
     */
    @Deprecated
    StartCadCamRes startCadCam(StartCadCamReq req);

    @Deprecated
    StartAiCadRes startAiCad(StartAiCadReq req);

    StartDentureCadRes startDentureCad(StartDentureCadReq req);

    /**
     * getDentureCadPath, getDentureCadTempPath and getUpCadTempPath all take a DentureCadPathReq
     * and each returns its path as a plain String.
     */
    String getDentureCadPath(DentureCadPathReq req);

    String getDentureCadTempPath(DentureCadPathReq req);

    String getUpCadTempPath(DentureCadPathReq req);


    CadTypeSupportRes getCadTypeSupport(String orderId);

    /**
     * 获取上次启动CAD的功能类型
     *
     * @param orderId 订单id
     * @return 功能类型
     */
    Integer lastStartCadType(String orderId);

    /**
     * 获取上次启动CAD的详细信息
     * @param orderId
     * @return
     */
    LastStartCadDetailRes lastStartCadDetail(String orderId);

    /**
     * 安全获取或更新订单操作标记
     *
     * @param orderId  订单id
     * @param isUpdate 是否为修改者
     */
    void safeGetOrUpdateOrderCad(String orderId, Integer isUpdate);

    /**
     * 更新订单操作标记
     *
     * @param orderId 订单id
     */
    void setScanSourceFlagUpdateIfNeed(String orderId);

    /**
     * 更新订单操作标记
     *
     * @param orderId  订单id
     * @param orderBaseInfo
     */
    void setOrderInfoFlagUpdateIfNeed(String orderId, List<StyleUnit> orderBaseInfo, List<StyleUnit> updateOrderBaseInfo);


    /**
     * Marked deprecated; getCadFlagStatus returns a CadFlagStatusRes object rather than a single
     * Boolean.
     */
    @Deprecated
    Boolean getScanSourceFlag(String orderId);


    CadFlagStatusRes getCadFlagStatus(String orderId);

    /**
     * 更新订单操作标记，表示重新设计
     *
     * @param orderId 订单id
     */
    void updateOrderCadResetStatus(String orderId);


    /**
     * 删除订单操作标记
     *
     * @param orderId 订单id
     */
    void deleteByOrderId(String orderId);

    /**
     * List overload of deleteByOrderId that removes the records for several orders in one call.
     */
    void deleteByOrderId(List<String> orderIds);

    /**
     * 订单是否自动cam
     * @param orderId
     * @return
     */
    Boolean judgeCadCam(String orderId);

    /**
     * 订单是否自动ai cad
     * @param orderId
     * @return
     */
    boolean judgeAiCad(String orderId);

    /**
     * Returns an int, where judgeAiCad returns a boolean, so it can report more than two outcomes.
     */
    int judgeAiCadV2(String orderId);

    /**
     * 判断是否有上牙弓
     * @param orderId
     * @return
     */
    Integer judgeUpCad(String orderId);

    /**
     * 记录cad缓存信息
     * @param orderId
     */
    void recordCadCache(String orderId);

    List<CadStyleUnitCacheDto> getCadStyleUnitCache(String orderId);

    List<OrderCad> getByOrderIds(Collection<String> orderIds);

    /**
     * pushAiCadStatus and pushErrorMsg have the same orderCadId and Integer status parameters as
     * MessagePushService.pushAiCadStatus and pushAiCadErrorMsg.
     */
    void pushAiCadStatus(String orderCadId, Integer status);

    void pushErrorMsg(String orderCadId, Integer status);

    /**
     * Takes a primitive int status, so unlike the Integer push methods above it can never receive
     * null.
     */
    void updateAiCadStatus(String orderCadId, int status);

    List<OrderModel> getAiCadPreviewModels(String orderCadId);

    void aiCadConfirm(String orderCadId);

    AiCadRecordRes getAiCadPendingRecord();

    void resetAiCadErrorStatus(String orderCadId);

    /**
     * Returns a plain Object, so a caller must know the runtime type before it can use the design
     * info.
     */
    Object getCadDesignInfo(String orderId);

    ShapingModelPathRes getShapingModelPath(ShapingModelPathReq req);

    void uploadCadModel(UploadCadModelReq req);

    /**
     * Takes a DentureCadUploadTaskReq and returns one DentureCadModelUploadPathDto per entry;
     * saveDentureCadModel then takes a separate save request.
     */
    List<DentureCadModelUploadPathDto> getDentureCadUploadPath(DentureCadUploadTaskReq req);

    void saveDentureCadModel(DentureCadModelSaveReq req);
}
