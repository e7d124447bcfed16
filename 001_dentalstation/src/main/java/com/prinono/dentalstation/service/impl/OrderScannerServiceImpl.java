/*
 * Prepares and records dental scanner sessions for an order, keeping one OrderScanner document per
 * order id. The start methods build a StartScanInfoDto from the order and its style units, then
 * save a fresh scanner record under a per-order lock. They log a SCAN_START operation and return
 * three things: a launch descriptor for the external program, a start-up JSON file to write, and
 * the callback file path. The init methods rebuild tooth lists and jaw flags from the order's
 * style units, and restore per-tooth choices saved in the scanner record when there are any. The
 * remaining methods update upload, pre-scan and exo-scan fields by order id, and clear old scan
 * models and their stored files before a new model is saved.
 */
package com.prinono.dentalstation.service.impl;

import com.alibaba.fastjson.JSON;
import com.anwen.mongo.conditions.query.LambdaQueryChainWrapper;
import com.anwen.mongo.conditions.update.LambdaUpdateChainWrapper;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.dto.ExeStartDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.prinono.dentalstation.entity.dto.ScanStyleUnitDto;
import com.prinono.dentalstation.entity.dto.StartScanInfoDto;
import com.prinono.dentalstation.entity.dto.StartScanToothDto;
import com.prinono.dentalstation.entity.dto.StartScanToothInfoDto;
import com.prinono.dentalstation.entity.dto.WriteFileDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.OrderScanner;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.enums.BusinessTypeEnum;
import com.prinono.dentalstation.entity.enums.FileMethodEnum;
import com.prinono.dentalstation.entity.enums.IntraoralOrderTypeEnum;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.enums.OrderOptType;
import com.prinono.dentalstation.entity.enums.OrderTypeEnum;
import com.prinono.dentalstation.entity.enums.ToothEnum;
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
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.service.LocalFileService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.OrderScannerService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.ServerDynamicConfigService;
import com.prinono.dentalstation.service.StyleUnitService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.FieldSelectorUtils;
import com.prinono.dentalstation.util.ParamConversionUtil;
import com.prinono.dentalstation.util.PathCustomizeUtil;
import com.prinono.dentalstation.util.PathUtil;
import com.prinono.dentalstation.util.RegistryUtil;
import com.prinono.dentalstation.util.StyleTypeUtil;
import com.prinono.dentalstation.util.TransLanguageUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Service
public class OrderScannerServiceImpl extends ServiceImpl<OrderScanner> implements OrderScannerService {

    /**
     * Alphabet of 62 upper-case letters, lower-case letters and digits; genEncryptionKey draws
     * every key character from it by index.
     */
    private final String CHAR_SET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    @Autowired
    private StyleUnitService styleUnitService;
    @Autowired
    private OrderService orderService;
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private OrderOperationService orderOperationService;
    @Autowired
    private ServerDynamicConfigService serverDynamicConfigService;
    @Autowired
    private OrderModelService orderModelService;
    @Autowired
    private MinioService minioService;
    @Autowired
    private LocalFileService localFileService;

    @Override
    public ScanInitRes getScannerInit(String orderId) {
        Order order = orderService.getOrderById(orderId);
        ScanInitRes scanInitRes = new ScanInitRes();
        List<ScanStyleUnitDto> scanStyleUnits = getScanStyleUnits(orderId);
        setShowSpecial(scanInitRes, orderId);
        scanInitRes.setToothList(scanStyleUnits);
        scanInitRes.setOrthoOrder(order.getOrthoOrder());
        scanInitRes.setFullMouthOrder(order.getFullMouthOrder());

        //是否需要区分上下颌
        scanInitRes.setJudgeSegmentation(order.getOrderType() == OrderTypeEnum.COMPLETE_DENTURE.code || order.getOrderType() == OrderTypeEnum.REMOVABLE_DENTURE.code);
        scanInitRes.setIsOrthoOrder(false);
        OrderScanner scanner = this.getScannerByOrderId(orderId);
        // Without a record, or with a record of any other scan type, there is nothing
        // desktop-specific to restore, so the response goes out without an orderScanner.
        if (scanner == null || scanner.getScanType() != 1) {
            return scanInitRes;
        }
        scanInitRes.setOrderScanner(scanner);
        if (ObjectUtils.isEmpty(scanner.getScannerStart())) {
            return scanInitRes;
        }
        //设置扫描参数
        List<ScanStyleUnitDto> scanStyleUnitList;
        // setScanParam changes the same DTO objects already placed in the tooth list. It returns
        // null when the saved JSON holds no teeth, which is why the list is replaced only for a
        // non-empty result.
        scanStyleUnitList = this.setScanParam(scanStyleUnits, scanner);
        if (!ObjectUtils.isEmpty(scanStyleUnitList)) {
            scanInitRes.setToothList(scanStyleUnitList);
        }
        return scanInitRes;
    }

    @Override
    public OrderScanner getScannerByOrderId(String orderId) {
        // Expects at most one scanner record per order; the safeCreateOrUpdate methods keep that
        // true by updating the existing document instead of inserting a second one.
        return this.lambdaQuery()
                .eq(OrderScanner::getOrderId, orderId)
                .one();
    }

    @Override
    public StartScannerRes startScanner(StartScannerReq req) {
        long time = DateUtil.nowByStamp();
        String filename = time + ".json";
        StartScanInfoDto scanInfo = getStartScanInfoDto(req, time);
        String scannerId = safeCreateOrUpdateOrderScanner(req, JSON.toJSONString(scanInfo));
        orderOperationService.record(req.getOrderId(), OrderOptType.SCAN_START.code);
        orderService.updateOperateStaff(req.getOrderId());
        return buildScannerRes(req.getOrderId(), scannerId, filename, req.getStartVersion(), req.getStartType(), scanInfo, req.getRegistryList());
    }

    @Override
    public ScanIntraoralInitRes scanIntraoralInit(String orderId) {
        ScanIntraoralInitRes scanIntraoralInitRes = new ScanIntraoralInitRes();

        OrderScanner orderScanner = this.getScannerByOrderId(orderId);
        // 扫描过后会被覆盖
        if (orderScanner != null) {
            // A record whose stored item list is null still yields an empty list, so the response
            // never carries null here.
            scanIntraoralInitRes.setPreScanItem(orderScanner.getPreScanItem() == null ? Collections.emptyList() : orderScanner.getPreScanItem());
        } else {
            scanIntraoralInitRes.setPreScanItem(Collections.emptyList());
        }

        List<StyleUnit> styleUnits = styleUnitService.getStyleUnitByOrderId(orderId);
        boolean up = false, down = false;
        for (StyleUnit unit : styleUnits) {
            // The jaw comes from the last comma-separated tooth of each unit. For example,
            // "11,12,21" reads 21, which is below 30 and sets up. A value of exactly 30 sets
            // neither flag.
            String[] temp = unit.getTooth().split(",");
            if (Integer.parseInt(temp[temp.length - 1]) > 30) {
                down = true;
            }
            if (Integer.parseInt(temp[temp.length - 1]) < 30) {
                up = true;
            }
        }
        // preScan is 3 when both flags are set, 2 for down only and 1 for up only; with no style
        // units it is left unset.
        if (up && down) {
            scanIntraoralInitRes.setPreScan(3);
        } else if (down) {
            scanIntraoralInitRes.setPreScan(2);
        } else if (up) {
            scanIntraoralInitRes.setPreScan(1);
        }

        return scanIntraoralInitRes;
    }

    @Override
    public StartScannerRes startIntraoral(StartIntraoralReq req) {
        long time = DateUtil.nowByStamp();
        String filename = time + ".json";
        StartScanInfoDto scanInfo = getStartIntraoralScanInfoDto(req, time);
        String scannerId = safeCreateOrUpdateOrderIntraoralScanner(req.getOrderId(), req.getPreScanItem());
        orderOperationService.record(req.getOrderId(), OrderOptType.SCAN_START.code);
        orderService.updateOperateStaff(req.getOrderId());
        return buildScannerRes(req.getOrderId(), scannerId, filename, req.getStartVersion(), 0, scanInfo, req.getRegistryList());
    }

    @Override
    public ScanOutputRes getLocalScanOutputPath(ScanOutputReq req) {
        String scannerId = safeCreateOrUpdateLocalScanner(req);
        Order order = orderService.getById(req.getOrderId());

        String output = getOutput(req, order);
        // Expects the output to end with a slash, so the search starts one character before the
        // end. Trace: "D:/ws/o/123/" has length 12, the search from index 10 finds the slash at 7,
        // the root is "D:/ws/o/" and the folder name is "123".
        int index = output.lastIndexOf("/", output.length() - 2);
        ScanOutputRes res = new ScanOutputRes();
        res.setScannerId(scannerId);
        res.setOutputRootPath(PathUtil.getPath(output.substring(0, index + 1)));
        res.setFolderName(output.substring(index + 1, output.length() - 1));
        res.setStaffId(SecurityContext.getStaffId());

        orderOperationService.record(req.getOrderId(), OrderOptType.SCAN_START.code);
        orderService.updateOperateStaff(req.getOrderId());
        return res;
    }

    @NotNull
    private static String getOutput(ScanOutputReq req, Order order) {
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);
        if (req.getScanType() == 0) {
            if (orderFolderPath == null) {
                return PathUtil.intraoralOutputPath(req.getWorkspace(), req.getOrderId(), order.getLabOrderNum(), String.valueOf(DateUtil.nowByStamp()));
            } else {
                return PathCustomizeUtil.intraoralOutputPath(orderFolderPath, order.getLabOrderNum(), String.valueOf(DateUtil.nowByStamp()));
            }
        } else {
            if (orderFolderPath == null) {
                return PathUtil.scanOutputPath(req.getWorkspace(), req.getOrderId(), order.getLabOrderNum(), String.valueOf(DateUtil.nowByStamp()));
            } else if (order.getOrderType() == OrderTypeEnum.JEWELRY.code) {
                return orderFolderPath;
            } else {
                return PathCustomizeUtil.scanOutputPath(orderFolderPath, String.valueOf(DateUtil.nowByStamp()));
            }
        }
    }

    @Override
    public ExeStartDto startScannerCalibrate(StartScannerCalibrateReq req) {
        Map<String, String> map = RegistryUtil.getInfo(req.getRegistryList());
        String softPath = map.get(RegistryUtil.PATH);
        String app = map.get(RegistryUtil.APP);
        String miniSoft = map.get(RegistryUtil.MINI_SOFT);

        ExeStartDto exeStart = new ExeStartDto();
        exeStart.setName(app);
        exeStart.setPath(softPath);
        List<String> params = new ArrayList<>();
        if (req.getScanType() == 0) {
            params.add("ORAL|CALIBRATE");
        } else if (req.getScanType() == 1) {
            params.add("calibrate");
        } else if (req.getScanType() == 2) {
            params.add("ARTICULATOR_CALIBRATE");
        }
        if (miniSoft != null) {
            // When a MINI_SOFT entry exists, its path minus the install-path prefix replaces APP
            // as the program name; for example, "C:/Soft/" with "C:/Soft/mini.exe" gives
            // "mini.exe". This requires miniSoft to start with softPath.
            exeStart.setName(miniSoft.substring(softPath.length()));
        }
        params.add("LANGUAGE=" + TransLanguageUtil.languageTrans(SecurityContext.getLanguage()));
        exeStart.setExtraParamList(params);
        return exeStart;
    }

    @Override
    public void deleteByOrderId(String orderId) {
        Query query = Query.query(Criteria.where("orderId").is(orderId));
        mongoTemplate.remove(query, OrderScanner.class);
    }

    @Override
    public void deleteByOrderId(List<String> orderIds) {
        Query query = Query.query(Criteria.where("orderId").in(orderIds));
        mongoTemplate.remove(query, OrderScanner.class);
    }

    @Override
    public void updateUploadInfo(String orderId, int uploadStatus) {
        this.lambdaUpdate()
                .set(OrderScanner::getUploadStatus, uploadStatus)
                .set(uploadStatus == 1, OrderScanner::getGmtUpload, DateUtil.nowByStamp())
                .eq(OrderScanner::getOrderId, orderId)
                .update();
    }

    @Override
    public void updateUploadInfo(String orderId, int uploadStatus, int uploadSource, String cachePath) {
        this.lambdaUpdate()
                .set(OrderScanner::getUploadStatus, uploadStatus)
                .set(OrderScanner::getUploadSource, uploadSource)
                .set(uploadStatus == 1, OrderScanner::getGmtUpload, DateUtil.nowByStamp())
                .set(OrderScanner::getScanCachePath, cachePath)
                .eq(OrderScanner::getOrderId, orderId)
                .update();
    }

    @Override
    public void updatePreScanInfo(String orderId, Integer scanItem, String hostId) {
        boolean updateFlag = scanItem != null;
        boolean hasPreScanned = scanItem != null && (scanItem == 0 || scanItem == 2);
        this.lambdaUpdate().set(OrderScanner::getScanItem, scanItem)
                .set(OrderScanner::getPreScanHostId, hostId)
                // scanItem不为空时才更新hasPreScanned
                .set(updateFlag, OrderScanner::getHasPreScanned, hasPreScanned)
                .eq(OrderScanner::getOrderId, orderId)
                .update();
    }

    @Override
    public List<OrderScanner> getByOrderIds(Collection<String> orderIds) {
        return this.lambdaQuery().in(OrderScanner::getOrderId, orderIds).list();
    }

    @Override
    public List<OrderScanner> getByUploadStatus(Collection<String> orderIds, Collection<Integer> uploadStatus) {
        return this.lambdaQuery()
                .in(OrderScanner::getOrderId, orderIds)
                .in(OrderScanner::getUploadStatus, uploadStatus)
                .list();
    }

    @Override
    public List<OrderScanner> getExpireScanner(long expireTime) {
        return this.lambdaQuery()
                .eq(OrderScanner::getUploadStatus, 1)
                .lte(OrderScanner::getGmtUpload, expireTime)
                .list();
    }

    @Override
    public void batchUpdateUploadFail(List<String> orderIds) {
        this.lambdaUpdate()
                .set(OrderScanner::getUploadStatus, 3)
                .in(OrderScanner::getOrderId, orderIds)
                .update();
    }

    @Override
    public void updateExoScanInfo(String orderId, String ossPath, Long fileSize) {
        this.lambdaUpdate()
                .set(OrderScanner::getExoScanFile, ossPath)
                .set(OrderScanner::getExoScanFileSize, fileSize)
                .eq(OrderScanner::getOrderId, orderId)
                .update();
    }

    @Override
    public void updateExoScanInfo(List<String> orderIds, String ossPath, Long fileSize) {
        this.lambdaUpdate()
                .set(OrderScanner::getExoScanFile, ossPath)
                .set(OrderScanner::getExoScanFileSize, fileSize)
                .in(OrderScanner::getOrderId, orderIds)
                .update();
    }

    @Override
    public String clearExoScanModel(String orderId) {
        OrderScanner scanner = this.getScannerByOrderId(orderId);
        if (scanner != null && StringUtils.hasText(scanner.getExoScanFile())) {
            this.updateExoScanInfo(orderId, null, null);
            return scanner.getExoScanFile();
        }
        return null;
    }

    @Override
    public List<String> clearExoScanModel(Collection<String> orderIds) {
        List<OrderScanner> scannerList = this.getByOrderIds(orderIds);
        List<String> pathList = new ArrayList<>();
        List<String> clearOrderIds = new ArrayList<>();
        for (OrderScanner scanner : scannerList) {
            if (scanner != null && StringUtils.hasText(scanner.getExoScanFile())) {
                pathList.add(scanner.getExoScanFile());
                clearOrderIds.add(scanner.getOrderId());
            }
        }
        this.updateExoScanInfo(clearOrderIds, null, null);
        return pathList;
    }

    @Override
    public void clearAndCleanOldModel(String orderId) {
        List<String> deletePathList = new ArrayList<>(orderModelService.clearModel(orderId, Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code, ModelTypeEnum.MARGIN_LINE_JSON.code, ModelTypeEnum.GUM_MODEL.code)));
        String exoScanFile = this.clearExoScanModel(orderId);
        if (StringUtils.hasText(exoScanFile)) {
            deletePathList.add(exoScanFile);
        }
        minioService.removeAsyncSneakyThrow(deletePathList);
    }

    /**
     * Variant used for decrypted uploads: only the SCAN_MODEL and SCAN_ORAL types are cleared, so
     * MARGIN_LINE_JSON and GUM_MODEL entries stay in place.
     */
    public void decryptClearAndCleanOldModel(String orderId) {
        List<String> deletePathList = new ArrayList<>(orderModelService.clearModel(orderId, Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code)));
        String exoScanFile = this.clearExoScanModel(orderId);
        if (StringUtils.hasText(exoScanFile)) {
            deletePathList.add(exoScanFile);
        }
        minioService.removeAsyncSneakyThrow(deletePathList);
    }

    @Override
    public void clearAndCleanOldModel(Collection<String> orderIds) {
        List<String> deletePathList = orderModelService.clearModel(orderIds, Arrays.asList(ModelTypeEnum.SCAN_MODEL.code, ModelTypeEnum.SCAN_ORAL.code));
        List<String> exoScanFiles = this.clearExoScanModel(orderIds);
        if (!CollectionUtils.isEmpty(exoScanFiles)) {
            deletePathList.addAll(exoScanFiles);
        }
        minioService.removeAsyncSneakyThrow(deletePathList);
    }

    @Override
    public void updateIsContraJaw(String orderId, boolean isContraJaw) {
        this.lambdaUpdate().set(OrderScanner::getIsContraJaw, isContraJaw).eq(OrderScanner::getOrderId, orderId).update();
    }

    @Override
    public void uploadScanModel(UploadScanModelReq req) {
        final Order order = orderService.getById(req.getOrderId());
        OrderModel model = BeanCopierUtil.copy(order, OrderModel.class);
        model.setId(null);
        model.setName(req.getName());
        model.setPath(req.getPath());
        model.setSize(req.getSize());
        model.setCachePath(req.getCachePath());
        model.setOrderId(req.getOrderId());
        model.setType(req.getModelType());
        model.setIsEncrypt(false);
        model.setIsDelete(false);
        model.setGmtCreate(DateUtil.nowByStamp());

        if (req.getIsDecrypt()) {
            this.decryptClearAndCleanOldModel(req.getOrderId());
        } else {
            this.clearAndCleanOldModel(req.getOrderId());
        }
        orderModelService.save(model);

    }

    @Override
    public List<LocalFileDto> downloadScanModel(DownloadScanModelReq req) {
        List<OrderModel> scanFile = orderModelService.getScanFile(req.getOrderId());
        return scanFile.stream().map(f -> localFileService.commonModelDownload(req.getWorkspace(), f, req.getList())).toList();
    }

    private StartScannerRes buildScannerRes(String orderId, String scannerId, String filename, String startVersion, Integer startType, StartScanInfoDto scanInfo, List<RegistryDto> registryList) {
        // Puts the three parts of a start response together: the program launch descriptor, the
        // start-up file to write, and the path of the callback JSON in the project directory. The
        // callback file name depends on the start type.
        ExeStartDto exeStart = getScannerExeStart(orderId, filename, registryList, startType, startVersion);
        WriteFileDto writeFile = buildScannerWriteFile(scanInfo, exeStart.getPath(), filename);
        String scanInfoPath;
        // Start type 0 uses an underscore and every other type a hyphen; for example, project dir
        // "X/" and version "2" give "X/callBack_2.json" or "X/callBack-2.json".
        if (startType == 0) {
            scanInfoPath = scanInfo.getProjectDir() + "callBack_" + startVersion + ".json";
        } else {
            scanInfoPath = scanInfo.getProjectDir() + "callBack-" + startVersion + ".json";
        }
        List<String> callbackJsonPath = Collections.singletonList(PathUtil.getPath(scanInfoPath));
        StartScannerRes startScannerRes = new StartScannerRes();
        startScannerRes.setScannerId(scannerId);
        startScannerRes.setExeStart(exeStart);
        startScannerRes.setWriteFile(writeFile);
        startScannerRes.setCallBackJsonAbsolutePath(callbackJsonPath);
        return startScannerRes;
    }

    private WriteFileDto buildScannerWriteFile(StartScanInfoDto scanInfo, String path, String filename) {
        // The file path is install path + "UPlinkStartUp/" + filename, the same relative location
        // passed as UPLinkOrderPath, so the launched program finds it. TRUNCATE replaces any
        // earlier content.
        WriteFileDto writeFileRes = new WriteFileDto();
        writeFileRes.setData(scanInfo);
        writeFileRes.setFilePath(path + "UPlinkStartUp/" + filename);
        writeFileRes.setMethod(FileMethodEnum.TRUNCATE.code);
        return writeFileRes;
    }

    private List<String> buildScannerStartExtraParam(String path, String orderId, String filename, int status, String startVersion) {
        // Statuses 4 and 0 get the full parameter set: 4 means Model scanner and UPLink start with
        // an absolute order path, and 0 means Oral scanner and UPDentalStation start with a
        // relative one. Their language keys also differ. Trace for status 4 with path "C:/Soft/":
        // "UPLinkOrderPath=C:/Soft/UPlinkStartUp/<time>.json". Every other status gets the short
        // set with a relative path.
        String language = SecurityContext.getLanguage();
        if (status == 4 || status == 0) {
            String scannerType = status == 4 ? "Model" : "Oral";
            String startType = status == 0 ? "UPDentalStation" : "UPLink";
            String orderPathPrefix = status == 0 ? "" : path;
            List<String> params = new ArrayList<>();
            params.add("StartType=" + startType);
            params.add("ScannerType=" + scannerType);
            params.add("OrgName=pro");
            params.add("UPlinkUser=UPlink");
            params.add("uplinkPassword=uplink");
            params.add("UPLink=" + orderId);
            params.add(status == 0 ? "language=" + TransLanguageUtil.languageTrans(language) : "uplinkLanguage=" + TransLanguageUtil.languageTrans(language));
            params.add("UPLinkOrderPath=" + orderPathPrefix + "UPlinkStartUp/" + filename);
            params.add("startVersion=" + startVersion);
            params.add("--offline");
            return params;
        }
        List<String> params = new ArrayList<>();
        params.add("UPLink=" + orderId);
        params.add("uplinkLanguage=" + TransLanguageUtil.languageTrans(language));
        params.add("UPLinkOrderPath=UPlinkStartUp/" + filename);
        params.add("startVersion=" + startVersion);
        params.add("--offline");
        return params;
    }

    @Override
    public String safeCreateOrUpdateOrderScanner(StartScannerReq startScannerReq, String startJson) {
        synchronized (startScannerReq.getOrderId().intern()) {
            OrderScanner oldScanner = this.getScannerByOrderId(startScannerReq.getOrderId());
            OrderScanner newScanner = generateScanner(startScannerReq, startJson);
            if (oldScanner != null) {
                newScanner.setId(oldScanner.getId());
                newScanner.setVersion(oldScanner.getVersion() + 1);
                this.updateById(newScanner);
            } else {
                this.save(newScanner);
            }
            return newScanner.getId();
        }
    }

    @Override
    public String safeCreateOrUpdateOrderScanner(String orderId) {
        synchronized (orderId.intern()) {
            OrderScanner oldScanner = this.getScannerByOrderId(orderId);
            OrderScanner newScanner = generateScanner(orderId);
            if (oldScanner != null) {
                newScanner.setId(oldScanner.getId());
                newScanner.setVersion(oldScanner.getVersion() + 1);
                this.updateById(newScanner);
            } else {
                this.save(newScanner);
            }
            return newScanner.getId();
        }
    }

    @Override
    public String safeCreateOrUpdateOrderIntraoralScanner(String orderId, List<String> preScanItem) {
        synchronized (orderId.intern()) {
            OrderScanner oldScanner = this.getScannerByOrderId(orderId);
            OrderScanner newScanner = generateIntraoral(orderId);
            newScanner.setPreScanItem(preScanItem);
            if (preScanItem == null) { //先为一个空列表
                newScanner.setPreScanItem(Collections.emptyList());
            }
            if (oldScanner != null) {
                newScanner.setId(oldScanner.getId());
                newScanner.setVersion(oldScanner.getVersion() + 1);
                this.updateById(newScanner);
            } else {
                this.save(newScanner);
            }
            return newScanner.getId();
        }
    }

    @Override
    public String safeCreateOrUpdateLocalScanner(ScanOutputReq req) {
        synchronized (req.getOrderId().intern()) {
            OrderScanner oldScanner = this.getScannerByOrderId(req.getOrderId());
            OrderScanner newScanner = new OrderScanner();
            newScanner.setOrderId(req.getOrderId());
            newScanner.setScanType(req.getScanType());
            newScanner.setVersion(0);
            if (oldScanner != null) {
                newScanner.setId(oldScanner.getId());
                newScanner.setVersion(oldScanner.getVersion() + 1);
                this.updateById(newScanner);
            } else {
                this.save(newScanner);
            }
            return newScanner.getId();
        }
    }

    /**
     * Scan type 0 and version 0; the version is overwritten with old + 1 when a record already
     * exists.
     */
    private OrderScanner generateIntraoral(String orderId) {
        OrderScanner orderScanner = new OrderScanner();
        orderScanner.setOrderId(orderId);
        orderScanner.setScanType(0);
        orderScanner.setVersion(0);
        return orderScanner;
    }

    private OrderScanner generateScanner(String orderId) {
        OrderScanner orderScanner = new OrderScanner();
        orderScanner.setOrderId(orderId);
        orderScanner.setScanType(1);
        orderScanner.setVersion(0);
        return orderScanner;
    }

    /**
     * Copies the desktop-scan options from the request as they are and embeds the start JSON,
     * which getScannerInit later parses back with setScanParam.
     */
    private OrderScanner generateScanner(StartScannerReq startScannerReq, String startJson) {
        OrderScanner scanner = new OrderScanner();
        scanner.setVersion(0);
        scanner.setOrderId(startScannerReq.getOrderId());
        scanner.setScanType(1);//0-口扫 1-台式扫描仪 2-发音仪
        scanner.setSource(startScannerReq.getSource());
        scanner.setPortscan(startScannerReq.getPortscan());
        scanner.setDenture(startScannerReq.getDenture());
        scanner.setDentalArch(startScannerReq.getDentalArch());
        scanner.setJaw(startScannerReq.getJaw());
        scanner.setAdjacentTeeth(startScannerReq.getAdjacentTeeth());
        scanner.setPlate(startScannerReq.getPlate());
        scanner.setScanDowelBody(startScannerReq.getScanDowelBody());
        scanner.setScanWaxBottom(startScannerReq.getScanWaxBottom());
        scanner.setJewelrySideScan(startScannerReq.getJewelrySideScan());
        scanner.setScanDowel(startScannerReq.getScanDowel());
        scanner.setArchPart(startScannerReq.getArchPart());
        scanner.setImpressionModelArch(startScannerReq.getImpressionModelArch());
        scanner.setOrthoOpposite(startScannerReq.getOrthoOpposite());
        scanner.setPreoperativeType(startScannerReq.getPreoperativeType());
        scanner.setPreoperativeBottom(startScannerReq.getPreoperativeBottom());
        scanner.setSituObject(startScannerReq.getSituObject());
        scanner.setScannerStart(startJson);
        return scanner;
    }

    private StartScanInfoDto getStartScanInfoDto(StartScannerReq startScannerReq, long time) {
        Order order = orderService.getById(startScannerReq.getOrderId());
        StartScanInfoDto startScanInfo = new StartScanInfoDto();

        startScanInfo.setCommand("CMD_ORDERS");
        //设置请求类型
        startScanInfo.setRequestType(OrderTypeEnum.getByCode(order.getOrderType()).scanType);
        startScanInfo.setOrderId(startScannerReq.getOrderId());
        startScanInfo.setOrderNum(order.getLabOrderNum() + "-" + order.getId());
        startScanInfo.setStaffId(SecurityContext.getStaffId());
        startScanInfo.setBusinessType(BusinessTypeEnum.ORDER.getStatus());
        startScanInfo.setAppPath("");
        startScanInfo.setStartVersion(startScannerReq.getStartVersion());

        // Starts from the workspace-based default under the shared timestamp; a custom order
        // folder resolved from the request's field list replaces it.
        String projectDir = PathUtil.scanOutputPath(startScannerReq.getWorkspace(), startScannerReq.getOrderId(), order.getLabOrderNum(), String.valueOf(time));
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(startScannerReq.getList(), order);
        if (orderFolderPath != null) {
            projectDir = PathCustomizeUtil.scanOutputPath(orderFolderPath, String.valueOf(DateUtil.nowByStamp()));
        }
        startScanInfo.setProjectDir(projectDir);
        // Source, denture and jaw are converted to the program's codes through
        // ParamConversionUtil; a missing source or denture is sent as "" and a missing jaw as "0".
        if (startScannerReq.getSource() != null) {
            String SourceType = String.valueOf(ParamConversionUtil.getSourceType(startScannerReq.getSource()));
            startScanInfo.setSourceType(SourceType);
        } else {
            startScanInfo.setSourceType("");
        }
        if (startScannerReq.getDenture() != null) {
            String DentureType = String.valueOf(ParamConversionUtil.getDentureType(startScannerReq.getDenture()));
            startScanInfo.setDentureType(DentureType);
        } else {
            startScanInfo.setDentureType("");
        }
        if (startScannerReq.getJaw() != null) {
            String HasOpposite = String.valueOf(ParamConversionUtil.getHasopposite(startScannerReq.getJaw()));
            startScanInfo.setHasOpposite(HasOpposite);
        } else {
            startScanInfo.setHasOpposite("0");
        }
        // Jewelry side-scan remap, applied only when the request's side-scan value reads "1": "5"
        // becomes "8" and "1" becomes "9". The checks run in order, and "8" fails the second
        // check, so at most one remap happens.
        if ("5".equals(startScanInfo.getHasOpposite()) && "1".equals(String.valueOf(startScannerReq.getJewelrySideScan()))) {
            startScanInfo.setHasOpposite("8");
        }
        if ("1".equals(startScanInfo.getHasOpposite()) && "1".equals(String.valueOf(startScannerReq.getJewelrySideScan()))) {
            startScanInfo.setHasOpposite("9");
        }

        // Notation type "2" is the default, and any value supplied in the request replaces it.
        startScanInfo.setNotationType("2");
        if (startScannerReq.getNotationType() != null) {
            startScanInfo.setNotationType(startScannerReq.getNotationType());
        }
        // adjacentTeeth starts at -1 so that a missing value cannot reach the 0 branch. In that
        // case ScanAdjacent is "0" and MultiDieTray comes from the plate, or is "0" when there is
        // no plate. A converted value of 0 forces MultiDieTray to "1" whatever the plate is.
        Integer adjacentTeeth = -1;
        if (startScannerReq.getAdjacentTeeth() != null) {
            adjacentTeeth = ParamConversionUtil.getScanAdjacent(startScannerReq.getAdjacentTeeth());
            startScanInfo.setScanAdjacent(String.valueOf(adjacentTeeth));
        } else {
            startScanInfo.setScanAdjacent("0");
        }
        if (adjacentTeeth == 0) {
            startScanInfo.setMultiDieTray("1");
        } else if (startScannerReq.getPlate() != null) {
            startScanInfo.setMultiDieTray(String.valueOf(startScannerReq.getPlate()));
        } else {
            startScanInfo.setMultiDieTray("0");
        }
        if (startScannerReq.getDentalArch() != null) {
            String DentalArch = String.valueOf(ParamConversionUtil.getDentalArch(startScannerReq.getDentalArch()));
            startScanInfo.setDentalArch(DentalArch);
        } else {
            startScanInfo.setDentalArch("");
        }
        startScanInfo.setScanWaxBottom(String.valueOf(startScannerReq.getScanWaxBottom()));
        startScanInfo.setJewelrySideScan(String.valueOf(startScannerReq.getJewelrySideScan()));
        startScanInfo.setScanDowel(String.valueOf(startScannerReq.getScanDowel()));
        startScanInfo.setScanDowelBody(String.valueOf(startScannerReq.getScanDowelBody()));
        startScanInfo.setArchPart(startScannerReq.getArchPart() == null ? null : startScannerReq.getArchPart());
        startScanInfo.setImpressionModelArch(startScannerReq.getImpressionModelArch() == null ? null : startScannerReq.getImpressionModelArch());
        startScanInfo.setOrthoOpposite(startScannerReq.getOrthoOpposite() == null ? null : startScannerReq.getOrthoOpposite());
        startScanInfo.setPreoperativeType(startScannerReq.getPreoperativeType() == null ? null : startScannerReq.getPreoperativeType());
        startScanInfo.setPreoperativeBottom(startScannerReq.getPreoperativeBottom() == null ? null : startScannerReq.getPreoperativeBottom());
        startScanInfo.setSituObject(startScannerReq.getSituObject() == null ? null : startScannerReq.getSituObject());
        //定制珠宝
        if (order.getOrderType() == OrderTypeEnum.JEWELRY.code) {
            startScanInfo.setJewelrySideScan(String.valueOf(order.getJewelryOrder().getJewelrySideScan()));
        }
        //全口义齿上下颌
        if (order.getOrderType() == OrderTypeEnum.COMPLETE_DENTURE.code) {
            startScanInfo.setMainArch(String.valueOf(order.getFullMouthOrder().getOrthoItem()));
        }
        // Without a map list the info goes out with no tooth list and no bridge list.
        if (startScannerReq.getMapList() == null) return startScanInfo;
        List<String> bridgelist = new ArrayList<>();
        List<ScanStyleUnitDto> toothList = startScannerReq.getMapList();
        List<StartScanToothDto> scanToothInfos = new ArrayList<>();
        Map<String, StartScanToothDto> toothCache = new HashMap<>();

        for (ScanStyleUnitDto scanStyleUnit : toothList) {
            Integer styleType = scanStyleUnit.getStyleType();
            // Bridge style types and rod clamps are left out entirely, and style type 0 only adds
            // its tooth number to the bridge list.
            if (StyleTypeUtil.isBridge(styleType) || styleType == ToothEnum.TOOTH_ROD_CLAMP_TYPE.code) continue;

            String number = scanStyleUnit.getTooth();
            Integer preToothScan = scanStyleUnit.getPreToothScan();
            Integer implantType = scanStyleUnit.getImplantType();
            Integer gingivalScan = scanStyleUnit.getGingivalScan();
            if (styleType == 0) {
                bridgelist.add(number);
                continue;
            }
            StartScanToothDto startScanToothRes;
            StartScanToothInfoDto startScanToothInfo;
            // Units that share a tooth number merge into one entry, and later units overwrite
            // number, gingival scan and pre-tooth scan. For example, two "11" units, one with
            // implantType 0 and one with a non-zero implantType, give one entry that carries both
            // a preparation type and an implant type.
            if (toothCache.containsKey(number)) {
                startScanToothRes = toothCache.get(number);
                startScanToothInfo = startScanToothRes.getTooth();
            } else {
                startScanToothRes = new StartScanToothDto();
                startScanToothInfo = new StartScanToothInfoDto();
                startScanToothRes.setTooth(startScanToothInfo);
                scanToothInfos.add(startScanToothRes);
            }
            // An implant type of 0 means the unit gives a preparation type from its style type;
            // any other value gives a converted implant type.
            if (implantType == 0) {
                startScanToothInfo.setPreparationType(String.valueOf(ParamConversionUtil.getPreparationType(styleType)));
            } else {
                startScanToothInfo.setImplantType(String.valueOf(ParamConversionUtil.getImplantType(implantType)));
            }
            startScanToothInfo.setNumber(number);
            startScanToothInfo.setGingivalScan(String.valueOf(gingivalScan));
            startScanToothInfo.setPreToothScan(String.valueOf(preToothScan));
            toothCache.put(number, startScanToothRes);
        }
        // Entries that got only one of the two types get "0" for the other, so every tooth sent
        // carries both fields.
        for (StartScanToothDto scanToothInfo : scanToothInfos) {
            if (scanToothInfo.getTooth().getPreparationType() == null) {
                scanToothInfo.getTooth().setPreparationType("0");
            }
            if (scanToothInfo.getTooth().getImplantType() == null) {
                scanToothInfo.getTooth().setImplantType("0");
            }
        }
        startScanInfo.setToothList(scanToothInfos);
        startScanInfo.setBridgelist(bridgelist);
        return startScanInfo;
    }

    private StartScanInfoDto getStartIntraoralScanInfoDto(StartIntraoralReq req, long time) {
        // Intraoral counterpart of getStartScanInfoDto. It loads the order and the scanner record
        // as they stood before this start, and fills the client and server names and a
        // server-based order number. The lab order number goes into the patient name field.
        Order order = orderService.getOrderById(req.getOrderId());
        OrderScanner scanner = this.getScannerByOrderId(req.getOrderId());
        StartScanInfoDto startScanInfoRes = new StartScanInfoDto();

        startScanInfoRes.setCommand("CMD_ORDERS");
        startScanInfoRes.setOrderId(req.getOrderId());
        startScanInfoRes.setClient("DentalHouse");
        startScanInfoRes.setServer("Lab");
        startScanInfoRes.setOrderNum("DH-offline-" + serverDynamicConfigService.getServerId());
        startScanInfoRes.setPatientName(order.getLabOrderNum());
        startScanInfoRes.setStartVersion(req.getStartVersion());
        startScanInfoRes.setStaffId(SecurityContext.getStaffId());
        startScanInfoRes.setBusinessType(BusinessTypeEnum.ORDER.getStatus());
        startScanInfoRes.setNotationType("2");

        // A new random key is generated on every start, and the order's jaw model type, intraoral
        // order type, planting flag and pre-scan state are then added.
        startScanInfoRes.setEncryptionKey(genEncryptionKey());
        setModelType(startScanInfoRes, order);
        setOrderType(startScanInfoRes, order);
        setIsPlanting(startScanInfoRes, order);
        setPreScanInfo(startScanInfoRes, scanner, req);

        // Uses the same default-or-custom folder rule as the desktop path, then converts the
        // result with PathUtil.getLocalPath before sending.
        String projectDir = PathUtil.intraoralOutputPath(req.getWorkspace(), req.getOrderId(), order.getLabOrderNum(), String.valueOf(time));
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);
        if (orderFolderPath != null) {
            projectDir = PathCustomizeUtil.intraoralOutputPath(orderFolderPath, order.getLabOrderNum(), String.valueOf(DateUtil.nowByStamp()));
        }
        startScanInfoRes.setProjectDir(PathUtil.getLocalPath(projectDir));

        List<StartScanToothDto> scanToothInfoList = new ArrayList<>();
        List<StyleUnit> units = styleUnitService.getStyleUnitByOrderId(order.getId());
        // Bridge types, rod clamps and both dental trays are skipped. Unlike the desktop path,
        // each remaining unit adds its own entry with no merging by tooth number, and both the
        // preparation type and the implant type are derived from the style type.
        for (StyleUnit unit : units) {
            Integer styleType = unit.getStyleType();
            if (styleType == ToothEnum.TOOTH_INNER_CROWN_BRIDGE_TYPE.code
                    || styleType == ToothEnum.TOOTH_FULL_CROWN_BRIDGE_TYPE.code
                    || styleType == ToothEnum.TOOTH_CROWN_BACK_CUT_BRIDGE_TYPE.code
                    || styleType == ToothEnum.TOOTH_WAX_BRIDGE_TYPE.code
                    || styleType == ToothEnum.TOOTH_BRIDGE_TYPE.code
                    || styleType == ToothEnum.TOOTH_ROD_CLAMP_TYPE.code
                    || styleType == ToothEnum.UP_DENTAL_TRAY.code
                    || styleType == ToothEnum.DOWN_DENTAL_TRAY.code) {
                continue;
            }
            StartScanToothDto startScanTooth = new StartScanToothDto();
            StartScanToothInfoDto startScanToothInfo = new StartScanToothInfoDto();
            startScanToothInfo.setPreparationType(String.valueOf(ParamConversionUtil.getPreparationType(styleType)));
            startScanToothInfo.setNumber(String.valueOf(unit.getTooth()));
            startScanToothInfo.setImplantType(String.valueOf(ParamConversionUtil.getIntraoralImplantType(styleType)));
            startScanTooth.setTooth(startScanToothInfo);
            scanToothInfoList.add(startScanTooth);
        }
        startScanInfoRes.setToothList(scanToothInfoList);
        return startScanInfoRes;
    }

    /**
     * Copies the request's pre-scan items, with null becoming an empty list, and works out whether
     * the program may reuse a previous pre-scan.
     */
    private void setPreScanInfo(StartScanInfoDto startScanInfoRes, OrderScanner scanner, StartIntraoralReq req) {
        startScanInfoRes.setPreScanItem(req.getPreScanItem());
        if (startScanInfoRes.getPreScanItem() == null) {
            startScanInfoRes.setPreScanItem(Collections.emptyList());
        }

        if (scanner != null && Boolean.TRUE.equals(scanner.getHasPreScanned())) {
            // "1" only when the stored record says it has pre-scanned and the request's non-blank
            // host id equals the host id stored by updatePreScanInfo; every other case sends "0".
            if (StringUtils.hasText(req.getStartHostId()) && req.getStartHostId().equals(scanner.getPreScanHostId())) {
                startScanInfoRes.setHasPreScaned("1");
            } else {
                startScanInfoRes.setHasPreScaned("0");
            }
        } else {
            startScanInfoRes.setHasPreScaned("0");
        }
    }

    private void setIsPlanting(StartScanInfoDto startScanInfoRes, Order order) {
        // Always clears isPlanting, whatever the order holds.
        startScanInfoRes.setIsPlanting(null);
    }


    /**
     * Model type from the jaws of the order's style units: "3" for both, "1" for up only, and "2"
     * otherwise, including when there are no units.
     */
    private void setModelType(StartScanInfoDto startScanInfoRes, Order order) {
        boolean up = false, down = false;
        List<StyleUnit> units = styleUnitService.getStyleUnitByOrderId(order.getId());
        for (StyleUnit unit : units) {
            // Here only the first comma-separated tooth is read, and 30 or above counts as down,
            // so a value of 30 sets the down flag, unlike the last-tooth test in
            // scanIntraoralInit.
            int fdiTooth = Integer.parseInt(unit.getTooth().split(",")[0]);
            if (fdiTooth < 30) {
                up = true;
            } else {
                down = true;
            }
        }
        if (up && down) {
            startScanInfoRes.setModelType("3");
        } else if (up) {
            startScanInfoRes.setModelType("1");
        } else {
            startScanInfoRes.setModelType("2");
        }
        // Orthodontic orders replace the computed value with the order's orthoJaw, and complete
        // dentures replace it with orthoItem.
        if (order.getOrderType() == OrderTypeEnum.ORTHODONTICS.code) {
            startScanInfoRes.setModelType(order.getOrthoOrder().getOrthoJaw().toString());
        }

        if (order.getOrderType() == OrderTypeEnum.COMPLETE_DENTURE.code) {
            startScanInfoRes.setModelType(order.getFullMouthOrder().getOrthoItem().toString());
        }
    }

    private void setOrderType(StartScanInfoDto startScanInfoRes, Order order) {
        // Repair, complete denture and removable denture orders become PLANT when isPlanting reads
        // "1" and REPAIR otherwise; orthodontic orders map to ORTHODONTICS, and every other order
        // type leaves the field unset.
        if (order.getOrderType() == OrderTypeEnum.REPAIR.code
                || order.getOrderType() == OrderTypeEnum.COMPLETE_DENTURE.code
                || order.getOrderType() == OrderTypeEnum.REMOVABLE_DENTURE.code) {
            if ("1".equals(startScanInfoRes.getIsPlanting())) {
                startScanInfoRes.setOrderType(IntraoralOrderTypeEnum.PLANT.code);
            } else {
                startScanInfoRes.setOrderType(IntraoralOrderTypeEnum.REPAIR.code);
            }
        } else if (order.getOrderType() == OrderTypeEnum.ORTHODONTICS.code) {
            startScanInfoRes.setOrderType(IntraoralOrderTypeEnum.ORTHODONTICS.code);
        }
    }

    /**
     * Picks the program to launch by start type and pairs it with the parameters built for that
     * type. Type 0 prefers the ENTRY2 registry path and falls back to MINI_SOFT. Types 3 and 4 use
     * APP as it is, and every other type uses MINI_SOFT.
     */
    private ExeStartDto getScannerExeStart(String orderId, String filename, List<RegistryDto> registryList, Integer startType, String startVersion) {
        ExeStartDto exeStart = new ExeStartDto();
        Map<String, String> map = RegistryUtil.getInfo(registryList);
        String softPath = map.get(RegistryUtil.PATH);
        String app;
        String miniSoft = map.get(RegistryUtil.MINI_SOFT);
        if (startType == 0) {
            String entry = map.get(RegistryUtil.ENTRY2);
            // The entry is cut down to its part after the install path; for example, softPath
            // "C:/Soft/" and entry "C:/Soft/run.exe" give "run.exe". An entry equal to softPath
            // leaves an empty string, so MINI_SOFT is used instead.
            if (StringUtils.hasText(entry.substring(softPath.length()))) {
                app = entry.substring(softPath.length());
            } else {
                app = miniSoft.substring(softPath.length());
            }
        } else if (startType == 3 || startType == 4) {
            app = map.get(RegistryUtil.APP);
        } else {
            app = miniSoft.substring(softPath.length());
        }
        List<String> params = buildScannerStartExtraParam(softPath, orderId, filename, startType, startVersion);
        exeStart.setPath(softPath);
        exeStart.setName(app);
        exeStart.setExtraParamList(params);
        return exeStart;
    }

    private List<ScanStyleUnitDto> setScanParam(List<ScanStyleUnitDto> scanStyleUnits, OrderScanner orderScanner) {
        // Parses the start JSON stored by startScanner back into a StartScanInfoDto; a stored info
        // with no teeth returns null and leaves the defaults in place.
        StartScanInfoDto startScanInfoRes = JSON.parseObject(orderScanner.getScannerStart(), StartScanInfoDto.class);
        List<StartScanToothDto> toothList = startScanInfoRes.getToothList();
        if (ObjectUtils.isEmpty(toothList)) return null;

        List<ScanStyleUnitDto> scanStyleUnitsNew = new ArrayList<>();
        for (ScanStyleUnitDto scanStyleUnit : scanStyleUnits) {

            for (StartScanToothDto startScanToothRes : toothList) {
                StartScanToothInfoDto tooth = startScanToothRes.getTooth();
                // Matches by exact tooth string and converts the stored text values back to
                // integers; when several saved entries share the number, the last one wins.
                if (scanStyleUnit.getTooth().equals(tooth.getNumber())) {
                    scanStyleUnit.setPreToothScan(Integer.valueOf(tooth.getPreToothScan()));
                    scanStyleUnit.setGingivalScan(Integer.valueOf(tooth.getGingivalScan()));
                }
            }
            scanStyleUnitsNew.add(scanStyleUnit);
        }
        return scanStyleUnitsNew;
    }

    /**
     * Turns each style unit into a scan DTO with pre-tooth and gingival scan set to 0, and with
     * both preparation type and number copied from the unit.
     */
    public List<ScanStyleUnitDto> getScanStyleUnits(String orderId) {
        List<ScanStyleUnitDto> scanStyleUnits = new ArrayList<>();
        List<StyleUnit> list = styleUnitService.getStyleUnitByOrderId(orderId);
        for (StyleUnit unit : list) {
            ScanStyleUnitDto scanStyleUnit = new ScanStyleUnitDto();
            scanStyleUnit.setStyleType(unit.getStyleType());
            scanStyleUnit.setTooth(unit.getTooth());
            scanStyleUnit.setMaterialName(unit.getMaterialName());
            scanStyleUnit.setColorName(unit.getColorName());
            scanStyleUnit.setPreToothScan(0);
            scanStyleUnit.setGingivalScan(0);
            scanStyleUnit.setPreparationType(unit.getStyleType());

            scanStyleUnit.setNumber(unit.getTooth());
            // Only plant style types get their style type as implant type; all others get 0, which
            // is the value getStartScanInfoDto tests to choose a preparation type instead.
            if (StyleTypeUtil.isPlant(unit.getStyleType())) {
                scanStyleUnit.setImplantType(unit.getStyleType());
            } else {
                scanStyleUnit.setImplantType(0);
            }
            scanStyleUnits.add(scanStyleUnit);
        }
        return scanStyleUnits;
    }

    /**
     * 设置是否有蜡型以及嵌体贴面
     * 0-都没有 1-只有蜡型 2-只有嵌体贴面 3-两个都有
     */
    private void setShowSpecial(ScanInitRes scanInitRes, String orderId) {
        // Sets the special-type summary together with per-jaw flags for wax, abutment and
        // screw-retained units.
        List<StyleUnit> styleUnits = styleUnitService.getStyleUnitByOrderId(orderId);
        int hasInlayOrVeneer = 0, hasWax = 0; // 1 表示存在
        boolean up = false, down = false;
        for (StyleUnit unit : styleUnits) {
            int styleType = unit.getStyleType();
            // Inlay or veneer is checked first, so a unit that also counts as wax adds only to the
            // inlay-or-veneer flag.
            if (StyleTypeUtil.isInlay(styleType) || StyleTypeUtil.isVeneer(styleType)) {
                hasInlayOrVeneer = 1;
            } else if (StyleTypeUtil.isWax(styleType)) {
                hasWax = 1;
            }
            // The jaw comes from the last listed tooth, as in scanIntraoralInit. The per-jaw flags
            // are only ever set to true here, so any flag not set stays as the response was built.
            String[] temp = unit.getTooth().split(",");
            if (Integer.parseInt(temp[temp.length - 1]) > 30) {
                down = true;
                if (StyleTypeUtil.isWax(styleType)) {
                    scanInitRes.setIsDownWaxStyle(true);
                }
                if (styleType == ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_TYPE.code) {
                    scanInitRes.setIsDownAbutment(true);
                }
                if (styleType == ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_MANUAL_POSITIONING_TYPE.code) {
                    scanInitRes.setIsDownAbutmentManualPosition(true);
                }
                if (styleType == ToothEnum.TOOTH_SCREW_RETAINED_TYPE.code) {
                    scanInitRes.setIsDownScrewRetained(true);
                }
                if (styleType == ToothEnum.TOOTH_SCREW_RETAINED_MANUAL_POSITIONING_TYPE.code) {
                    scanInitRes.setIsDownScrewRetainedManualPosition(true);
                }
            }
            if (Integer.parseInt(temp[temp.length - 1]) < 30) {
                up = true;
                if (StyleTypeUtil.isWax(styleType)) {
                    scanInitRes.setIsUpWaxStyle(true);
                }
                if (styleType == ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_TYPE.code) {
                    scanInitRes.setIsUpAbutment(true);
                }
                if (styleType == ToothEnum.TOOTH_PERSONALIZE_ABUTMENT_MANUAL_POSITIONING_TYPE.code) {
                    scanInitRes.setIsUpAbutmentManualPosition(true);
                }
                if (styleType == ToothEnum.TOOTH_SCREW_RETAINED_TYPE.code) {

                    scanInitRes.setIsUpScrewRetained(true);
                }
                if (styleType == ToothEnum.TOOTH_SCREW_RETAINED_MANUAL_POSITIONING_TYPE.code) {
                    scanInitRes.setIsUpScrewRetainedManualPosition(true);
                }
            }
        }
        if (hasInlayOrVeneer == 1 && hasWax == 1) {
            scanInitRes.setShowSpecial(3);
        } else if (hasInlayOrVeneer == 1) {
            scanInitRes.setShowSpecial(2);
        } else if (hasWax == 1) {
            scanInitRes.setShowSpecial(1);
        } else {
            scanInitRes.setShowSpecial(0);
        }

        // isContraJaw is set only when both jaws occur; otherwise it is left untouched.
        if (up && down) {
            scanInitRes.setIsContraJaw(true);
        }
    }

    /**
     * Builds a 100-character key, each character chosen independently from CHAR_SET by a
     * SecureRandom index; a new SecureRandom is created on each call.
     */
    private String genEncryptionKey() {
        SecureRandom random = new SecureRandom();

        return IntStream.range(0, 100)
                .map(i -> random.nextInt(CHAR_SET.length()))
                .mapToObj(randomIndex -> String.valueOf(CHAR_SET.charAt(randomIndex)))
                .collect(Collectors.joining());
    }
}
