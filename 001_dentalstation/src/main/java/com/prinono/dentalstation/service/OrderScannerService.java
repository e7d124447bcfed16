/*
 * Declares the service for OrderScanner entries on the mongo library's generic IService. It covers
 * scanner start-up for an order, upload and pre-scan status updates, lookups by order ids, status
 * or expiry, and clearing scan models. Start calls take request objects and return response
 * objects, and status updates are keyed by order id.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.dto.ExeStartDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderScanner;
import com.prinono.dentalstation.entity.request.DownloadScanModelReq;
import com.prinono.dentalstation.entity.request.ScanOutputReq;
import com.prinono.dentalstation.entity.request.StartIntraoralReq;
import com.prinono.dentalstation.entity.request.StartScannerCalibrateReq;
import com.prinono.dentalstation.entity.request.StartScannerReq;
import com.prinono.dentalstation.entity.request.UploadScanModelReq;
import com.prinono.dentalstation.entity.response.ScanInitRes;
import com.prinono.dentalstation.entity.response.ScanIntraoralInitRes;
import com.prinono.dentalstation.entity.response.ScanOutputRes;
import com.prinono.dentalstation.entity.response.StartScannerRes;

import java.util.Collection;
import java.util.List;

/**
 * <p>
 * 订单扫描器 服务类
 * </p>
 */
public interface OrderScannerService extends IService<OrderScanner> {

    ScanInitRes getScannerInit(String orderId);

    OrderScanner getScannerByOrderId(String orderId);

    StartScannerRes startScanner(StartScannerReq startScannerReq);

    /**
     * The four safeCreateOrUpdate variants each return a String. In turn they take a start request
     * with a device id, a device id alone, a device id with jaws, or a local output request.
     */
    String safeCreateOrUpdateOrderScanner(StartScannerReq startScannerReq, String scanDeviceId);

    String safeCreateOrUpdateOrderScanner(String scanDeviceId);

    String safeCreateOrUpdateOrderIntraoralScanner(String scanDeviceId, List<String> jaws);

    String safeCreateOrUpdateLocalScanner(ScanOutputReq scanOutputReq);

    ScanIntraoralInitRes scanIntraoralInit(String orderId);

    StartScannerRes startIntraoral(StartIntraoralReq startIntraoralReq);

    ScanOutputRes getLocalScanOutputPath(ScanOutputReq getOutputReq);

    ExeStartDto startScannerCalibrate(StartScannerCalibrateReq startScannerCalibrateReq);

    void deleteByOrderId(String id);

    void deleteByOrderId(List<String> orderIdList);

    /**
     * Upload status is a primitive int here. The longer overload also takes a pre-scan submit
     * status and check data in the same call.
     */
    void updateUploadInfo(String orderId, int status);

    void updateUploadInfo(String orderId, int status, int preScanSubmitStatus, String scanCheckData);

    void updatePreScanInfo(String orderId, Integer preScanType, String preScanSubmitFileId);

    List<OrderScanner> getByOrderIds(Collection<String> orderIds);

    List<OrderScanner> getByUploadStatus(Collection<String> orderIds, Collection<Integer> status);

    /**
     * The expiry bound is a primitive long, not a date object.
     */
    List<OrderScanner> getExpireScanner(long expireStamp);

    void batchUpdateUploadFail(List<String> orderIds);

    void updateExoScanInfo(String orderId, String currentScanModelId, Long currentScanModelSize);

    void updateExoScanInfo(List<String> needClearOrderIds, String currentScanModelId, Long currentScanModelSize);

    /**
     * The single form returns a String and the collection form returns a List of String.
     */
    String clearExoScanModel(String orderId);

    List<String> clearExoScanModel(Collection<String> orderIds);

    void clearAndCleanOldModel(String orderId);

    void clearAndCleanOldModel(Collection<String> orderIds);

    void updateIsContraJaw(String orderId, boolean isContraJaw);

    void uploadScanModel(UploadScanModelReq uploadScanModelReq);

    List<LocalFileDto> downloadScanModel(DownloadScanModelReq modelDownloadReq);
}
