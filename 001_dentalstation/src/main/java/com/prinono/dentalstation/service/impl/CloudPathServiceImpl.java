/*
 * Builds object storage keys for uploads and backups. Almost every key places a fresh 32-character
 * UUID (without hyphens) in one path segment, so two calls with the same arguments still give
 * different keys. The exceptions are the denture CAD overloads, which delegate to getCloudPath,
 * and the AI crown path, which also prefixes the server id from dynamic config. getNewCloudPath
 * relies on the segment layout produced by getCloudPath.
 */
package com.prinono.dentalstation.service.impl;

import cn.hutool.core.lang.UUID;

import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.ServerDynamicConfigService;
import com.prinono.dentalstation.util.DateUtil;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CloudPathServiceImpl implements CloudPathService {
    @Autowired
    private ServerDynamicConfigService serverDynamicConfigService;

    @Override
    public String getCloudPath(String orderId, String taskType, String filename) {
        if (orderId == null) {
            // Without an order id, a fresh ObjectId hex string becomes the first segment so that
            // the key still has four parts.
            orderId = ObjectId.get().toHexString();
        }
        // For example, ("o1", "T", "a.nc") gives "o1/T/<uuid>/a.nc".
        return orderId + "/" + taskType + "/" + UUID.fastUUID().toString(true) + "/" + filename;
    }

    @Override
    public String getSyncCamCloudPath(String orderId, String filename) {
        return "syncCam/" + orderId + "/" + UUID.fastUUID().toString(true) + "/" + filename;
    }

    @Override
    public String getImportCamCloudPath(String orderId, String filename) {
        return "importCam/" + orderId + "/" + UUID.fastUUID().toString(true) + "/" + filename;
    }

    @Override
    public String getAddCamUploadModelCloudPath() {
        return "addCamUploadModel/" + UUID.fastUUID().toString(true) + "/" + DateUtil.nowByStamp() + ".zip";
    }

    @Override
    public String getNewCloudPath(String cloudPath, String orderId) {
        // The path is expected in getCloudPath's layout. Segment 0 is replaced by orderId and
        // segment 2 by a new UUID, while the task type and file name are kept. For example,
        // "o1/T/u1/a.nc" with "o2" becomes "o2/T/<new uuid>/a.nc". Paths with fewer than three
        // segments throw ArrayIndexOutOfBoundsException.
        String[] split = cloudPath.split("/");
        split[0] = orderId;
        split[2] = UUID.fastUUID().toString(true);
        return String.join("/", split);
    }

    @Override
    public String getExpatriateMinioPath(String orderId, String filename) {
        return "expatriate/" + orderId + "/" + UUID.fastUUID().toString(true) + "/" + filename;
    }

    @Override
    public String getUpdentalMinioPath(String orderId, String filename) {
        return "updental/" + orderId + "/" + UUID.fastUUID().toString(true) + "/" + filename;
    }

    @Override
    public String getExpatriateAliossPath(String filename) {
        return "DentalHouse/" + UUID.fastUUID().toString(true) + "/" + filename;
    }

    @Override
    public String getBackupCloudPath(String orderNum, String filename) {
        return "backup/" + orderNum + "/" + UUID.fastUUID().toString(true) + "/" + filename;
    }

    @Override
    public String getStrategyMachineCloudPath(String model, String fileName, Integer fileType) {
        return "strategy/" + model + "/" + fileType + "/" + UUID.fastUUID().toString(true) + "/" + fileName;
    }

    @Override
    public String getImportStrategyMachineCloudPath(String model, String fileName, Integer fileType) {
        return "strategy/" + model + "/" + fileType + "/import/" + UUID.fastUUID().toString(true) + "/" + fileName;
    }

    @Override
    public String getStrategyEditorCloudPath(String model, String fileName, String version) {
        return "strategyEditor/" + model + "/" + version + "/" + UUID.fastUUID().toString(true) + "/" + fileName;
    }

    @Override
    public String getLocalOrderImportPath(String filename) {
        return "localImport/" + UUID.fastUUID().toString(true) + "/" + filename;
    }

    @Override
    public String getOnlineAiCrownPath(String orderId, String filename) {
        // The result has the form DentalStation/serverId/orderId/uuid/filename.
        return "DentalStation/%s/%s/%s/%s".formatted(serverDynamicConfigService.getServerId(), orderId, UUID.fastUUID().toString(true), filename);
    }

    @Override
    public String getDentureCadPath(String orderId, Integer id) {
        // Both overloads place the file under the denture CAD upload task type. The Integer form
        // names the file "<id>.zip", for example 7 gives "7.zip".
        return getCloudPath(orderId, TaskTypeEnum.DENTURE_CAD_UPLOAD.getCode(), id + ".zip");
    }

    @Override
    public String getDentureCadPath(String orderId, String filename) {
        return getCloudPath(orderId, TaskTypeEnum.DENTURE_CAD_UPLOAD.getCode(), filename);
    }

    @Override
    public String getWavySheetPath(String userMaterialId, String filename) {
        return "wavySheet/" + userMaterialId + "/" + UUID.fastUUID().toString(true) + "/" + filename;
    }
}
