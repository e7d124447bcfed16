/*
 * Builds LocalFileDto transfer descriptors that tell a file-transfer worker what to move between
 * the local workstation and the bucket named by MinioConfig, and whether to zip, unzip or send
 * as-is. Upload builders copy order ids, cloud and local paths and callback data. Model download
 * builders start from baseDownloadFile, which copies the model's object path, cache data and
 * encryption settings. They then pick local paths in one of two ways: a PathCustomizeUtil layout
 * when FieldSelectorUtils finds an order folder path in the storage-path config list, or a
 * PathUtil layout under the workspace. The class also formats and parses CAD filenames and builds
 * direct download URLs; its only shared state is the two injected beans.
 */
package com.prinono.dentalstation.service.impl;

import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamPrintFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.OrderStoragePathConfig;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.frame.config.MinioConfig;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.service.LocalFileService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.FieldSelectorUtils;
import com.prinono.dentalstation.util.LocalFileUtil;
import com.prinono.dentalstation.util.PathCustomizeUtil;
import com.prinono.dentalstation.util.PathUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class LocalFileServiceImpl implements LocalFileService {

    /**
     * Supplies the bucket name stamped on most descriptors and the port used by getDirectUrl.
     */
    @Autowired
    private MinioConfig minioConfig;

    /**
     * Loads the Order behind a model so its lab order number and storage-path settings can shape
     * local paths.
     */
    @Autowired
    private OrderService orderService;


    /**
     * Builds an upload descriptor that asks for zipping (NEED_ZIP) and carries the callback URL
     * and callbackId, so the finished transfer can be tied back to its task; taskType must be
     * non-null because getType is called on it.
     */
    @Override
    public LocalFileDto generateUploadFileZip(String orderId, String orderNum, String ossPath, String localPath, String zipTarget, String callbackId, TaskTypeEnum taskType) {
        LocalFileDto localFile = new LocalFileDto();

        localFile.setOrderId(orderId);
        localFile.setOrderNum(orderNum);
        localFile.setOssPath(ossPath);
        localFile.setLocalPath(localPath);
        localFile.setZipTarget(zipTarget);
        localFile.setMaxTry(LocalFileUtil.MAX_TRY);
        localFile.setDisplay(LocalFileUtil.DISPLAY_YES);
        localFile.setNeedZip(LocalFileUtil.NEED_ZIP);
        localFile.setCallbackData(callbackId);
        localFile.setCallBackUrl(LocalFileUtil.CALLBACK_URL);
        localFile.setTransType("upload");
        localFile.setTaskType(taskType.getType());
        localFile.setBucket(minioConfig.getBucket());

        return localFile;
    }

    /**
     * 生成无需压缩的待上传文件
     * @param orderId 订单Id
     * @param orderNum 订单标识
     * @param ossPath 上传路径
     * @param localPath 本地路径
     * @param zipTarget 压缩根目录
     * @param callbackId 回调id
     */
    @Override
    public LocalFileDto generateUploadFileNoZip(String orderId, String orderNum, String ossPath, String localPath, String zipTarget, String callbackId, TaskTypeEnum taskType) {
        // Same fields as generateUploadFileZip except the zip flag, so the local path is uploaded
        // without packing while zipTarget is still recorded.
        LocalFileDto localFile = new LocalFileDto();

        localFile.setOrderId(orderId);
        localFile.setOrderNum(orderNum);
        localFile.setOssPath(ossPath);
        localFile.setLocalPath(localPath);
        localFile.setZipTarget(zipTarget);
        localFile.setMaxTry(LocalFileUtil.MAX_TRY);
        localFile.setDisplay(LocalFileUtil.DISPLAY_YES);
        localFile.setNeedZip(LocalFileUtil.NEED_ZIP_NO);
        localFile.setCallbackData(callbackId);
        localFile.setCallBackUrl(LocalFileUtil.CALLBACK_URL);
        localFile.setTransType("upload");

        localFile.setTaskType(taskType.getType());
        localFile.setBucket(minioConfig.getBucket());

        return localFile;
    }

    /**
     * Carries no order id, order number, callback data or callback URL. zipTarget equals
     * localPath, and the task type is fixed to LOCAL_ORDER_IMPORT_FILE.
     */
    @Override
    public LocalFileDto commonFileUpload(String localPath, String cloudPath) {
        LocalFileDto localFile = new LocalFileDto();
        localFile.setOssPath(cloudPath);
        localFile.setLocalPath(localPath);
        localFile.setZipTarget(localPath);
        localFile.setMaxTry(LocalFileUtil.MAX_TRY);
        localFile.setDisplay(LocalFileUtil.DISPLAY_YES);
        localFile.setNeedZip(LocalFileUtil.NEED_ZIP_NO);

        localFile.setTransType("upload");
        localFile.setTaskType(TaskTypeEnum.LOCAL_ORDER_IMPORT_FILE.getType());
        localFile.setBucket(minioConfig.getBucket());

        return localFile;
    }

    /**
     *
     * @param order 订单
     * @param ossPath 上传路径
     * @param localPath 本地路径
     * @param callbackId 回调数据
     */
    @Override
    public LocalFileDto scanUploadFile(Order order, String ossPath, String localPath, String zipTarget, String callbackId, TaskTypeEnum taskType) {
        // Same settings as generateUploadFileZip, but the order id and order number come from the
        // Order, so order must be non-null.
        LocalFileDto localFile = new LocalFileDto();

        localFile.setOrderId(order.getId());
        localFile.setOrderNum(order.getOrderNum());
        localFile.setOssPath(ossPath);
        localFile.setLocalPath(localPath);
        localFile.setZipTarget(zipTarget);
        localFile.setDisplay(LocalFileUtil.DISPLAY_YES);
        localFile.setNeedZip(LocalFileUtil.NEED_ZIP);
        localFile.setCallbackData(callbackId);
        localFile.setCallBackUrl(LocalFileUtil.CALLBACK_URL);
        localFile.setTransType("upload");
        localFile.setMaxTry(LocalFileUtil.MAX_TRY);

        localFile.setTaskType(taskType.getType());
        localFile.setBucket(minioConfig.getBucket());

        return localFile;
    }

    /**
     * Starts from baseUploadFile, which leaves zipTarget unset, then points zipTarget at the same
     * local path; the task type is passed through as a raw Integer.
     */
    @Override
    public LocalFileDto meUploadFile(Order order, String ossPath, String localPath, String callbackId, Integer taskType) {
        LocalFileDto localFile = baseUploadFile(order.getId(), ossPath, localPath, callbackId, taskType);
        localFile.setZipTarget(localPath);

        return localFile;
    }

    /**
     * Like meUploadFile, but with the task type fixed to MARGIN_LINE_JSON_UPLOAD.
     */
    @Override
    public LocalFileDto marginLineUploadFile(Order order, String cloudPath, String localPath, String callbackId) {
        LocalFileDto localFile = baseUploadFile(order.getId(), cloudPath, localPath, callbackId, TaskTypeEnum.MARGIN_LINE_JSON_UPLOAD.getType());
        localFile.setZipTarget(localPath);

        return localFile;
    }

    /**
     * A hidden (DISPLAY_NO) download to be unzipped from localPath into zipTarget; no order, task
     * type or callback is attached.
     */
    @Override
    public LocalFileDto wavySheetDownloadFile(String ossPath, String localPath, String zipTarget) {
        LocalFileDto localFile = new LocalFileDto();
        localFile.setOssPath(ossPath);
        localFile.setDisplay(LocalFileUtil.DISPLAY_NO);
        localFile.setNeedZip(LocalFileUtil.NEED_UNZIP);
        localFile.setMaxTry(LocalFileUtil.MAX_TRY);
        localFile.setTransType("download");
        localFile.setBucket(minioConfig.getBucket());
        localFile.setLocalPath(localPath);
        localFile.setZipTarget(zipTarget);

        return localFile;
    }


    /**
     * Resolves where a model's zip lands and where it is unpacked. The custom order folder takes
     * priority; otherwise a path relative to the model's cache path is used, and a new timestamped
     * folder is made only when none can be derived.
     */
    @Override
    public LocalFileDto scanDownloadFile(OrderModel orderModel, String workspace, List<OrderStoragePathConfig> configList){
        // The Order is needed for its lab order number; a missing order would fail at the first
        // getLabOrderNum call below.
        Order order = orderService.getOrderById(orderModel.getOrderId());

        LocalFileDto localFile = this.baseDownloadFile(orderModel);

        //获取文件存储路径属性设置
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(configList, order);

        // A non-null folder path means the storage-path config applies, so the customized layout
        // decides both paths and this method returns early.
        if (orderFolderPath != null) {
            //customize path
            return getLocalFileDtoForOrderFolderPath(orderModel, configList, order, localFile, orderFolderPath);
        } else {
            //不使用自定义
            String relativeCachePath = PathUtil.getRelativePath(orderModel.getOrderId(), order.getLabOrderNum(), orderModel.getCachePath());
            // Trailing slashes are stripped so ".zip" attaches to the folder name. For example,
            // "o1_L9/scan/" becomes "o1_L9/scan", giving localPath workspace + "o1_L9/scan.zip"
            // and zipTarget workspace + "o1_L9/scan". The "/+$" pattern removes any run of
            // trailing slashes.
            if (relativeCachePath != null && relativeCachePath.endsWith("/")) {
                /**
                 * 移除末尾的斜杠
                 */
                relativeCachePath = relativeCachePath.replaceAll("/+$", "");
            }
            // The zip file is placed beside the folder it is unpacked into, with the same base
            // name.
            localFile.setLocalPath(workspace + relativeCachePath + ".zip");
            localFile.setZipTarget(workspace + relativeCachePath);

            // With no relative path, only scan model, oral scan and CAD model types are given
            // fresh paths under a folder named by the current timestamp; other types keep the
            // values set just above.
            if (relativeCachePath == null) {
                if (orderModel.getType() == ModelTypeEnum.SCAN_MODEL.code) {
                    //扫描模型
                    String scanOutputPath = PathUtil.scanOutputPath(workspace, order.getId(), order.getLabOrderNum(), String.valueOf(DateUtil.nowByStamp()));
                    // The last character of the returned path is dropped before use, so a returned
                    // ".../T/" yields ".../T.zip" as the archive and ".../T" as the unpack folder.
                    localFile.setLocalPath(scanOutputPath.substring(0, scanOutputPath.length() - 1) + ".zip");
                    localFile.setZipTarget(scanOutputPath.substring(0, scanOutputPath.length() - 1));
                } else if (orderModel.getType() == ModelTypeEnum.SCAN_ORAL.code) {
                    //口扫
                    String scanOutputPath = PathUtil.intraoralOutputPath(workspace, order.getId(), order.getLabOrderNum(), String.valueOf(DateUtil.nowByStamp()));
                    localFile.setLocalPath(scanOutputPath.substring(0, scanOutputPath.length() - 1) + ".zip");
                    localFile.setZipTarget(scanOutputPath.substring(0, scanOutputPath.length() - 1));
                } else if (orderModel.getType() == ModelTypeEnum.CAD_MODEL.code) {
                    //CAD模型
                    String cadOutputPath = PathUtil.cadOutputPath(workspace, order.getId(), order.getLabOrderNum(), String.valueOf(DateUtil.nowByStamp()));
                    // The CAD path is used whole with the model id appended, so each CAD model
                    // gets its own zip and subfolder inside the timestamped folder.
                    localFile.setLocalPath(cadOutputPath + orderModel.getId() + ".zip");
                    localFile.setZipTarget(cadOutputPath + orderModel.getId());
                }
            }

            return localFile;
        }

    }

    /**
     * 获取自定义路径下的映射文件
     */
    @NotNull
    private static LocalFileDto getLocalFileDtoForOrderFolderPath(OrderModel orderModel, List<OrderStoragePathConfig> configList, Order order, LocalFileDto localFile, String orderFolderPath) {
        // The folder name from the config is used to express the model's cache path relative to
        // the configured order workspace.
        String folderName = FieldSelectorUtils.getFolderName(configList, order);
        String relativeCachePath = PathCustomizeUtil.getRelativePath(folderName, orderModel.getCachePath());

        // Same trailing-slash stripping as in scanDownloadFile, so "x/" gives "x.zip" and "x".
        if (relativeCachePath != null && relativeCachePath.endsWith("/")) {
            /**
             * 移除末尾的斜杠
             */
            relativeCachePath = relativeCachePath.replaceAll("/+$", "");
        }
        // Oral scans never reuse the cache path here; even when a relative path exists they fall
        // through to a fresh timestamped folder.
        if (relativeCachePath != null && orderModel.getType() != ModelTypeEnum.SCAN_ORAL.code) {
            // The relative path is joined to the configured order workspace, not to
            // orderFolderPath.
            String orderWorkspace = FieldSelectorUtils.getOrderWorkspace(configList);
            localFile.setLocalPath(orderWorkspace + relativeCachePath + ".zip");
            localFile.setZipTarget(orderWorkspace + relativeCachePath);
            return localFile;
        } else {
            // Three independent checks on the type; any other type returns with localPath and
            // zipTarget as they were handed in.
            if (orderModel.getType() == ModelTypeEnum.SCAN_MODEL.code) {
                //扫描模型
                String scanOutputPath = PathCustomizeUtil.scanOutputPath(orderFolderPath, String.valueOf(DateUtil.nowByStamp()));
                localFile.setLocalPath(scanOutputPath.substring(0, scanOutputPath.length() - 1) + ".zip");
                // The archive name drops the last character of the returned path, but zipTarget
                // keeps the path unchanged, so the two differ by that final character.
                localFile.setZipTarget(scanOutputPath);
            }
            if (orderModel.getType() == ModelTypeEnum.SCAN_ORAL.code) {
                //口扫
                String scanOutputPath = PathCustomizeUtil.intraoralOutputPath(orderFolderPath, orderModel.getLabOrderNum(), String.valueOf(DateUtil.nowByStamp()));
                localFile.setLocalPath(scanOutputPath.substring(0, scanOutputPath.length() - 1) + ".zip");
                localFile.setZipTarget(scanOutputPath);
            }
            if (orderModel.getType() == ModelTypeEnum.CAD_MODEL.code) {
                //CAD模型
                String cadOutputPath = PathCustomizeUtil.cadOutputPath(orderFolderPath, String.valueOf(DateUtil.nowByStamp()));
                localFile.setLocalPath(cadOutputPath + orderModel.getId() + ".zip");
                localFile.setZipTarget(cadOutputPath + orderModel.getId());
            }

            return localFile;
        }
    }

    /**
     * CAD临时文件下载
     */
    @Override
    public LocalFileDto cadTempDownload(OrderModel orderModel, String workspace, String orderFolderPath) {
        // Workspace paths are computed first and then replaced when a custom folder is given.
        LocalFileDto localFile = this.baseDownloadFile(orderModel);

        // CAD_TEMP maps to 1, EXO_CAD_TEMP to 2, and any other type to 0; the number is passed to
        // both path utilities to select the temp zip and folder.
        int cadType = 0;
        if(ModelTypeEnum.CAD_TEMP.code == orderModel.getType()){
            cadType = 1;
        }else if(ModelTypeEnum.EXO_CAD_TEMP.code == orderModel.getType()){
            cadType = 2;
        }

        localFile.setLocalPath(PathUtil.cadTempZip(workspace, orderModel.getOrderId(), orderModel.getLabOrderNum(), cadType));
        localFile.setZipTarget(PathUtil.cadTempPath(workspace, orderModel.getOrderId(), orderModel.getLabOrderNum(), cadType));

        // A non-null custom folder overrides both workspace paths set just above.
        if(orderFolderPath != null){
            localFile.setLocalPath(PathCustomizeUtil.cadTempZip(orderFolderPath, cadType));
            localFile.setZipTarget(PathCustomizeUtil.cadTempPath(orderFolderPath, cadType));
        }

        return localFile;
    }

    /**
     * 假牙CAD模型临时下载
     */
    @Override
    public LocalFileDto dentureCadTempDownload(String orderId, String workspace, List<OrderStoragePathConfig> list) {
        // Only the task type and zipTarget are filled in. The cast assumes getById yields an
        // Order, and the order is needed for its lab order number.
        Order order = (Order)this.orderService.getById(orderId);

        LocalFileDto localFile = new LocalFileDto();
        localFile.setTaskType(TaskTypeEnum.DENTURE_CAD_TEMP_DOWNLOAD.getType());
        localFile.setZipTarget(PathUtil.dentureTempPath(workspace, orderId, order.getLabOrderNum()));

        // The config-driven folder, when present, replaces the workspace-based temp path.
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(list, order);
        if (orderFolderPath != null) {
            localFile.setZipTarget(PathCustomizeUtil.dentureTempPath(orderFolderPath));
        }

        return localFile;
    }


    @Override
    public LocalFileDto meTempDownload(OrderModel orderModel, String workspace, int meType, String orderFolderPath) {
        // meType is passed to both path utilities, which choose the model-edit temp zip and folder
        // from it.
        LocalFileDto localFile = this.baseDownloadFile(orderModel);

        localFile.setLocalPath(PathUtil.modelEditTempZip(meType, workspace, orderModel.getOrderId(), orderModel.getLabOrderNum()));
        localFile.setZipTarget(PathUtil.modelEditTempPath(meType, workspace, orderModel.getOrderId(), orderModel.getLabOrderNum()));

        //customize path
        if (orderFolderPath != null) {
            localFile.setLocalPath(PathCustomizeUtil.modelEditTempZip(meType, orderFolderPath));
            localFile.setZipTarget(PathCustomizeUtil.modelEditTempPath(meType, orderFolderPath));
        }
        return localFile;
    }


    @Override
    public String generateCadFilename(String orderNum, String toothNum, String styleType, String material) {
        // Joins the four parts with underscores after turning commas in the tooth list into
        // hyphens. For example, ("A1", "11,12", "S", "M") gives "A1_11-12_S_M", the shape
        // parseCadFilenameForMaterial expects.
        String template = "%s_%s_%s_%s";
        String convertedToothNum = toothNum.replace(",", "-");
        return String.format(template, orderNum, convertedToothNum, styleType, material);
    }

    @Override
    public String parseCadFilenameForMaterial(String filename) {
        // The name must split into exactly four underscore-separated parts, otherwise null is
        // returned. The material is the last part up to its first dot, so "A1_11-12_S_M.stl" gives
        // "M". Any part that itself holds an underscore changes the count and yields null.
        String[] split = filename.split("_");
        if (split.length != 4) {
            return null;
        }
        return split[split.length - 1].split("\\.")[0];
    }


    /**
     * cad模型文件上传
     * @param orderId 订单id
     * @param ossPath oss路径
     * @param localPath 缓存分片上传临时文件夹
     * @param zipTarget 压缩源文件
     * @param taskId 任务id
     * @param taskType 任务类型
     */
    @Override
    public LocalFileDto cadModelFileUpload(String orderId,String ossPath, String localPath, String zipTarget,  String taskId, Integer taskType) {
        // A hidden (DISPLAY_NO) upload that zips zipTarget using localPath as the working
        // location; taskId becomes the callback data, and the task type is passed through as
        // given.
        LocalFileDto localFile = new LocalFileDto();
        localFile.setOrderId(orderId);
        localFile.setOssPath(ossPath);
        localFile.setLocalPath(localPath);
        localFile.setZipTarget(zipTarget);
        localFile.setCallbackData(taskId);
        localFile.setTaskType(taskType);
        localFile.setTransType("upload");
        localFile.setCallBackUrl(LocalFileUtil.CALLBACK_URL);
        localFile.setMaxTry(LocalFileUtil.MAX_TRY);
        localFile.setDisplay(LocalFileUtil.DISPLAY_NO);
        localFile.setNeedZip(LocalFileUtil.NEED_ZIP);
        localFile.setBucket(minioConfig.getBucket());

        return localFile;
    }

    @Override
    public LocalFileDto cadSimpleFileUpload(String orderId, String ossPath, String localPath, String taskId) {
        // Uploads a single file without zipping, so zipTarget is the file itself. The task type is
        // fixed to CAD_UPLOAD and the display flag is DISPLAY_NO.
        LocalFileDto localFile = new LocalFileDto();
        localFile.setOrderId(orderId);
        localFile.setOssPath(ossPath);
        localFile.setLocalPath(localPath);
        localFile.setZipTarget(localPath);
        localFile.setCallbackData(taskId);
        localFile.setTransType("upload");
        localFile.setCallBackUrl(LocalFileUtil.CALLBACK_URL);
        localFile.setMaxTry(LocalFileUtil.MAX_TRY);
        localFile.setDisplay(LocalFileUtil.DISPLAY_NO);
        localFile.setNeedZip(LocalFileUtil.NEED_ZIP_NO);
        localFile.setTaskType(TaskTypeEnum.CAD_UPLOAD.getType());
        localFile.setBucket(minioConfig.getBucket());

        return localFile;
    }

    /**
     * cam模型下载
     */
    @Override
    public List<LocalFileDto> camModelDownloadFiles(List<OrderModel> orderModels, String workSpace) {
        // One descriptor per model, in input order; an empty list gives an empty result.
        List<LocalFileDto> localFileDtos = new ArrayList<>();
        for(OrderModel orderModel : orderModels){
            localFileDtos.add(camModelDownloadFile(workSpace,orderModel));
        }

        return localFileDtos;
    }

    @Override
    public LocalFileDto camModelDownloadFile(String workSpace, OrderModel orderModel) {
        // Built directly rather than through baseDownloadFile, so no transfer type, cache data or
        // encryption settings are set. The local paths depend only on the workspace and model id.
        LocalFileDto localFile = new LocalFileDto();
        localFile.setModelId(orderModel.getId());
        localFile.setOrderId(orderModel.getOrderId());
        localFile.setOrderNum(orderModel.getOrderNum());
        localFile.setOssPath(orderModel.getPath());
        localFile.setDisplay(LocalFileUtil.DISPLAY_YES);
        localFile.setNeedZip(LocalFileUtil.NEED_UNZIP);
        localFile.setMaxTry(LocalFileUtil.MAX_TRY);
        // The model type must map to a download task type, since getType is called on the lookup
        // result.
        localFile.setTaskType(TaskTypeEnum.getDownloadTypeByModelType(orderModel.getType()).getType());
        localFile.setBucket(minioConfig.getBucket());
        localFile.setLocalPath(PathUtil.camModelZip(workSpace, orderModel.getId()));
        localFile.setZipTarget(PathUtil.camModel(workSpace, orderModel.getId()));
        return localFile;
    }

    /**
     * CAM临时文件下载
     */
    @Override
    public LocalFileDto camTempDownloadFile(OrderCam orderCam, String workSpace) {
        // The orderId field holds the CAM record's id, and the object path is its CAM order file;
        // both local paths are keyed by that id.
        LocalFileDto localFile = new LocalFileDto();
        localFile.setOrderId(orderCam.getId());
        localFile.setOssPath(orderCam.getCamOrderFile());
        localFile.setCacheUploadPath(orderCam.getLocalPath());
        localFile.setCacheUuid(orderCam.getCacheUuid());
        localFile.setDisplay(LocalFileUtil.DISPLAY_YES);
        localFile.setNeedZip(LocalFileUtil.NEED_UNZIP);
        localFile.setMaxTry(LocalFileUtil.MAX_TRY);
        localFile.setTaskType(TaskTypeEnum.CAM_TEMP_DOWNLOAD.getType());
        localFile.setBucket(minioConfig.getBucket());
        localFile.setLocalPath(PathUtil.camTempZip(workSpace,orderCam.getId()));
        localFile.setZipTarget(PathUtil.camTemp(workSpace,orderCam.getId()));
        return localFile;
    }

    @Override
    public List<LocalFileDto> ncDownloadFile(List<OrderCamNcFile> orderCamNcFiles, String workSpace, String path) {
        List<LocalFileDto> localFileDtos = new ArrayList<>();
        // Each NC file becomes a plain, not unzipped, download whose orderId field holds the CAM
        // id.
        for (OrderCamNcFile orderCamNcFile : orderCamNcFiles) {
            LocalFileDto localFile = new LocalFileDto();
            localFile.setOrderId(orderCamNcFile.getCamId());
            localFile.setOssPath(orderCamNcFile.getUrl());
            localFile.setCacheUploadPath(orderCamNcFile.getLocalPath());
            localFile.setDisplay(LocalFileUtil.DISPLAY_YES);
            localFile.setNeedZip(LocalFileUtil.NEED_ZIP_NO);
            localFile.setMaxTry(LocalFileUtil.MAX_TRY);
            localFile.setTaskType(TaskTypeEnum.NC_DOWNLOAD.getType());
            localFile.setBucket(minioConfig.getBucket());
            localFile.setLocalPath(PathUtil.ncFile(workSpace, orderCamNcFile.getName()));
            // A null or empty path keeps the PathUtil default. Otherwise the file name is appended
            // directly to path, so path must end with a separator: "/out/" + "a.nc" gives
            // "/out/a.nc".
            if (!ObjectUtils.isEmpty(path)) {
                localFile.setLocalPath(path + orderCamNcFile.getName());
            }
            localFileDtos.add(localFile);
        }
        return localFileDtos;
    }

    @Override
    public List<LocalFileDto> camPrintDownloadFile(List<OrderCamPrintFile> orderCamPrintFiles, String workSpace, String path) {
        List<LocalFileDto> localFileDtos = new ArrayList<>();
        // Mirrors ncDownloadFile for print files, reusing the NC_DOWNLOAD task type and
        // PathUtil.ncFile for the default location.
        for(OrderCamPrintFile orderCamPrintFile : orderCamPrintFiles){
            LocalFileDto localFile = new LocalFileDto();
            localFile.setOrderId(orderCamPrintFile.getCamId());
            localFile.setOssPath(orderCamPrintFile.getUrl());
            localFile.setCacheUploadPath(orderCamPrintFile.getLocalPath());
            localFile.setDisplay(LocalFileUtil.DISPLAY_YES);
            localFile.setNeedZip(LocalFileUtil.NEED_ZIP_NO);
            localFile.setMaxTry(LocalFileUtil.MAX_TRY);
            localFile.setTaskType(TaskTypeEnum.NC_DOWNLOAD.getType());
            localFile.setBucket(minioConfig.getBucket());
            localFile.setLocalPath(PathUtil.ncFile(workSpace,orderCamPrintFile.getName()));
            // A non-empty path overrides the default by plain concatenation with the file name.
            if (!ObjectUtils.isEmpty(path)) {
                localFile.setLocalPath(path + orderCamPrintFile.getName());
            }
            localFileDtos.add(localFile);
        }
        return localFileDtos;
    }


    /**
     * Shared start for meUploadFile and marginLineUploadFile: a no-zip upload with the callback
     * URL set. zipTarget and orderNum are left for callers.
     */
    private LocalFileDto baseUploadFile(String orderId, String ossPath, String localPath, String callbackId, Integer taskType) {
        LocalFileDto localFile = new LocalFileDto();
        localFile.setOrderId(orderId);
        localFile.setOssPath(ossPath);
        localFile.setLocalPath(localPath);
        localFile.setDisplay(LocalFileUtil.DISPLAY_YES);
        localFile.setNeedZip(LocalFileUtil.NEED_ZIP_NO);
        localFile.setCallbackData(callbackId);
        localFile.setCallBackUrl(LocalFileUtil.CALLBACK_URL);
        localFile.setTransType("upload");
        localFile.setMaxTry(LocalFileUtil.MAX_TRY);
        localFile.setTaskType(taskType);
        localFile.setBucket(minioConfig.getBucket());

        return localFile;
    }


    /**
     * Shared start for model downloads. It copies the object path, cache path and cache uuid and
     * defaults to NEED_UNZIP, which several callers then switch to NEED_ZIP_NO. localPath and
     * zipTarget are left for callers to set.
     */
    private LocalFileDto baseDownloadFile(OrderModel orderModel) {
        LocalFileDto localFile = new LocalFileDto();
        localFile.setOrderId(orderModel.getOrderId());
        localFile.setOrderNum(orderModel.getOrderNum());
        localFile.setOssPath(orderModel.getPath());
        localFile.setCacheUploadPath(orderModel.getCachePath());
        localFile.setCacheUuid(orderModel.getCacheUuid());
        localFile.setDisplay(LocalFileUtil.DISPLAY_YES);
        localFile.setNeedZip(LocalFileUtil.NEED_UNZIP);
        localFile.setMaxTry(LocalFileUtil.MAX_TRY);
        localFile.setTransType("download");
        localFile.setTaskType(TaskTypeEnum.getDownloadTypeByModelType(orderModel.getType()).getType());
        localFile.setBucket(minioConfig.getBucket());

        // A null isEncrypt flag is stored as false, so consumers get a definite value; the
        // encryption key is copied as-is.
        localFile.setIsEncrypt(orderModel.getIsEncrypt() == null ? false : orderModel.getIsEncrypt());
        localFile.setEncryptionKey(orderModel.getEncryptionKey());
        return localFile;
    }


    /**
     * 普通模型下载
     */
    @Override
    public LocalFileDto commonModelDownload(String workspace, OrderModel orderModel, List<OrderStoragePathConfig> configList) {
        // These five types are fetched as single files and kept as-is; every other type goes
        // through the unzip path.
        if (orderModel.getType() == ModelTypeEnum.ME_REPAIR_DESIGN.code
                || orderModel.getType() == ModelTypeEnum.ME_REPAIR_NO_DESIGN.code
                || orderModel.getType() == ModelTypeEnum.ME_DIE_SPLIT.code
                || orderModel.getType() == ModelTypeEnum.SCAN_RESULT.code
                || orderModel.getType() == ModelTypeEnum.MARGIN_LINE_JSON.code
        ) {
            //不用解压缩
            return noUnzipModelDownload(workspace, orderModel, configList);
        }
        return needUnzipModelDownload(workspace, orderModel,configList);
    }

    @Override
    public LocalFileDto customizePathModelDownload(String path, OrderModel orderModel, Order order) {
        // The destination is built under the caller's path rather than the workspace; the
        // descriptor still carries the base download settings.
        LocalFileDto localFileDto = baseDownloadFile(orderModel);

        // For order id "o1" and lab number "L9" this gives "/o1_L9/". It is appended straight to
        // path, so a path ending in "/" would produce a double slash.
        String folder = "/" + order.getId() + "_" + order.getLabOrderNum() + "/";

        // These seven types are saved as named files in the order folder; all others arrive as a
        // zip named by model id.
        if (orderModel.getType() == ModelTypeEnum.ME_REPAIR_DESIGN.code
                || orderModel.getType() == ModelTypeEnum.ME_REPAIR_NO_DESIGN.code
                || orderModel.getType() == ModelTypeEnum.ME_DIE_SPLIT.code
                || orderModel.getType() == ModelTypeEnum.MARGIN_LINE_JSON.code
                || orderModel.getType() == ModelTypeEnum.FINISHED_TEETH.code
                || orderModel.getType() == ModelTypeEnum.OTHER_DENTURE_CAD_TEETH.code
                || orderModel.getType() == ModelTypeEnum.GEN_BASE.code
        ) {
            localFileDto.setNeedZip(LocalFileUtil.NEED_ZIP_NO);

            String fileName = orderModel.getName();

            if (orderModel.getType() == ModelTypeEnum.MARGIN_LINE_JSON.code) {
                // Margin line data is always stored as "MarginLine.json", whatever the model's
                // name.
                fileName = "MarginLine.json";
            }

            if (fileName == null) {
                // Without a name, the last segment of the object path is used: "a/b/c.stl" gives
                // "c.stl", and a path with no "/" is used whole.
                fileName = orderModel.getPath().substring(orderModel.getPath().lastIndexOf("/") + 1);
            }

            //基托需要解压
            if (orderModel.getType() == ModelTypeEnum.GEN_BASE.code) {
                // GEN_BASE takes its file name like the types above but is still unzipped into the
                // order folder.
                localFileDto.setNeedZip(LocalFileUtil.NEED_UNZIP);
            }

            localFileDto.setLocalPath(path + folder + fileName);
            localFileDto.setZipTarget(path + folder);
        } else {
            // The zip is named by model id and unpacked straight into the order folder.
            localFileDto.setLocalPath(path + folder + orderModel.getId() + ".zip");
            localFileDto.setZipTarget(path + folder);
        }
        return localFileDto;
    }

    /**
     * 需要解压文件下载
     */
    private LocalFileDto needUnzipModelDownload(String workspace, OrderModel orderModel, List<OrderStoragePathConfig> configList) {
        // The same two-way path choice as scanDownloadFile, but trailing slashes on the relative
        // path are not stripped, and die-split temp files get their own fallback.
        Order order = orderService.getOrderById(orderModel.getOrderId());

        LocalFileDto localFile = this.baseDownloadFile(orderModel);

        localFile.setNeedZip(LocalFileUtil.NEED_UNZIP);

        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(configList, order);

        if (orderFolderPath != null) {
            //customize path
            return getLocalFileDtoForOrderFolderPath(orderModel, configList, order, localFile, orderFolderPath);
        } else {
            //不使用自定义
            String relativeCachePath = PathUtil.getRelativePath(orderModel.getOrderId(), order.getLabOrderNum(), orderModel.getCachePath());
            localFile.setLocalPath(workspace + relativeCachePath + ".zip");
            localFile.setZipTarget(workspace + relativeCachePath);

            if (relativeCachePath == null) {
                // One timestamp is taken and shared, so any fallback folder below uses the same
                // value.
                long nowByStamp = DateUtil.nowByStamp();
                if (orderModel.getType() == ModelTypeEnum.SCAN_MODEL.code) {
                    //扫描模型
                    String scanOutputPath = PathUtil.scanOutputPath(workspace, order.getId(), order.getLabOrderNum(), String.valueOf(nowByStamp));
                    // As in scanDownloadFile, the last character of the returned path is dropped
                    // to form the archive name and unpack folder.
                    localFile.setLocalPath(scanOutputPath.substring(0, scanOutputPath.length() - 1) + ".zip");
                    localFile.setZipTarget(scanOutputPath.substring(0, scanOutputPath.length() - 1));
                }
                if (orderModel.getType() == ModelTypeEnum.SCAN_ORAL.code) {
                    //口扫
                    String scanOutputPath = PathUtil.intraoralOutputPath(workspace, order.getId(), order.getLabOrderNum(), String.valueOf(nowByStamp));
                    localFile.setLocalPath(scanOutputPath.substring(0, scanOutputPath.length() - 1) + ".zip");
                    localFile.setZipTarget(scanOutputPath.substring(0, scanOutputPath.length() - 1));
                }
                if (orderModel.getType() == ModelTypeEnum.CAD_MODEL.code) {
                    //CAD模型
                    String cadOutputPath = PathUtil.cadOutputPath(workspace, order.getId(), order.getLabOrderNum(), String.valueOf(nowByStamp));
                    localFile.setLocalPath(cadOutputPath + orderModel.getId() + ".zip");
                    localFile.setZipTarget(cadOutputPath + orderModel.getId());
                }
                // Die-split temp data uses model-edit type 0 and a fixed "temp.zip" inside the
                // temp folder it unpacks into.
                if (orderModel.getType() == ModelTypeEnum.ME_DIE_SPLIT_TEMP.code) {
                    //分模临时文件下载
                    String tempPath = PathUtil.modelEditTempPath(0, workspace, order.getId(), order.getLabOrderNum());
                    localFile.setLocalPath(tempPath + "temp.zip");
                    localFile.setZipTarget(tempPath);
                }
            }

            return localFile;
        }
    }

    /**
     * For files saved without unpacking, only localPath is set: a folder plus the file name taken
     * from the object path. zipTarget is not filled in.
     */
    private LocalFileDto noUnzipModelDownload(String workspace, OrderModel orderModel, List<OrderStoragePathConfig> configList) {
        Order order = orderService.getOrderById(orderModel.getOrderId());

        LocalFileDto localFile = this.baseDownloadFile(orderModel);

        localFile.setNeedZip(LocalFileUtil.NEED_ZIP_NO);

        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(configList, order);

        if (orderFolderPath != null) {
            //customize path
            return getLocalFileDtoForOrderFolderPathNoZip(orderModel, configList, order, localFile, orderFolderPath);
        } else {
            String relativeCachePath = PathUtil.getRelativePath(orderModel.getOrderId(), order.getLabOrderNum(), orderModel.getCachePath());
            String filename = PathUtil.getFilename(orderModel.getPath());
            // The file name comes from the object path and is appended to the cache-relative
            // folder.
            localFile.setLocalPath(workspace + relativeCachePath + filename);
            if (relativeCachePath == null) {
                // With no relative path, a timestamped output folder is chosen by type: model-edit
                // type -1 for both repair types, 0 for die split, and the scan, margin-line and
                // gum layouts for their types. Other types keep the value set above.
                if (orderModel.getType() == ModelTypeEnum.ME_REPAIR_DESIGN.code || orderModel.getType() == ModelTypeEnum.ME_REPAIR_NO_DESIGN.code) {
                    String meOutputPath = PathUtil.modelEditOutputPath(-1, workspace, order.getId(), order.getLabOrderNum(), String.valueOf(DateUtil.nowByStamp()));
                    localFile.setLocalPath(meOutputPath + filename);
                }
                if (orderModel.getType() == ModelTypeEnum.ME_DIE_SPLIT.code) {
                    String meOutputPath = PathUtil.modelEditOutputPath(0, workspace, order.getId(), order.getLabOrderNum(), String.valueOf(DateUtil.nowByStamp()));
                    localFile.setLocalPath(meOutputPath + filename);
                }
                if (orderModel.getType() == ModelTypeEnum.SCAN_RESULT.code) {
                    String scanOutputPath = PathUtil.scanOutputPath(workspace, order.getId(), order.getLabOrderNum(), String.valueOf(DateUtil.nowByStamp()));
                    localFile.setLocalPath(scanOutputPath + filename);
                }
                if (orderModel.getType() == ModelTypeEnum.MARGIN_LINE_JSON.code) {
                    String marginLineOutputPath = PathUtil.marginLineOutputPath(workspace, order.getId(), order.getLabOrderNum(), String.valueOf(DateUtil.nowByStamp()));
                    localFile.setLocalPath(marginLineOutputPath + filename);
                }
                if (orderModel.getType() == ModelTypeEnum.GUM_MODEL.code) {
                    String gumOutputPath = PathUtil.getGumOutputPath(workspace, order.getId(), order.getLabOrderNum(), String.valueOf(DateUtil.nowByStamp()));
                    localFile.setLocalPath(gumOutputPath + filename);
                }
            }
            return localFile;
        }
    }

    @NotNull
    private static LocalFileDto getLocalFileDtoForOrderFolderPathNoZip(OrderModel orderModel, List<OrderStoragePathConfig> configList, Order order, LocalFileDto localFile, String orderFolderPath) {
        // The no-unzip counterpart of getLocalFileDtoForOrderFolderPath: a found relative path is
        // joined to the configured order workspace with the file name.
        String folderName = FieldSelectorUtils.getFolderName(configList, order);
        String relativeCachePath = PathCustomizeUtil.getRelativePath(folderName, orderModel.getCachePath());
        String filename = PathUtil.getFilename(orderModel.getPath());

        if (relativeCachePath != null) {
            String orderWorkspace = FieldSelectorUtils.getOrderWorkspace(configList);
            localFile.setLocalPath(orderWorkspace + relativeCachePath + filename);
            return localFile;
        } else {
            // In the fallback only the repair, die-split and scan-result types get a timestamped
            // folder; other types return with localPath as handed in.
            if (orderModel.getType() == ModelTypeEnum.ME_REPAIR_DESIGN.code || orderModel.getType() == ModelTypeEnum.ME_REPAIR_NO_DESIGN.code) {
                String meOutputPath = PathCustomizeUtil.modelEditOutputPath(-1, orderFolderPath, String.valueOf(DateUtil.nowByStamp()));
                localFile.setLocalPath(meOutputPath + filename);
            }
            if (orderModel.getType() == ModelTypeEnum.ME_DIE_SPLIT.code) {
                String meOutputPath = PathCustomizeUtil.modelEditOutputPath(0, orderFolderPath, String.valueOf(DateUtil.nowByStamp()));
                localFile.setLocalPath(meOutputPath + filename);
            }
            if (orderModel.getType() == ModelTypeEnum.SCAN_RESULT.code) {
                String scanOutputPath = PathCustomizeUtil.scanOutputPath(orderFolderPath, String.valueOf(DateUtil.nowByStamp()));
                localFile.setLocalPath(scanOutputPath + filename);
            }
            return localFile;
        }
    }

    /**
     * 获取直接下载URL
     *
     * @param path 存储桶内的对象路径
     * @return 本机存储服务上该对象的直接下载地址
     */
    @Override
    public String getDirectUrl(String path) {
        return "http://" + SecurityContext.getLocalIP() + ":" + minioConfig.getPort() + "/" + minioConfig.getBucket() + "/" + path;

    }
}
