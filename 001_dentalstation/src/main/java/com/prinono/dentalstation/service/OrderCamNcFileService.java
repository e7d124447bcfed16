/*
 * Manages OrderCamNcFile records, the NC files produced for a CAM job, through the Mongo IService.
 * The saveNc overloads store a file either from an upload task and its callback or from a denture
 * CAD model, and ncFilesUpload stores files sent by the host. Status, download state, start time
 * and the specified and processed flags are updated for one id or for many. Query methods select
 * files by cam, order, model or NC id, or by completion and specified state, for download, CNC
 * suspension and AutoCam.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.dto.CamCallBackDto;
import com.prinono.dentalstation.entity.dto.DentureCadModelDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.UploadTask;
import com.prinono.dentalstation.entity.request.CamPrintDownloadReq;
import com.prinono.dentalstation.entity.request.CncSuspendReq;
import com.prinono.dentalstation.entity.request.NcDownloadReq;
import com.prinono.dentalstation.entity.request.NcUploadReq;
import com.prinono.dentalstation.entity.response.CncSuspendResp;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface OrderCamNcFileService extends IService<OrderCamNcFile> {

    List<LocalFileDto> ncDownloadFile(NcDownloadReq ncDownloadReq);

    List<LocalFileDto> camPrintDownloadFile(CamPrintDownloadReq req);

    /**
     * Same as the overload below without the modelIds list; the denture variant after it is the
     * only saveNc that returns a value, a String.
     */
    void saveNc(OrderCam camBean, UploadTask ncTask, CamCallBackDto camCallBackDto, Long ncFileSize);

    void updatePrintImage(String camId, List<String> printFiles, String processPrintFile);

    void saveNc(OrderCam camBean, UploadTask ncTask, CamCallBackDto camCallBackDto, Long ncFileSize, List<String> modelIds);

    String saveNc(DentureCadModelDto dentureCamDto, OrderCam orderCam);

    List<OrderCamNcFile> getByCamId(String camId);

    /**
     * getNeedCncFile has two forms: this one narrows a single cam to the given model ids, and the
     * next one spans several cams.
     */
    List<OrderCamNcFile> getNeedCncFile(String camId, List<String> modelIds);

    List<OrderCamNcFile> getNeedCncFile(Collection<String> camIds);

    /**
     * 保存nc文件
     * @param ncUpload 上位机上传保存参数
     */
    void ncFilesUpload(List<NcUploadReq> ncUpload);


    void updateNcStatus(String ncFileId, Integer status);

    /**
     * Only this batch form returns a Boolean; updateNcStatus for a single id returns nothing.
     */
    Boolean batchUpdateNcStatus(Collection<String> ncIds, Integer status);

    void updateHasProcessed(String ncFileId, Boolean hasProcessed);

    void updateNcStatusByCamId(String camId, int status);

    void updateNcDownloadStatus(String ncFileId, Integer isDownload);

    /**
     * Unlike batchUpdateNcNotSpecified, this form also takes a camId alongside the NC ids.
     */
    void updateNcNotSpecified(Collection<String> ncIds, Boolean notSpecified, String camId);

    void updateNcStartTime(String ncFileId, Long start);

    void batchUpdateNcNotSpecified(List<String> ncIds, Boolean notSpecified);

    Map<String, List<OrderCamNcFile>> getNcCamIdMap(List<String> camIds);

    void removeNcFile(List<String> camIds);

    List<OrderCamNcFile> getNotCompleteNc(String camId);

    void batchUpdateNcSpecifiedByCamId(String camId, boolean specified);

    /**
     * Takes no filter argument, so the result is not limited to one cam.
     */
    List<OrderCamNcFile> getNotSpecifiedNcIds();

    List<String> getNotSpecifiedNcCamIds();

    List<OrderCamNcFile> getNotStartedAndNotSpecifiedNcList(Collection<String> camIds);

    /**
     * Marked deprecated; getNotStartedAndNotSpecifiedNcList takes the same Collection of cam ids.
     */
    @Deprecated
    List<OrderCamNcFile> getSpecifiedNcList(Collection<String> camIds);

    List<OrderCamNcFile> getByOrderId(String orderId);

    /**
     * 查询ncFile
     * @param modelIds
     * @return
     */
    List<OrderCamNcFile> getBytModelIds(Set<String> modelIds);

    CncSuspendResp cncSuspend(CncSuspendReq req);

    /**
     * Returns the files for the given NC ids as a map keyed by String, for lookups that avoid
     * repeated queries.
     */
    Map<String, OrderCamNcFile> getIdMap(Collection<String> ncIds);

    OrderCamNcFile getUnProcessNcFile(String camId);

    List<OrderCamNcFile> getByCamIdAndNotNcStatus(String camId, Integer ncStatusDowned);

    void addCamNcFileReProcess(String camId, String ncFileId, String fileName, List<String>modelIds, Boolean isDesign);

    void updateUseSpecified(Collection<String> ncIds, Boolean useSpecified);

    List<OrderCamNcFile> getNcForAutoCamById(String autoCamId);

    void updateAutoMillingConfirm(Boolean autoMillingConfirm, String camId);
}
