/*
 * Declares the service for OrderModel entities on the mongo library's generic IService, so the
 * base create, read, update and delete calls come with it. By signature its methods fall into
 * groups: download calls that turn a request into a list of LocalFileDto, build methods that
 * return an OrderModel, save and update calls keyed by a model or order id, and clear or delete
 * calls. Many operations come as same-named overloads for one id and for a list.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.dto.CadStyleUnitCacheDto;
import com.prinono.dentalstation.entity.dto.CamModelDto;
import com.prinono.dentalstation.entity.dto.DentureCadModelDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.OrderModelDto;
import com.prinono.dentalstation.entity.dto.upload.CadUploadFileDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.request.AddOrderModelForNewCam;
import com.prinono.dentalstation.entity.request.AllModelDownloadReq;
import com.prinono.dentalstation.entity.request.CadModelDownloadReq;
import com.prinono.dentalstation.entity.request.JudgeCadModelMd5Req;
import com.prinono.dentalstation.entity.request.ModelDownloadForAiCadReq;
import com.prinono.dentalstation.entity.request.ModelDownloadForCadReq;
import com.prinono.dentalstation.entity.request.ModelDownloadReq;
import com.prinono.dentalstation.entity.request.ModelWeighingFindReq;
import com.prinono.dentalstation.entity.request.OrderModelDownloadReq;
import com.prinono.dentalstation.entity.request.SaveCadModelForNewCamReq;
import com.prinono.dentalstation.entity.request.UpdateAutoCamModelReq;
import com.prinono.dentalstation.entity.request.UpdateCadModelReq;
import com.prinono.dentalstation.entity.request.UpdateCadModelScreenshotsReq;
import com.prinono.dentalstation.entity.request.UpdateCamStyleTypeReq;
import com.prinono.dentalstation.entity.request.UpdateIntegratedModelReq;
import com.prinono.dentalstation.entity.response.DentureCadIntegratedModelRes;
import com.prinono.dentalstation.entity.response.ModelExportResp;
import com.prinono.dentalstation.entity.response.ModelWeightDto;
import com.prinono.dentalstation.entity.response.SaveModelForNewCamRes;
import com.prinono.dentalstation.frame.model.PageQuery;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 订单模型服务类
 * </p>
 */
public interface OrderModelService extends IService<OrderModel> {

    /**
     * Has no parameters and no result, so any data it uses must come from what it reads itself.
     */
    void initCadModelRecommendHeight();

    /**
     * CAM类软件加工文件下载路径
     * 
     * @param orderModelDownloadReq
     */
    List<LocalFileDto> camModelDownloadFile(OrderModelDownloadReq orderModelDownloadReq);

    /**
     * Takes the whole Order rather than its id, along with the file's name, path and md5 and an
     * Integer tooth axis. It returns a String.
     */
    String saveScanModel(Order order, String name, String filePath, String md5, Integer toothAxis);

    /**
     * Has the same shape as saveScanModel, except that a group string and a jaw string replace the
     * tooth axis.
     */
    String saveIntraoralModel(Order order, String name, String filePath, String md5, String group, String jaw);

    /**
     * Unlike updateModelById below, this update also takes an md5 alongside the new path and size.
     */
    void updateModel(String id, String polyModelFilePath, String md5, Long fileSize);

    void updateModelById(String id, String polyModelFilePath, Long fileSize);

    /**
     * This CAD download takes ModelDownloadForCadReq. The two AI variants that follow share
     * ModelDownloadForAiCadReq and differ only in name.
     */
    List<LocalFileDto> getOrderModelForCad(ModelDownloadForCadReq modelDownloadReq);

    @Deprecated
    List<LocalFileDto> getOrderModelForAiCad(ModelDownloadForAiCadReq modelDownloadReq);

    List<LocalFileDto> getOrderModelForAiCadEdit(ModelDownloadForAiCadReq modelDownloadReq);

    /**
     * Not to be confused with getScanModel, which takes a list of order ids, or getScanFile, which
     * takes the same single id under another name.
     */
    List<OrderModel> getScanModels(String orderId);

    OrderModel getByUniqueId(String s);

    void updateCadModel(String id, String polyModelFilePath, Long fileSize);

    List<OrderModel> getByOrderId(String orderId);

    List<OrderModel> getByOrderIdForLocalExport(String orderId);

    List<OrderModel> getCadModel(String orderId);

    List<OrderModel> getCadModelByOrderIds(Collection<String> orderIds);

    List<OrderModelDto> getDistinctOrderListByOrderId(String orderId);

    void updateRedoModel(List<String> modelIdList, Integer redo);

    /**
     * Both overloads return a List of String: one takes ready OrderModel objects, the other an
     * AddOrderModelForNewCam request.
     */
    List<String> saveCadModel(List<OrderModel> orderModelList);

    List<String> saveCadModel(AddOrderModelForNewCam addOrderModelForNewCam);

    SaveModelForNewCamRes saveCadModelForNewCam(SaveCadModelForNewCamReq saveCadModelForNewCamReq);

    List<LocalFileDto> allModelDownload(AllModelDownloadReq allModelDownloadReq);

    /**
     * Takes the order id rather than an Order. scanType is a primitive int, so a caller cannot
     * pass null for it, unlike the boxed Long size.
     */
    OrderModel buildMEModel(String orderId, String name, String filePath, String md5, int scanType, Long autoCamModelSize);

    /**
     * This is the first of three buildCadModel overloads. It works from a style unit cache entry
     * and an upload file record, plus path, md5, style unit id and size.
     */
    OrderModel buildCadModel(Order order, CadStyleUnitCacheDto cadStyleUnitCacheDto, CadUploadFileDto cadUploadFileDto,
            String filePath, String md5, String styleUnitId, Long fileSize);

    /**
     * Builds from X and Y BigDecimal arrays and a primitive long vertex value, so that value
     * cannot be null here.
     */
    OrderModel buildCadModel(String orderId, Order order, StyleUnit styleUnit, BigDecimal[] cadModelXArray,
            BigDecimal[] cadModelYArray, String name, long cadModelVertexMeret);

    /**
     * Here the vertex value is a boxed Long, so null is possible, unlike the primitive long in the
     * overload above.
     */
    OrderModel buildCadModel(Order order, DentureCadModelDto dentureCadModelDto, UserMaterial bestUserMaterialDto,
            Long cadModelVertexMeret);

    OrderModel buildFinishTeethModel(Order order, DentureCadModelDto dentureCadModelDto, Integer index);

    /**
     * Takes an Order together with a cadTechId, a name, an Integer index, a path, an md5 and a
     * size.
     */
    OrderModel buildCadTempModel(Order order1, String name, Integer index, String path, String md5, String cadTechId,
            Long fileSize);

    /**
     * 构造ai CAD 的 上颌 下颌 合颌 模型
     * 
     * @param order1 订单详情
     * @param name 名称
     * @param toothAxis 类型
     * @param path 文件路径
     * @param md5 文件信息
     * @param cadTechId 技工ID
     * @param fileSize 文件大小
     * @param jaw 扫描类型
     */
    OrderModel buildMETempModel(Order order1, String name, Integer toothAxis, String path, String md5, String cadTechId, Long fileSize, String jaw);

    /**
     * The margin line, gen and gum builders share one shape: an Order, a file name and a file
     * path.
     */
    OrderModel buildMarginLineModel(Order order, String polyModelFileName, String polyModelFilePath);

    OrderModel buildGenModel(Order order1, String polyModelFileName, String polyModelFilePath);

    OrderModel buildGumModel(Order order, String polyModelFileName, String polyModelFilePath);

    /**
     * Both clearModel overloads take model types as Integers and return a List of String.
     * deleteCadModel below takes its types as Strings instead.
     */
    List<String> clearModel(String orderId, Collection<Integer> type);

    List<String> clearModel(Collection<String> orderIds, Collection<Integer> type);

    void deleteCadModel(String orderId, List<String> type);

    void deleteDentureCadModel(String orderId);

    /**
     * getModel and getRealModel take exactly the same parameters: an id and a list of Integer
     * types.
     */
    List<OrderModel> getModel(String id, List<Integer> type);

    List<OrderModel> getRealModel(String id, List<Integer> type);

    void saveScanResult(String modelId, String polyModelFilePath, String md5, Long size);

    List<OrderModel> getModelsByStyleUnitIdsForCadCam(List<String> styleUnitIds, String cadTechId);

    @Deprecated
    String getCamName(List<String> camModelIds);

    Map<String, List<OrderModel>> getOrderIdMap(List<String> orderIds);

    /**
     * modelDownload, modelDownloads and modelExport all take the same ModelDownloadReq. The first
     * two return file lists and the last returns a ModelExportResp.
     */
    List<LocalFileDto> modelDownload(ModelDownloadReq modelDownloadReq);

    List<LocalFileDto> modelDownloads(ModelDownloadReq modelDownloadReq);

    ModelExportResp modelExport(ModelDownloadReq modelDownloadReq);

    List<LocalFileDto> cadModelDownload(CadModelDownloadReq modelDownloadReq);

    List<OrderModel> getByOrderIdAndTeeth(String orderId, Collection<String> teeth);

    /**
     * Both CNC status updates take status as a primitive int. One is given an OrderCamNcFile, the
     * other takes model ids directly.
     */
    void updateCncStatusByNc(OrderCamNcFile ncFile, int status);

    void updateCncStatus(Collection<String> modelIds, int status);

    List<String> getNeedDeletePathList(String orderId);

    List<String> getNeedDeletePathList(List<String> orderId);

    void clearByOrderId(String orderId);

    void clearByOrderId(List<String> orderIdList);

    void correctModel();

    String getLabNums(List<String> orderIds);

    void updateMaterial(UserMaterial userMaterial);

    List<OrderModel> getScanFile(String orderId);

    /**
     * Returns a boxed Boolean, so a caller that unboxes it to boolean needs it to be non-null.
     */
    Boolean hasScanFile(String orderId);

    void updateCamStatus(Collection<String> modelIds, int status);

    void clearModelById(Collection<String> modelIds);

    List<OrderModel> getScanModel(List<String> orderId);

    List<OrderModel> getModelByUniqueIds(List<String> orderAutoCam);

    void logicDeleteCadModel(String id);

    void logicDeleteModel(String id);

    void recoverDeleteCadModel(String id);

    void deleteDesignMeModel(String id);

    void updateCadModelScreenshots(UpdateCadModelScreenshotsReq updateCadModelScreenshotsReq);

    /**
     * The flag comes first and the model ids second, which is the reverse of updateCamStatus,
     * where the status follows the ids.
     */
    void updateIsAutoCam(Boolean isAutoCam, Collection<String> modelIds);

    List<String> isAutoCamModelId(Collection<String> modelIds);

    List<OrderModel> getOrderModelsForAutoCam(List<CamModelDto> camModelDtos);

    String getTooth(List<String> modelIds);

    void updateModelWeight(String modelId, BigDecimal weight);

    PageResult<ModelWeightDto> modelWeighingFind(PageQuery<ModelWeighingFindReq> modelWeighingFindReqPageQuery);

    void deleteModelByIds(List<String> modelIds);

    void updateCamModel(UpdateCadModelReq updateCadModelReq);

    void resetCadModelRedo(String orderId);

    void updateAutoCamModel(List<UpdateAutoCamModelReq> updateAutoCamModelReqs);

    BigDecimal getCamArea(BigDecimal maxHeight, BigDecimal minHeight, String material, String materialColor);

    List<OrderModel> getListByMaterialAndColor(String material, String materialColor);

    /**
     * Takes the cam id as an Integer, while every other id parameter in this interface is a
     * String.
     */
    void cleanCamModel(Integer camId);

    String saveMarginLineJson(String orderId, String name, String json, String json1);

    void updateAiCadModelConfirm(String modelId);

    Integer getCamStatus(String orderId);

    /**
     * All three md5 checks return boxed Booleans. The third takes a JudgeCadModelMd5Req request
     * instead of plain strings.
     */
    Boolean judgeCadModelByMd5(String md5);

    Boolean judgeCadModelByMd5AndCamId(String md5, String techTypeId);

    Boolean judgeCamLocalModelByMd5(JudgeCadModelMd5Req judgeCadModelMd5Req);

    void updateCamStyleType(List<UpdateCamStyleTypeReq> updateCamStyleTypeReqs);

    OrderModel getMarginLine(String orderId);

    void deleteMarginLine(String orderId);

    Integer getMaxId();

    List<DentureCadIntegratedModelRes> getDentureCadIntegratedModel(String orderId);

    void UpdateIntegratedModels(List<UpdateIntegratedModelReq> reqs);

    /**
     * Besides the id, it takes four BigDecimal lists of the same type, so the compiler cannot
     * catch them being passed in the wrong order.
     */
    void updateDirById(String id, List<BigDecimal> bigDecimals, List<BigDecimal> list, List<BigDecimal> list1, List<BigDecimal> list2);
}
