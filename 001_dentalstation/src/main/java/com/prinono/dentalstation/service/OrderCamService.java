/*
 * The service contract for CAM jobs is declared below; the imports list the request and response
 * types its methods exchange.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.dto.ForkCamDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.StartCamParamDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;
import com.prinono.dentalstation.entity.request.AddCamJigReq;
import com.prinono.dentalstation.entity.request.AddCamReq;
import com.prinono.dentalstation.entity.request.CamAndModelNumReq;
import com.prinono.dentalstation.entity.request.CamOldModelReq;
import com.prinono.dentalstation.entity.request.CamUploadTaskReq;
import com.prinono.dentalstation.entity.request.CompletelyDeleteReq;
import com.prinono.dentalstation.entity.request.ExportCamOrderReq;
import com.prinono.dentalstation.entity.request.HistoryCamPageReq;
import com.prinono.dentalstation.entity.request.ImportCamOrderReq;
import com.prinono.dentalstation.entity.request.OrderCamDownloadReq;
import com.prinono.dentalstation.entity.request.RecommendEmbReq;
import com.prinono.dentalstation.entity.request.SendNcReq;
import com.prinono.dentalstation.entity.request.StartCamReq;
import com.prinono.dentalstation.entity.request.ToCamPageReq;
import com.prinono.dentalstation.entity.request.UpdateCamReq;
import com.prinono.dentalstation.entity.response.BlankMaterialColorResp;
import com.prinono.dentalstation.entity.response.CamAndModelNumResp;
import com.prinono.dentalstation.entity.response.CamDetailResp;
import com.prinono.dentalstation.entity.response.CamDigitalModelResp;
import com.prinono.dentalstation.entity.response.CamEquipmentSilo;
import com.prinono.dentalstation.entity.response.CamOldModelRes;
import com.prinono.dentalstation.entity.response.CamTempDownloadRes;
import com.prinono.dentalstation.entity.response.ExportCamOrderRes;
import com.prinono.dentalstation.entity.response.HistoryUserMaterialRse;
import com.prinono.dentalstation.entity.response.ImportCamOrderRes;
import com.prinono.dentalstation.entity.response.ModelCamRecordItemResp;
import com.prinono.dentalstation.entity.response.ModelColorGroup;
import com.prinono.dentalstation.entity.response.ModelHeightGroup;
import com.prinono.dentalstation.entity.response.ModelMaterialGroup;
import com.prinono.dentalstation.entity.response.OrderCamModelResp;
import com.prinono.dentalstation.entity.response.OrderCamResp;
import com.prinono.dentalstation.entity.response.StartCamRes;
import com.prinono.dentalstation.frame.model.PageQuery;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Manages OrderCam, a CAM job, through the Mongo IService. It creates and updates jobs, their jigs
 * and model details, starts CAM and builds its request parameters, serves downloads, and pages
 * history with afterQuery post-processing. It groups models by color, height and material for
 * selection, deletes and restores jobs, recommends blanks, updates equipment and material, forks
 * jobs, and handles import, export and NC sending.
 */
public interface OrderCamService extends IService<OrderCam> {
    List<BlankMaterialColorResp> getColorList();

    List<SysEmbryopiece> getEmbryopiecesByUserMaterialId(String materialId);

    CamAndModelNumResp getCamModelNum(CamAndModelNumReq req);

    /**
     * Paged query: PageQuery wraps a ToCamPageReq filter, and the result is a PageResult of
     * CamDigitalModelResp rows.
     */
    PageResult<CamDigitalModelResp> toCamModelPage(PageQuery<ToCamPageReq> torCamPageReqPageQuery);

    /**
     * 添加 cam 订单
     *
     * @param req
     * @return
     */
    String addCam(AddCamReq req);

    /**
     * 添加collect
     *
     * @param req
     */
    void addCamJigs(AddCamJigReq req);

    void updateCam(UpdateCamReq req);

    /**
     * sort is a primitive long, so a value must always be supplied, while modifyScanData is boxed
     * and may be null.
     */
    void addCamModelDetail(List<String> req, String camId, long sort, Boolean modifyScanData);

    void updateModelCamStatus(List<String> modelIds, Integer status);

    /**
     * startCamInfo and startCam take the same StartCamReq and return the same StartCamRes type.
     */
    StartCamRes startCamInfo(StartCamReq req);

    StartCamRes startCam(StartCamReq req);

    LocalFileDto camTempDownloadFile(OrderCamDownloadReq req);

    /**
     * This V2 download takes the same OrderCamDownloadReq but returns a CamTempDownloadRes instead
     * of a LocalFileDto.
     */
    CamTempDownloadRes camTempDownloadFileV2(OrderCamDownloadReq req);

    PageResult<OrderCamResp> historyCamPage(PageQuery<HistoryCamPageReq> warehousingIn);

    /***
     * 查询后处理一下
     * @param camList
     * @param type (0-个性化，1-技工室)
     */
    void afterQuery(List<OrderCamResp> camList, Integer type);

    CamDetailResp getCamDetailById(String camId);

    /**
     * 获取颜色组
     *
     * @param isAll (true-全部, false-待加工, 仅第3步去掉模型库数量为0的color)
     * @return
     */

    @Deprecated
    List<ModelColorGroup> getModelColorGroup(Boolean isAll);

    /**
     * 获取高度组
     *
     * @param isAll (true-全部, false-待加工)
     * @return
     */
    @Deprecated
    List<ModelHeightGroup> getModelHeightGroup(Boolean isAll);

    /**
     * 获取材料组
     *
     * @param isAll (true-全部, false-待加工)
     * @return
     */
    @Deprecated
    List<ModelMaterialGroup> getModelMaterialGroup(Boolean isAll);

    /**
     * 获取颜色组
     * @param query 高度组，材料组，是否删除模型库
     * @return
     */
    List<ModelColorGroup> getModelColorGroupCondition(ToCamPageReq query);

    /**
     * 获取高度组
     * @param query 材料组，颜色组，是否删除模型库
     * @return
     */
    List<ModelHeightGroup> getModelHeightGroupCondition(ToCamPageReq query);

    /**
     * 获取材料组
     * @param query 高度组，颜色组，是否删除模型库
     * @return
     */
    List<ModelMaterialGroup> getModelMaterialGroupCondition(ToCamPageReq query);

    /**
     * Reads the models for one order id; getModel below reads them by explicit model ids and
     * returns the same OrderCamModelResp type.
     */
    List<OrderCamModelResp> getCadModel(String orderId);

    /**
     * Marked deprecated; getModel takes the same model id list and returns OrderCamModelResp
     * instead of CamDigitalModelResp.
     */
    @Deprecated
    List<CamDigitalModelResp> getModelCam(List<String> modelIds);

    List<OrderCamModelResp> getModel(List<String> modelIds);

    void updateIsExhaustedAndBlank(String camId, Boolean isExhaustedAndBlank);

    void deleteCamAndBlank(String camId);

    /**
     *
     * @param camIds
     * @return 是否允许彻底删除
     */
    List<String> completelyDelete(CompletelyDeleteReq camIds);

    /**
     * Takes plain cam ids, whereas completelyDelete takes a CompletelyDeleteReq and returns a list
     * of Strings.
     */
    void restoreByIds(List<String> camIds);

    void releaseCam(String camId);


    /**
     * getRecommendEmb and getRecommendHeight share RecommendEmbReq; the height comes back as a
     * BigDecimal, which keeps exact decimal values.
     */
    OrderCamResp getRecommendEmb(RecommendEmbReq req);

    BigDecimal getRecommendHeight(RecommendEmbReq req);

    List<ModelCamRecordItemResp> getModelCamRecordByModelId(String modelId);

    /**
     * 查询最大的顺序
     * @return 返回加工订单号
     */
    String getMaxId();

    /**
     * Bulk lookup by ids that returns the OrderCam values keyed by String.
     */
    Map<String, OrderCam> getMap(Collection<String> ids);

    void updateEquipmentInfo(String status, String status1, String status2);

    /**
     * 通过设备ID 查询加工订单
     * @param equipmentId
     * @return
     */
    List<CamEquipmentSilo> getSiloCamByEquipmentId(String equipmentId);

    /**
     * Updates from a single material, while correctMaterial below takes no argument, unlike
     * OrderCamJigService.correctMaterial, which receives a map of user materials.
     */
    void updateMaterial(UserMaterial material);

    void correctMaterial();

    /**
     * flag is a boxed Boolean, so null is a possible value besides true and false.
     */
    void forkCam(ForkCamDto forkCamDto, Boolean flag);

    List<LocalFileDto> handleTask(CamUploadTaskReq req);

    List<OrderCam> getByArea(BigDecimal i, OrderCam orderCamOne);

    void updateEquipmentName(String equipmentId, String equipmentName);

    void updateFinishCamStatus(String camId);

    List<String> getByEquipmentIds(List<String> equipmentIds);

    CamOldModelRes camOldModelDownload(CamOldModelReq req);

    HistoryUserMaterialRse getHistoryUserMaterial();

    Map<String, String> getImageMap(Collection<String> equipmentIds);

    Boolean judgeAutoCamUpdate(String camId);

    Boolean updateCamStatus(String camId);

    /**
     * sendNc returns nothing, while exportCamOrder and importCamOrder return response objects.
     */
    void sendNc(SendNcReq req);

    ExportCamOrderRes exportCamOrder(ExportCamOrderReq req);

    ImportCamOrderRes importCamOrder(ImportCamOrderReq req);

    /**
     * Takes the ImportCamOrderRes type that importCamOrder returns, so it works on the result of
     * an import.
     */
    void updateImportOrder(ImportCamOrderRes res);

    /**
     * The machine ids here are Integer, while the equipment methods above use String ids.
     */
    void changeStrategyMachineId(Integer fromMachineId, Integer toMachineId);

    /**
     * 请求开始Cam接口参数
     * @param orderCam
     * @param startCamReq
     * @param typeCode
     * @return
     */
    StartCamParamDto getStartCamParams(OrderCam orderCam, StartCamReq startCamReq, String typeCode);

    /**
     * Returns the OrderCam saved for a denture CAD job, built from a user material and an
     * orderCadId; camType is a boxed Integer.
     */
    OrderCam saveDentureCadCam(UserMaterial userMaterial, String orderCadId, Integer camType);
}
