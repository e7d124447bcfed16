/*
 * Exports dental orders to another server and imports orders pushed from one, together with their
 * files, materials, tooth units, scans, design data and models. An export runs one order at a time
 * on the shared thread pool. For each order it posts the order's full detail to the target server
 * and records progress in a single shared progress object, which callers poll and which is also
 * pushed as messages. The two atomic flags tie the request threads to that worker: one rejects a
 * second export while one runs, and the other asks the loop to stop after the order it is on. An
 * import rebuilds the received records under a new order id, remaps materials to local ones and
 * copies files from the sender's MinIO into local storage.
 */
package com.prinono.dentalstation.service.impl;

import cn.hutool.core.lang.UUID;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.dto.DataExportDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.LocalImportUploadFileDto;
import com.prinono.dentalstation.entity.dto.OrderDetailExportDto;
import com.prinono.dentalstation.entity.dto.OrderExportDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.OrderScanner;
import com.prinono.dentalstation.entity.entity.mongo.StartSoftwareRecord;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.request.ExecuteExportReq;
import com.prinono.dentalstation.entity.request.OrderExportQueryReq;
import com.prinono.dentalstation.entity.request.OrderExportReq;
import com.prinono.dentalstation.entity.response.ExoExportRes;
import com.prinono.dentalstation.entity.response.OrderExportInfoRes;
import com.prinono.dentalstation.entity.response.OrderExportRes;
import com.prinono.dentalstation.frame.config.MinioConfig;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.DataExportService;
import com.prinono.dentalstation.service.LocalFileService;
import com.prinono.dentalstation.service.MessagePushService;
import com.prinono.dentalstation.service.OrderCadService;
import com.prinono.dentalstation.service.OrderFileService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.OrderScannerService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.StartSoftwareRecordService;
import com.prinono.dentalstation.service.StyleUnitService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class DataExportServiceImpl implements DataExportService {

    /**
     * True from the moment an export is accepted until the worker thread finishes its loop;
     * executeExport reads it to reject a second run, and orderImportStop reads it to decide
     * whether a stop request makes sense.
     */
    private volatile AtomicBoolean isExecuting = new AtomicBoolean(false);
    /**
     * Set by orderImportStop and read by the worker after each order. It is cleared only when the
     * worker sees it and ends the run, so it stays false while no export is running.
     */
    private volatile AtomicBoolean needStop = new AtomicBoolean(false);

    /**
     * Progress of the latest export, replaced by each executeExport and then mutated by the worker
     * thread; it stays after the run ends so status queries still see the last result, and it is
     * null before the first export.
     */
    private DataExportDto dataExport;

    @Autowired
    private OrderService orderService;
    @Autowired
    private OrderFileService orderFileService;
    @Autowired
    private StyleUnitService styleUnitService;
    @Autowired
    private OrderModelService orderModelService;
    @Autowired
    private UserMaterialService userMaterialService;
    @Autowired
    private OrderScannerService orderScannerService;
    @Autowired
    private OrderCadService orderCadService;
    @Autowired
    private OrderOperationService orderOperationService;
    @Autowired
    private ThreadPoolExecutor threadPoolExecutor;
    @Autowired
    private MessagePushService messagePushService;
    @Autowired
    private MinioService minioService;
    @Autowired
    private CloudPathService cloudPathService;
    @Autowired
    private StartSoftwareRecordService startSoftwareRecordService;
    @Autowired
    private LocalFileService localFileService;
    @Autowired
    private MinioConfig minioConfig;

    /**
     * Builds the exportable order list, asks the target server which order numbers it already
     * holds to set isSync, applies the optional isSync filter, then fills in scan upload status
     * for the orders that remain.
     */
    @Override
    public List<OrderExportRes> getOrderExportList(OrderExportQueryReq req) {
        OrderExportReq exportReq = BeanCopierUtil.copy(req, OrderExportReq.class);
        List<OrderExportDto> exportList = orderService.getOrderExportList(exportReq);
        // An empty query returns early, so the target server is not contacted and no connection
        // error can be raised.
        if (CollectionUtils.isEmpty(exportList)) {
            return Collections.emptyList();
        }
        List<OrderExportRes> list = BeanCopierUtil.copyList(exportList, OrderExportRes.class);
        // 设置是否同步信息
        setSyncInfo(list, req.getTargetServer());
        // 筛选是否同步订单
        if (req.getIsSync() != null) {
            // isSync is never null here because setSyncInfo has just set it on every item to true
            // or false.
            list = list.stream().filter(r -> r.getIsSync().equals(req.getIsSync())).collect(Collectors.toList());
        }
        // 设置扫描文件上传信息
        setScannerInfo(list);
        return list;
    }

    /**
     * Same lookup as the list above but keyed by order numbers; it neither contacts the target
     * server nor sets isSync.
     */
    @Override
    public List<OrderExportRes> orderExportListByOrderNums(List<String> orderNums) {
        List<OrderExportDto> exportList = orderService.orderExportListByOrderNums(orderNums);
        if (CollectionUtils.isEmpty(exportList)) {
            return Collections.emptyList();
        }
        List<OrderExportRes> list = BeanCopierUtil.copyList(exportList, OrderExportRes.class);
        setScannerInfo(list);
        return list;
    }

    /**
     * Snapshot of the shared flags and progress object; during a run the values may change right
     * after being read, because the worker keeps updating them.
     */
    @Override
    public OrderExportInfoRes getOrderExportInfo() {
        OrderExportInfoRes res = new OrderExportInfoRes();
        res.setIsExecuting(isExecuting.get());
        res.setIsStopping(needStop.get());
        res.setDataExportInfo(dataExport);
        return res;
    }

    /**
     * Starts an asynchronous export and returns at once with the new progress object, which the
     * worker then updates in place.
     */
    @Override
    public DataExportDto executeExport(ExecuteExportReq req) {
        // Only one export may run at a time because the progress object and the flags are single
        // shared instances.
        if (isExecuting.get()) {
            throw GlobalException.except(StateCode.EXPORT_ALREADY_EXECUTING);
        }
        try {
            isExecuting.set(true);
            // 初始化全局单例, 防止状态错误
            dataExport = new DataExportDto();
            dataExport.setTotal(req.getOrderNumList().size());
            dataExport.setIsFailed(Boolean.FALSE);
            dataExport.setFinishCount(0);
            dataExport.setErrorOrderNums(new ArrayList<>());
            // Keeps the part before the first colon, so a target of host:port is stored as host.
            dataExport.setServerIp(req.getTargetServer().split(":")[0]);
            // The worker resets isExecuting itself when its loop ends, so on success this method
            // leaves the flag set.
            threadPoolExecutor.execute(() -> {
                doExecuteExport(req);
            });
        } catch (Exception e) {
            // Reached only if setup or submission to the pool throws; it releases the flag so a
            // later export can start.
            isExecuting.set(false);
            log.error("执行数据导出失败, e: ", e);
            throw e;
        }
        return dataExport;
    }

    /**
     * Receives an order posted by another server. Any existing order with the same order number is
     * deleted first, then the order is rebuilt. Every failure is rethrown as a code-500
     * GlobalException carrying the original message.
     */
    @Override
    public void orderImport(OrderDetailExportDto exportDto) {
        try {
            checkAndCleanBeforeImport(exportDto);
            doOrderImport(exportDto);
        } catch (Exception e) {
            throw GlobalException.except(500, "订单导入失败: " + e.getMessage());
        }
    }

    /**
     * Returns false when a stop was requested and the running export will end after its current
     * order; returns true when nothing is running, and in that case it sets no flag.
     */
    @Override
    public boolean orderImportStop() {
        if (isExecuting.get()) {
            needStop.set(true);
            return false;
        }
        return true;
    }

    @Override
    public OrderDetailExportDto getLocalExportInfo(String orderId) {
        OrderDetailExportDto detail = orderService.getOrderExportDetailById(orderId);
        if (detail == null) {
            throw GlobalException.except(StateCode.ORDER_NOT_EXISTS);
        }
        // Orders whose scan upload status is 1 or 3 are rejected; the error message describes
        // these as uploading or upload failed. The same check guards server exports.
        if (detail.getOrderScanner() != null &&
            detail.getOrderScanner().getUploadStatus() != null &&
                (detail.getOrderScanner().getUploadStatus() == 1 ||
                         detail.getOrderScanner().getUploadStatus() == 3)) {
            throw GlobalException.except(500, "扫描文件状态不能是上传中或上传失败");
        }
        return detail;
    }

    /**
     * Saves an order from a local import under a new id and returns that id. Unlike orderImport,
     * it does not delete an order with the same number and copies no files, so the stored file
     * paths are kept exactly as received.
     */
    @Override
    public String importLocalOrder(OrderDetailExportDto req) {
        String oldOrderId = req.getOrder().getId();
        // 保存订单
        doSaveOrder(req);
        // 保存其他
        doSaveOther(req, oldOrderId);
        // 记录订单操作
        orderOperationService.recordLocalImport(req.getOrder().getId());
        // 记录已同步完成
        orderService.updateOrderSyncComplete(req.getOrder().getId());
        // 推送新订单消息
        messagePushService.orderNewsPushAllByOrder(req.getOrder());
        return req.getOrder().getId();
    }

    /**
     * Uploads each local file to a cloud name derived from its filename and returns the results in
     * input order; an empty input gives an empty list.
     */
    @Override
    public List<LocalFileDto> localImportUploadTask(List<LocalImportUploadFileDto> files) {
        List<LocalFileDto> list = new ArrayList<>();
        for (LocalImportUploadFileDto file : files) {
            String cloudName = cloudPathService.getLocalOrderImportPath(file.getFilename());
            LocalFileDto localFileDto = localFileService.commonFileUpload(file.getLocalPath(), cloudName);
            list.add(localFileDto);
        }
        return list;
    }

    /**
     * Gathers the design info, scan models and margin line for one order into one response; each
     * part is looked up separately by order id.
     */
    @Override
    public ExoExportRes getExoExportInfo(String orderId) {
        ExoExportRes res = new ExoExportRes();
        res.setDesignInfo(orderCadService.getCadDesignInfo(orderId));
        res.setScanModels(orderModelService.getScanModels(orderId));
        res.setMarginLine(orderModelService.getMarginLine(orderId));
        return res;
    }

    /**
     * Steps must run in this order: saving the order replaces its id, the file transfer rewrites
     * paths on the received objects, and only then does doSaveOther persist those objects with the
     * new order id and the new paths.
     */
    private void doOrderImport(OrderDetailExportDto export) throws IOException {
        // The exported id is read before doSaveOrder clears it.
        String oldOrderId = export.getOrder().getId();
        // 保存订单
        doSaveOrder(export);
        // 传输文件
        doTransferFile(export);
        // 保存其他
        doSaveOther(export, oldOrderId);
        // 记录订单操作
        orderOperationService.recordImport(export.getOrder().getId());
        // 记录已同步完成
        orderService.updateOrderSyncComplete(export.getOrder().getId());
        // 推送新订单消息
        messagePushService.orderNewsPushAllByOrder(export.getOrder());
    }

    /**
     * Stores the received order as a new record. Fields that refer to the sending side (customer,
     * operation staff, the expatriate-out flag, backup status) are cleared, and the creation time
     * is reset to now.
     */
    private void doSaveOrder(OrderDetailExportDto export) {
        Order order = export.getOrder();
        // Clearing the id makes save create a record; later steps read the id back from this same
        // object.
        order.setId(null);
        order.setCustomerId(null);
        order.setOperationStaffId(null);
        order.setOperationStaffName(null);
        order.setIsExpatriateOut(null);
        order.setBackupStatus(null);
        // The order stays marked not sync-complete until the caller finishes the remaining steps
        // and calls updateOrderSyncComplete.
        order.setIsSyncComplete(Boolean.FALSE);
        order.setGmtCreate(DateUtil.nowByStamp());
        orderService.save(order);
    }

    /**
     * Saves the child records of the received order. Each record's id is cleared and its orderId
     * is pointed at the new order. Materials are resolved first because tooth units and models
     * refer to them by the sender's material id.
     */
    private void doSaveOther(OrderDetailExportDto export, String oldOrderId) {
        Order order = export.getOrder();
        String orderId = order.getId();
        // 保存订单文件
        if (!CollectionUtils.isEmpty(export.getOrderFileList())) {
            for (OrderFile orderFile : export.getOrderFileList()) {
                orderFile.setId(null);
                orderFile.setOrderId(orderId);
            }
            orderFileService.saveBatch(export.getOrderFileList());
        }
        // 保存我的材质
        Map<String, UserMaterial> mMap = new HashMap<>();
        // mMap maps the sender's material id to a local material. For example, sender material m1
        // that matches an existing local material L stores m1→L, and any unit using m1 is relinked
        // to L's id.
        if (!CollectionUtils.isEmpty(export.getUserMaterialList())) {
            for (UserMaterial material : export.getUserMaterialList()) {
                // 检查是否存在
                UserMaterial localMaterial = userMaterialService.getByOne(material.getShapeType(),
                                                                  material.getMaterialName(),
                                                                  material.getBrand(),
                                                                  material.getCategory());
                // A match needs the same shape type, material name, brand and category; a matched
                // material is reused, so no duplicate is saved.
                if (localMaterial != null) {
                    mMap.put(material.getId(), localMaterial);
                } else {
                    // The unmatched material is saved as a copy that counts as a user material,
                    // not a system default; the map key still uses the sender's id read from the
                    // original object.
                    UserMaterial copy = BeanCopierUtil.copy(material, UserMaterial.class);
                    copy.setId(null);
                    copy.setSysId(null);
                    copy.setIsSysDefault(Boolean.FALSE);
                    copy.setGmtCreate(DateUtil.nowByStamp());
                    copy.setGmtModified(copy.getGmtCreate());
                    copy.setIsDelete(Boolean.FALSE);
                    userMaterialService.save(copy);
                    mMap.put(material.getId(), copy);
                }
            }
        }
        // 保存牙位
        if (!CollectionUtils.isEmpty(export.getStyleUnitList())) {
            for (StyleUnit unit : export.getStyleUnitList()) {
                // A unit whose material id is absent from mMap, including every unit when no
                // materials were sent, has its material link cleared.
                UserMaterial userMaterial = mMap.get(unit.getUserMaterialId());
                unit.setId(null);
                unit.setOrderId(orderId);
                if (userMaterial != null) {
                    unit.setUserMaterialId(userMaterial.getId());
                    unit.setMaterialName(userMaterial.getMaterialName());
                    unit.setUserMaterialName(userMaterial.getUserMaterialName());
                } else {
                    // Only the id is cleared here; the unit keeps whatever materialName and
                    // userMaterialName it arrived with.
                    unit.setUserMaterialId(null);
                }
            }
            styleUnitService.saveBatch(export.getStyleUnitList());
        }
        // 保存开启软件记录
        if (!CollectionUtils.isEmpty(export.getStartSoftwareRecordList())) {
            for (StartSoftwareRecord record : export.getStartSoftwareRecordList()) {
                record.setId(null);
                record.setOrderId(orderId);
                // Staff ids from the sending side have no meaning locally, so every record gets
                // the fixed staff id "-1".
                record.setStaffId("-1");
            }
            startSoftwareRecordService.saveBatch(export.getStartSoftwareRecordList());
        }
        // 保存扫描文件
        if (export.getOrderScanner() != null) {
            export.getOrderScanner().setId(null);
            export.getOrderScanner().setOrderId(orderId);
            orderScannerService.save(export.getOrderScanner());
        }
        // 保存设计数据
        if (export.getOrderCad() != null) {
            export.getOrderCad().setId(null);
            export.getOrderCad().setOrderId(orderId);
            export.getOrderCad().setLastDesignStaffId(null);
            export.getOrderCad().setGmtCreate(order.getGmtCreate());
            orderCadService.save(export.getOrderCad());
        }
        // 保存模型数据
        if (!CollectionUtils.isEmpty(export.getOrderModelList())) {
            for (OrderModel orderModel : export.getOrderModelList()) {
                UserMaterial userMaterial = mMap.get(orderModel.getUserMaterialId());
                orderModel.setId(null);
                orderModel.setOrderId(orderId);
                // Tooth units were just saved under new ids, so the sender's style unit ids would
                // not match and are cleared.
                orderModel.setStyleUnitId(null);
                orderModel.setUserMaterialId(userMaterial != null ? userMaterial.getId() : null);
                // CAM and CNC status restart at 0 and the cache path is dropped, so machining
                // state does not carry over from the sender.
                orderModel.setCamStatus(0);
                orderModel.setCncStatus(0);
                orderModel.setGmtCreate(order.getGmtCreate());
                orderModel.setCachePath(null);
            }
            orderModelService.saveBatch(export.getOrderModelList());
        }
    }

    /**
     * Copies every referenced file from the sender's MinIO through a temporary file into local
     * storage and rewrites each path on the received objects. Entries with blank paths are
     * skipped. It must run inside an HTTP request, because the source host is read from the
     * request.
     */
    private void doTransferFile(OrderDetailExportDto exportDto) throws IOException {
        String orderId = exportDto.getOrder().getId();
        // The source is the requesting host's address combined with this server's own configured
        // MinIO port, so the sender is expected to use the same port.
        String endpoint = "http://" + SecurityContext.getRequest().getRemoteAddr() + ":" + minioConfig.getPort();
        List<File> cleanFileList = new ArrayList<>();
        // 传输订单文件
        if (!CollectionUtils.isEmpty(exportDto.getOrderFileList())) {
            for (OrderFile orderFile : exportDto.getOrderFileList()) {
                if (!StringUtils.hasText(orderFile.getUrl())) {
                    continue;
                }
                // Order files keep their original path under sync/ plus a new hyphen-free UUID, so
                // repeated imports of the same file never overwrite each other.
                String newUrl = "sync/"+ UUID.fastUUID().toString(true) + "/" + orderFile.getUrl();
                File tempFile = Files.createTempFile("temp", ".tmp").toFile();
                cleanFileList.add(tempFile);
                // Each file is downloaded completely before it is uploaded, so one temporary file
                // per file is created and kept until the end.
                minioService.download(endpoint, orderFile.getUrl(), tempFile);
                minioService.upload(tempFile, newUrl);
                orderFile.setUrl(newUrl);
            }
        }
        // 传输扫描文件
        if (exportDto.getOrderScanner() != null && StringUtils.hasText(exportDto.getOrderScanner().getExoScanFile())) {
            OrderScanner scanner = exportDto.getOrderScanner();
            // Scan and model files get a new cloud path derived from the old path and the new
            // order id.
            String newCloudPath = cloudPathService.getNewCloudPath(scanner.getExoScanFile(), orderId);
            File tempFile = Files.createTempFile("temp", ".tmp").toFile();
            cleanFileList.add(tempFile);
            minioService.download(endpoint, scanner.getExoScanFile(), tempFile);
            minioService.upload(tempFile, newCloudPath);
            scanner.setExoScanFile(newCloudPath);
        }
        // 传输模型文件
        if (!CollectionUtils.isEmpty(exportDto.getOrderModelList())) {
            for (OrderModel orderModel : exportDto.getOrderModelList()) {
                if (!StringUtils.hasText(orderModel.getPath())) {
                    continue;
                }
                String newCloudPath = cloudPathService.getNewCloudPath(orderModel.getPath(), orderId);
                File tempFile = Files.createTempFile("temp", ".tmp").toFile();
                cleanFileList.add(tempFile);
                minioService.download(endpoint, orderModel.getPath(), tempFile);
                minioService.upload(tempFile, newCloudPath);
                orderModel.setPath(newCloudPath);
                // CAD模型截图
                if (orderModel.getType() == ModelTypeEnum.CAD_MODEL.code &&
                        StringUtils.hasText(orderModel.getCadModelScreenshots())) {
                    // Only models of CAD_MODEL type have their screenshot copied; screenshot paths
                    // on other model types are left unchanged.
                    String newPicPath = cloudPathService.getNewCloudPath(orderModel.getCadModelScreenshots(), orderId);
                    File tempPic = Files.createTempFile("temp", ".tmp").toFile();
                    cleanFileList.add(tempPic);
                    minioService.download(endpoint, orderModel.getCadModelScreenshots(), tempPic);
                    minioService.upload(tempPic, newPicPath);
                    orderModel.setCadModelScreenshots(newPicPath);
                }
            }
        }
        // Temporary files are deleted only here, after every transfer has succeeded.
        cleanFileList.forEach(FileUtil::deleteSneakyThrow);
    }

    /**
     * Keeps order numbers unique on import: an existing order with the same number is fully
     * deleted and clients are sent a DELETE_ORDER message for its id.
     */
    private void checkAndCleanBeforeImport(OrderDetailExportDto exportDto) {
        Order order = exportDto.getOrder();
        Order oldOrder = orderService.getByOrderNum(order.getOrderNum());
        if (oldOrder != null) {
            log.info("订单存在, 执行清理, orderNum: {}", oldOrder.getOrderNum());
            orderService.realDelete(oldOrder.getId());
            messagePushService.orderNewsPushAll(MessageType.DELETE_ORDER, Collections.singletonList(oldOrder.getId()));
        }
    }

    /**
     * Worker loop. Each order is exported in list order, and a failure is recorded and pushed
     * without stopping the loop. A stop request takes effect only after the current order has
     * finished.
     */
    private void doExecuteExport(ExecuteExportReq req) {
        String url = req.getTargetServer() + "/dataQuery/orderExport";
        for (int i = 0; i < req.getOrderNumList().size(); i++) {
            String orderNum = req.getOrderNumList().get(i);
            // 执行导出
            try {
                doExecuteExport(url, orderNum);
                // finishCount advances only on success and is set to the position reached. For
                // example, with orders A, B, C where B fails, the count goes 1, stays 1, then
                // becomes 3, and errorOrderNums holds B.
                dataExport.setFinishCount(i + 1);
                messagePushService.pushOrderExportUpdate(dataExport);
            } catch (GlobalException ge) {
                log.error("导出发生业务异常, orderNum: {}, e: ", orderNum, ge);
                dataExport.getErrorOrderNums().add(orderNum);
                messagePushService.pushOrderExportException(dataExport, ge);
            } catch (Exception e) {
                log.error("导出发生异常, orderNum: {}, e: ", orderNum, e);
                dataExport.getErrorOrderNums().add(orderNum);
                messagePushService.pushOrderExportError(dataExport, e);
            }
            // 中途中断
            if (needStop.get()) {
                // The order in progress always finishes; the remaining orders are neither sent nor
                // added to the error list.
                break;
            }
        }
        // 发送消息推送
        if (needStop.get()) {
            // A stopped run clears both flags and pushes a stop message; isFailed is not updated
            // on this path.
            isExecuting.set(false);
            needStop.set(false);
            messagePushService.pushOrderExportStop();
        } else {
            isExecuting.set(false);
            // A finished run is marked failed if even one order failed; the successful orders stay
            // exported on the target server.
            if (!dataExport.getErrorOrderNums().isEmpty()) {
                dataExport.setIsFailed(Boolean.TRUE);
            }
            messagePushService.pushOrderExportFinish(dataExport);
        }
    }

    /**
     * Sends one order. It loads the full export detail by order number, applies the same scan
     * status check as getLocalExportInfo, and posts it to the target.
     */
    private void doExecuteExport(String url, String orderNum) {
        // 获取订单导出信息
        OrderDetailExportDto detail = orderService.getOrderExportDetail(orderNum);
        if (detail == null) {
            throw GlobalException.except(StateCode.ORDER_NOT_EXISTS);
        }
        if (detail.getOrderScanner() != null &&
            detail.getOrderScanner().getUploadStatus() != null &&
                (detail.getOrderScanner().getUploadStatus() == 1 ||
                         detail.getOrderScanner().getUploadStatus() == 3)) {
            throw GlobalException.except(500, "扫描文件状态不能是上传中或上传失败");
        }
        // 导出订单
        String post = HttpUtil.post(url, JSON.toJSONString(detail), 60000);
        JSONObject jsonObject = JSON.parseObject(post);
        Integer code = jsonObject.getInteger("code");
        String msg = jsonObject.getString("msg");
        // A response whose code is not 200 becomes a GlobalException carrying the remote msg. A
        // response with no code fails when the value is unboxed, and the loop records that as a
        // general error.
        if (code != 200) {
            log.error("对方服务器响应错误信息, msg: {}", msg);
            throw GlobalException.except(500, msg);
        }
    }

    /**
     * Sets each order's scan upload status. Orders whose scanner is at status 1 or 3 get that
     * status, and every other order gets 2.
     */
    private void setScannerInfo(List<OrderExportRes> list) {
        List<String> orderIds = list.stream().map(OrderExportDto::getId).collect(Collectors.toList());
        List<OrderScanner> uploadingList = orderScannerService.getByUploadStatus(orderIds, Arrays.asList(1, 3));
        // Collectors.toMap throws IllegalStateException if two scanner records share an order id,
        // so the query is expected to return at most one per order.
        Map<String, Integer> orderIdUploadStatusMap = uploadingList.stream()
                .collect(Collectors.toMap(OrderScanner::getOrderId, s -> s.getUploadStatus() == 0 ? 2: s.getUploadStatus()));
        for (OrderExportRes item : list) {
            Integer status = orderIdUploadStatusMap.get(item.getId());
            // Orders without a matching scanner record, including orders with no scanner at all,
            // default to 2.
            status = status == null ? 2 : status;
            item.setUploadStatus(status);
        }
    }

    /**
     * Marks which orders the target server already holds. It posts the deduplicated set of local
     * order numbers and treats every number in the returned data array as already synced. For
     * example, if local orders are A, B, C and the server returns ["B"], then only B has isSync
     * true.
     */
    private void setSyncInfo(List<OrderExportRes> list, String targetServer) {
        String url = targetServer + "/dataQuery/orderNumFilter";
        Set<String> orderNums = list.stream().map(OrderExportDto::getOrderNum).collect(Collectors.toSet());
        String body;
        try {
            // The 3-second timeout keeps the list query responsive; a connection failure is
            // reported as SERVER_CONNECT_ERROR.
            body = HttpUtil.post(url, JSON.toJSONString(orderNums), 3000);
        } catch (Exception e) {
            log.error("查询远端服务器过滤订单号失败, e: ", e);
            throw GlobalException.except(StateCode.SERVER_CONNECT_ERROR);
        }
        JSONObject jsonObject = JSON.parseObject(body);
        String data = jsonObject.getString("data");
        // A missing or blank data field is treated as a target server error; an empty JSON array
        // still passes and marks every order unsynced.
        if (!StringUtils.hasText(data)) {
            throw GlobalException.except(StateCode.TARGET_SERVER_ERROR);
        }
        List<String> remoteOderNums = JSONArray.parseArray(data, String.class);
        Set<String> orderNumSets = new HashSet<>(remoteOderNums);
        // Lookup goes through a HashSet, so each order's membership check takes constant time.
        for (OrderExportRes res : list) {
            res.setIsSync(orderNumSets.contains(res.getOrderNum()));
        }
    }
}
