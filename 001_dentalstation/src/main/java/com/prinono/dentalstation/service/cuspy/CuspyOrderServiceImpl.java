/*
 * Dispatches a dental order to the Cuspy service and syncs its results back into local MongoDB
 * records. Creating or resaving an order stores a CuspyOrder and its sent style units, then a pool
 * thread runs transferOrder. That method checks the Up3d account, copies order pictures and scan
 * files into cloud storage and sends the order by RPC; it records the reached stage in
 * cuspyOrderStep and marks the record FAILED with an error code when any stage throws.
 * receiveCuspyOrder polls the remote side by order number, and fillCuspyOrder moves a MAKING or
 * MAKING2 record on to MAKING2, REJECT, CANCEL or FINISH; finishing imports the returned CAD files
 * as OrderModel records. Each status change is followed by an operation log entry and a message
 * push.
 */
package com.prinono.dentalstation.service.cuspy;

import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson.JSON;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.dto.MaterialDto;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyModelReceiveDto;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyOrderReceiveDto;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyOrderSendDto;
import com.prinono.dentalstation.entity.dto.cuspy.CuspyToothReceiveDto;
import com.prinono.dentalstation.entity.entity.mongo.DesignParam;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.cuspy.CuspyOrder;
import com.prinono.dentalstation.entity.entity.mongo.cuspy.CuspyStyleUnit;
import com.prinono.dentalstation.entity.entity.mongo.up3d.Up3dUser;
import com.prinono.dentalstation.entity.enums.CuspyOrderStatusEnum;
import com.prinono.dentalstation.entity.enums.CuspyOrderStepEnum;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.enums.OrderOptType;
import com.prinono.dentalstation.entity.enums.TechEnum;
import com.prinono.dentalstation.entity.request.SaveCuspyOrderReq;
import com.prinono.dentalstation.entity.response.CuspyOrderDetailRes;
import com.prinono.dentalstation.entity.response.CuspyStyleUnitItemRes;
import com.prinono.dentalstation.frame.ali.AliossService;
import com.prinono.dentalstation.frame.config.Up3dConfig;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.model.ExpatriateErrorCode;
import com.prinono.dentalstation.frame.model.ExpatriateException;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.frame.transfer.Transfer;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.CuspyOrderService;
import com.prinono.dentalstation.service.CuspyParamBuildService;
import com.prinono.dentalstation.service.CuspyStyleUnitService;
import com.prinono.dentalstation.service.DesignParamService;
import com.prinono.dentalstation.service.MessagePushService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.Up3dService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.service.rpc.RpcCuspyService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.FileUtil;
import com.prinono.dentalstation.util.MapUtil;
import com.prinono.dentalstation.util.PathUtil;
import com.prinono.dentalstation.util.SerialNoUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 口腔云-外派
 */
@Slf4j
@Service
public class CuspyOrderServiceImpl extends ServiceImpl<CuspyOrder> implements CuspyOrderService {

    /**
     * Statuses that count as an active dispatch: checkCuspyOrderCreate refuses a new dispatch
     * while any record of the order has one of them, and getExpatriatingByOrderIds filters on
     * them. FAILED is included, so a failed dispatch must be resaved or cancelled before the same
     * order can be dispatched again.
     */
    private final List<Integer> inProgressStatus = Arrays.asList(CuspyOrderStatusEnum.MAKING.code, CuspyOrderStatusEnum.FAILED.code, CuspyOrderStatusEnum.MAKING2.code);

    @Autowired
    private CuspyStyleUnitService cuspyStyleUnitService;

    /**
     * Runs transferOrder off the request thread, so saveCuspyOrder and resaveCuspyOrder return
     * before any file is moved; callers see the outcome only through the record's status and step.
     */
    @Autowired
    private ThreadPoolExecutor threadPoolExecutor;

    @Autowired
    private DesignParamService designParamService;

    @Autowired
    private CuspyParamBuildService cuspyParamBuildService;

    @Autowired
    private Transfer transfer;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private MinioService minioService;

    @Autowired
    private AliossService aliossService;

    @Autowired
    private CloudPathService cloudPathService;

    @Autowired
    private Up3dConfig up3dConfig;

    @Autowired
    private OrderOperationService orderOperationService;

    @Autowired
    private MessagePushService messagePushService;

    @Autowired
    private OrderService orderService;

    @Autowired
    private UserMaterialService userMaterialService;

    @Autowired
    private Up3dService up3dService;

    /**
     * Remote endpoint for sending, polling and cancelling dispatched orders; all three calls
     * identify orders by the orderNum generated in buildCuspyOrder.
     */
    @Resource
    private RpcCuspyService rpcCuspyService;

    @Override
    public void saveCuspyOrder(SaveCuspyOrderReq req) {
        // check
        checkCuspyOrderCreate(req.getOrderId());

        // build
        CuspyOrder cuspyOrder = buildCuspyOrder(req);
        // Saving first assigns the id that the style units and the async transfer refer to.
        save(cuspyOrder);

        for (CuspyStyleUnit cuspyStyleUnit : req.getCuspyStyleUnitList()) {
            // Clearing the id makes each unit a new record even if the request carried ids; belong
            // type 1 is the value getCuspyOrderDetail and getSendMaterialList read back as the
            // sent list.
            cuspyStyleUnit.setId(null);
            cuspyStyleUnit.setCuspyOrderId(cuspyOrder.getId());
            cuspyStyleUnit.setBelongType(1);
        }
        cuspyStyleUnitService.saveSendStyleUnit(cuspyOrder.getId(), req.getCuspyStyleUnitList());

        // Flags the parent order as dispatched before the log and push, so both already see the
        // new dispatch.
        orderService.updateOrderExpatriate(req.getOrderId());
        // 日志、推送
        orderOperationService.recordCuspyOrder(cuspyOrder.getOrderId(), OrderOptType.CUSPY_ORDER_CREATE.code, cuspyOrder.getId());
        messagePushService.pushCuspyOrderInfo(cuspyOrder);

        // transfer
        threadPoolExecutor.execute(() -> transferOrder(cuspyOrder));
    }

    private void checkCuspyOrderCreate(String orderId) {
        // An order with no earlier dispatch, or only dispatches in FINISH, CANCEL or REJECT,
        // passes; one matching record in an in-progress status is enough to reject.
        List<CuspyOrder> orderList = getByOrderId(orderId);
        if (CollectionUtils.isEmpty(orderList)) {
            return;
        }
        for (CuspyOrder cuspyOrder : orderList) {
            if (inProgressStatus.contains(cuspyOrder.getCuspyOrderStatus())) {
                throw GlobalException.except(StateCode.CUSPY_ORDER_EXISTS);
            }
        }
    }

    @Override
    public void resaveCuspyOrder(String cuspyOrderId) {
        // The reset runs before the read so the pushed info already shows MAKING with no error;
        // the transfer then restarts from the picture stage, repeating stages that had succeeded.
        eraseCuspyOrderErrorInfo(cuspyOrderId);

        CuspyOrder cuspyOrder = getById(cuspyOrderId);
        orderOperationService.recordCuspyOrder(cuspyOrder.getOrderId(), OrderOptType.CUSPY_ORDER_CREATE.code, cuspyOrder.getId());
        messagePushService.pushCuspyOrderInfo(cuspyOrder);

        threadPoolExecutor.execute(() -> transferOrder(cuspyOrder));
    }

    @Override
    public void transferOrder(CuspyOrder cuspyOrder) {
        // Every stage wraps its own failure in an ExpatriateException with a stage-specific code;
        // any other exception, such as one from a failed write in a catch block, falls into the
        // second branch and is stored as UNKNOWN.
        boolean errorFlag = false;
        try {
            // 获取当前口腔云账号
            Up3dUser up3dUser = checkAndGetUp3dUser();
            // 上传订单图片
            transferOrderPicture(cuspyOrder.getId(), cuspyOrder.getOrderPictureList());
            // 上传扫描文件
            transferScanFile(cuspyOrder.getId(), cuspyOrder.getOrderId());
            // 发送口腔云订单
            sendCuspyOrder(cuspyOrder.getId(), up3dUser);
        } catch (ExpatriateException e) {
            updateCuspyOrderError(cuspyOrder.getId(), e.getCode(), e.getMessage());
            errorFlag = true;
        } catch (Exception e) {
            updateCuspyOrderError(cuspyOrder.getId(), ExpatriateErrorCode.UNKNOWN.code, e.getMessage());
            errorFlag = true;
        }
        if (errorFlag) {
            // Re-read so the failure log and push carry the FAILED status and error fields just
            // written, not the stale captured object.
            CuspyOrder cuspy = getById(cuspyOrder.getId());
            orderOperationService.recordCuspyOrder(cuspy.getOrderId(), OrderOptType.CUSPY_ORDER_FAILED.code, cuspy.getId());
            messagePushService.pushCuspyOrderInfo(cuspy);
        }
    }

    @Override
    public void transferOrderPicture(String cuspyOrderId, List<String> pictureList) {
        try {
            // The step is written only after every picture has been transferred, so a failure
            // leaves the previous step value on the record; an empty or null list still advances
            // the step.
            CuspyOrder update = new CuspyOrder();
            update.setId(cuspyOrderId);
            update.setCuspyOrderStep(CuspyOrderStepEnum.TRANSFER_PICTURE.code);
            if (CollectionUtils.isEmpty(pictureList)) {
                updateById(update);
                return;
            }

            List<String> uploadedList = new ArrayList<>();
            for (String minioPath : pictureList) {
                // Each MinIO path becomes a URL, and the list of URLs is stored alongside the
                // originals in the same order.
                String picOss = transfer.transferMinioToUrl(minioPath);
                uploadedList.add(picOss);
            }
            update.setOrderPictureOssList(uploadedList);
            updateById(update);
        } catch (Exception e) {
            log.error("外派上传订单文件失败, cuspyOrderId: {}, exception: ", cuspyOrderId, e);
            throw ExpatriateException.except(ExpatriateErrorCode.PICTURE_TRANSFER_FAILED, e);
        }
    }

    @Override
    public void transferScanFile(String cuspyOrderId, String orderId) {
        // Collects the local temp files and folders that the finally block deletes, whether the
        // upload succeeds or fails.
        List<File> cleanList = new ArrayList<>();
        try {
            CuspyOrder cuspyOrder = new CuspyOrder();
            cuspyOrder.setId(cuspyOrderId);
            cuspyOrder.setCuspyOrderStep(CuspyOrderStepEnum.TRANSFER_SCAN_FILE.code);

            List<OrderModel> scanFiles = orderModelService.getScanFile(orderId);
            if (CollectionUtils.isEmpty(scanFiles)) {
                // A missing scan is reported as SCAN_FILE_TRANSFER_FAILED by the catch below.
                throw new RuntimeException("没有扫描文件");
            }

            File file;
            // Only the first scan file's type is checked: if it is a scan model or scan oral file,
            // that single file is sent as is and any others are ignored; otherwise every scan file
            // is downloaded into one folder and zipped.
            if (scanFiles.get(0).getType() == ModelTypeEnum.SCAN_MODEL.code || scanFiles.get(0).getType() == ModelTypeEnum.SCAN_ORAL.code) {
                OrderModel scanFile = scanFiles.get(0);
                Path tempDir = Files.createTempDirectory("tempDir");
                file = tempDir.resolve(scanFile.getName()).toFile();
                minioService.download(scanFile.getPath(), file);
            } else {
                Path tempFolder = Files.createTempDirectory("output_");
                for (OrderModel scanFile : scanFiles) {
                    // Files are stored under their path's file name, so two scan files with the
                    // same name in different paths would overwrite each other in the folder.
                    File f = tempFolder.resolve(PathUtil.getFilename(scanFile.getPath())).toFile();
                    minioService.download(scanFile.getPath(), f);
                }
                cleanList.add(tempFolder.toFile());
                // 打包成zip文件
                file = ZipUtil.zip(tempFolder.toFile().getAbsoluteFile());
            }
            cleanList.add(file);

            // The same file name is used in both stores; MinIO gets an order-specific path, OSS a
            // path built from the name alone.
            String minioPath = cloudPathService.getExpatriateMinioPath(orderId, file.getName());
            String ossPath = cloudPathService.getExpatriateAliossPath(file.getName());
            minioService.upload(file, minioPath);
            aliossService.upload(file, ossPath);
            cuspyOrder.setScanFile(minioPath);
            cuspyOrder.setScanFileOss(ossPath);
            cuspyOrder.setScanFileSize(file.length());
            cuspyOrder.setScanFileName(file.getName());
            // The step, both paths, the size and the name are saved together, only after both
            // uploads succeed.
            updateById(cuspyOrder);
            log.info("传送文件, minioPath: {}, ossPath: {}", minioPath, ossPath);
        } catch (Exception e) {
            log.error("外派上传扫描文件失败, cuspyOrderId: {}, exception: ", cuspyOrderId, e);
            throw ExpatriateException.except(ExpatriateErrorCode.SCAN_FILE_TRANSFER_FAILED, e);
        } finally {
            cleanList.forEach(FileUtil::deleteSneakyThrow);
        }
    }

    @Override
    public void sendCuspyOrder(String cuspyOrderId, Up3dUser up3dUser) {
        try {
            // The payload is built from the stored record, so it depends on the picture URLs and
            // scan file paths written by the two earlier stages.
            CuspyOrderSendDto cuspyOrderSend = cuspyParamBuildService.buildCuspyOrderSend(cuspyOrderId);
            rpcCuspyService.sendOrder(cuspyOrderSend);
            CuspyOrder update = new CuspyOrder();
            update.setId(cuspyOrderId);
            // SEND_ORDER is recorded only after the RPC returns; cancelCuspyOrder relies on this
            // step to know the remote side holds the order.
            update.setCuspyOrderStep(CuspyOrderStepEnum.SEND_ORDER.code);
            // The environment stored here is what getNotSyncCuspyOrder filters on, so each
            // environment only syncs the orders it sent itself.
            update.setEnv(up3dConfig.getEnv());
            updateById(update);
        } catch (Exception e) {
            log.error("订单发送到cuspy失败, cuspyOrderId: {}, exception: ", cuspyOrderId, e);
            throw ExpatriateException.except(ExpatriateErrorCode.SEND_ORDER_FAILED, e);
        }
    }

    @Override
    public List<CuspyOrder> getByOrderId(String orderId) {
        // Returns every dispatch of the order in any status, including deleted ones, since no
        // isDelete filter is applied.
        return lambdaQuery()
                .eq(CuspyOrder::getOrderId, orderId)
                .list();
    }

    @Override
    public List<CuspyOrder> getByOrderIds(Set<String> orderIds) {
        return lambdaQuery()
                .in(CuspyOrder::getOrderId, orderIds)
                .list();
    }

    @Override
    public List<CuspyOrder> getExpatriatingByOrderIds(Set<String> orderIds) {
        // Same lookup as getByOrderIds, limited to the MAKING, FAILED and MAKING2 statuses.
        return lambdaQuery()
                .in(CuspyOrder::getOrderId, orderIds)
                .in(CuspyOrder::getCuspyOrderStatus, inProgressStatus)
                .list();
    }

    @Override
    public CuspyOrderDetailRes getCuspyOrderDetail(String cuspyOrderId) {
        CuspyOrder cuspyOrder = getById(cuspyOrderId);
        if (cuspyOrder == null) {
            // An unknown id returns null instead of throwing.
            return null;
        }

        CuspyOrderDetailRes detail = BeanCopierUtil.copy(cuspyOrder, CuspyOrderDetailRes.class);
        // Belong type 1 selects the units that were sent and 2 the units returned from the remote
        // side.
        List<CuspyStyleUnit> sendList = cuspyStyleUnitService.getByCuspyOrderId(cuspyOrderId, 1);
        List<CuspyStyleUnit> receiveList = cuspyStyleUnitService.getByCuspyOrderId(cuspyOrderId, 2);
        detail.setSendStyleUnitList(BeanCopierUtil.copyList(sendList, CuspyStyleUnitItemRes.class));
        detail.setReceiveStyleUnitList(BeanCopierUtil.copyList(receiveList, CuspyStyleUnitItemRes.class));
        setToothModelInfo(detail);
        return detail;
    }

    @Override
    public void receiveCuspyOrder(List<String> orderNums, Up3dUser up3dUser) {
        // An empty or null list returns before any RPC is made.
        if (CollectionUtils.isEmpty(orderNums)) {
            return;
        }
        // The numbers go in as one list under the key labNums, the same key cancelCuspyOrder uses
        // for a single number.
        Map<String, List<String>> data = MapUtil.singleMap("labNums", orderNums);
        List<CuspyOrderReceiveDto> list = rpcCuspyService.receiveOrder(data).getData();
        if (!CollectionUtils.isEmpty(list)) {
            list.forEach(this::fillCuspyOrder);
        }
    }

    @Override
    public void fillCuspyOrder(CuspyOrderReceiveDto cuspyOrderReceive) {
        // isFinished values are checked from here to the end: 1 stops at once, 3 moves to MAKING2,
        // 4 rejects, 5 cancels, 2 finishes, and any other value changes nothing.
        if (cuspyOrderReceive.getIsFinished() == 1) {
            // 未完成
            return;
        }

        String orderNum = cuspyOrderReceive.getLabTradeinfoNum();
        // labTradeinfoNum is matched against the orderNum generated in buildCuspyOrder.
        CuspyOrder cuspyOrder = getByOrderNum(orderNum);
        if (cuspyOrder == null) {
            log.error("回填补充订单检测不存在的订单, orderNum: {}", orderNum);
            return;
        }

        // Only MAKING and MAKING2 records are processed, so a record that is already finished,
        // cancelled, rejected or failed is never processed again by a repeated poll.
        if (cuspyOrder.getCuspyOrderStatus() != CuspyOrderStatusEnum.MAKING.code && cuspyOrder.getCuspyOrderStatus() != CuspyOrderStatusEnum.MAKING2.code) {
            log.error("回填补充订单检测订单不是外派中, orderNum: {}", orderNum);
            return;
        }

        if (cuspyOrderReceive.getIsFinished() == 3) {
            // 已创建制作订单
            if (cuspyOrder.getCuspyOrderStatus() == CuspyOrderStatusEnum.MAKING2.code) {
                // 已经更新
                return;
            }

            log.info("外派订单更新为制作中已创建制作订单, orderNum: {}", orderNum);
            // Sets only the status and leaves the step untouched.
            lambdaUpdate().set(CuspyOrder::getCuspyOrderStatus, CuspyOrderStatusEnum.MAKING2.code).eq(CuspyOrder::getId, cuspyOrder.getId()).update();
            return;
        } else if (cuspyOrderReceive.getIsFinished() == 4) {
            // 拒绝
            log.warn("外派订单已被拒绝, 执行订单同步, orderNum: {}", orderNum);
            // The status is re-checked above, so a reject is applied only to a record still in
            // progress.
            updateCuspyOrderReject(cuspyOrder.getId(), cuspyOrder.getOrderId());
            return;
        } else if (cuspyOrderReceive.getIsFinished() == 5) {
            // 撤销
            log.warn("外派订单已被撤销, 执行订单同步, orderNum: {}", orderNum);
            updateCuspyOrderCancel(cuspyOrder.getId(), cuspyOrder.getOrderId());
            return;
        }

        // 已完成
        if (cuspyOrderReceive.getIsFinished() == 2) {
            log.info("外派订单已完成, 执行同步, 外派单信息: {}", JSON.toJSONString(cuspyOrderReceive));
            // An isFinished of 2 is the only value that imports models; any value not checked
            // above falls through and does nothing.
            updateCuspyOrderFinish(cuspyOrder, cuspyOrderReceive);
        }
    }

    private void updateCuspyOrderFinish(CuspyOrder cuspyOrder, CuspyOrderReceiveDto cuspyOrderReceive) {
        // Ids of OrderModel records saved so far; the catch block deletes them if a later step
        // throws, so a failed import leaves no partial models.
        List<String> cleanModelId = new ArrayList<>();
        String orderNum = cuspyOrderReceive.getLabTradeinfoNum();
        try {
            // Keys are style unit ids; two CAD files with the same style unit id make toMap throw,
            // which the catch handles like any other failure.
            Map<Integer, CuspyModelReceiveDto> idModelReceiveMap = cuspyOrderReceive.getCadFileDto().stream()
                    .collect(Collectors.toMap(CuspyModelReceiveDto::getStyleUnitId, r -> r));
            Order order = orderService.getById(cuspyOrder.getOrderId());

            List<MaterialDto> sendMaterialList = getSendMaterialList(cuspyOrder.getId());
            // Both maps are keyed by the sent unit's "materialName-userMaterialNameTrans"; the old
            // map keeps the sent values, while the new map holds the current user material data
            // and lacks materials that no longer exist.
            Map<String, MaterialDto> oldMaterialMap = getOldMaterialMap(sendMaterialList);
            Map<String, MaterialDto> newMaterialMap = getNewMaterialMap(sendMaterialList);

            // 回填的牙位数据
            List<CuspyStyleUnit> styleUnitList = new ArrayList<>();
            // 模型版本号
            long version = DateUtil.nowByStamp();

            for (CuspyToothReceiveDto toothReceive : cuspyOrderReceive.getTeeth()) {
                // The tooth's "materialTypeName-finishMaterialName" must equal a sent key; for
                // example, materialTypeName "Zr" and finishMaterialName "A1" look up "Zr-A1", and
                // a tooth with no match gets null for both maps.
                MaterialDto oldMaterial = oldMaterialMap.get(toothReceive.getMaterialTypeName() + "-" + toothReceive.getFinishMaterialName());
                MaterialDto newMaterial = newMaterialMap.get(toothReceive.getMaterialTypeName() + "-" + toothReceive.getFinishMaterialName());

                CuspyStyleUnit unit = cuspyParamBuildService.parseCuspyTooth(toothReceive, oldMaterial);
                styleUnitList.add(unit);
                // Every returned tooth yields a style unit, even when it has no CAD file below.
                unit.setCuspyOrderId(cuspyOrder.getId());
                CuspyModelReceiveDto modelReceive = idModelReceiveMap.get(toothReceive.getStyleUnitId());

                if (modelReceive == null) {
                    // 该牙位没有模型文件
                    continue;
                }

                // The model file keeps its remote file name under the order's MinIO path; it is
                // copied from OSS before the model record is saved.
                String modelPath = cloudPathService.getExpatriateMinioPath(order.getId(), PathUtil.getFilename(modelReceive.getPath()));
                transfer.transferAliossToMinio(modelReceive.getPath(), modelPath);

                // 构建模型
                OrderModel model = cuspyParamBuildService.parseCuspyModel(order, toothReceive, modelReceive, unit, newMaterial, version);
                model.setPath(modelPath);
                // 图片处理
                if (StringUtils.hasText(modelReceive.getCadModelPic())) {
                    String cadPicPath = cloudPathService.getExpatriateMinioPath(order.getId(), PathUtil.getFilename(modelReceive.getCadModelPic()));
                    transfer.transferUrlToMinio(modelReceive.getCadModelPic(), cadPicPath);
                    model.setCadModelScreenshots(cadPicPath);
                }
                orderModelService.save(model);
                // Units are batch-saved only after the loop, so each one is stored with the model
                // id it was linked to here.
                unit.setModelId(model.getId());
                cleanModelId.add(model.getId());
            }

            // 保存牙位数据
            cuspyStyleUnitService.saveBatch(styleUnitList);

            // 单独处理临时模型
            saveTempModel(order, cuspyOrderReceive);

            // 同步成功, 更新状态
            CuspyOrder update = new CuspyOrder();
            update.setId(cuspyOrder.getId());
            // Status and step change only after every model and unit is stored, so a failure
            // earlier leaves the record MAKING or MAKING2 and a later fillCuspyOrder call passes
            // the status check again.
            update.setCuspyOrderStatus(CuspyOrderStatusEnum.FINISH.code);
            update.setCuspyOrderStep(CuspyOrderStepEnum.RECEIVE_ORDER.code);
            updateById(update);

            // Only orders whose tech is DESIGN are switched to PROCESSING; others keep their tech.
            if (TechEnum.DESIGN.code.equals(order.getTech())) {
                // 只有设计订单更新为加工订单
                orderService.updateOrderTech(order.getId(), TechEnum.PROCESSING.code);
            }
            orderOperationService.recordCuspyOrder(order.getId(), OrderOptType.CUSPY_ORDER_FINISH.code, cuspyOrder.getId());
            messagePushService.pushCuspyOrderInfo(getById(cuspyOrder.getId()));

            log.info("订单外派结束, orderNum: {}", orderNum);
        } catch (Exception e) {
            // Cleanup removes the saved models and the received style units, so a retry starts
            // without duplicates; files already copied into MinIO are not deleted here.
            orderModelService.clearModelById(cleanModelId);
            cuspyStyleUnitService.clearReceiveByCuspyOrderId(cuspyOrder.getId());
            log.error("回填订单失败, orderNum: {}, e: ", orderNum, e);
        }
    }

    private void updateCuspyOrderCancel(String cuspyOrderId, String orderId) {
        // intern returns one shared String per id value, so concurrent cancels of the same
        // dispatch in this JVM run one after another and only the first one logs and pushes.
        synchronized (cuspyOrderId.intern()) {
            CuspyOrder cuspyOrder = getById(cuspyOrderId);
            if (cuspyOrder == null) {
                return;
            }
            // Already-cancelled records return early, so repeated cancel requests or polls add no
            // second log entry or push.
            if (cuspyOrder.getCuspyOrderStatus() == CuspyOrderStatusEnum.CANCEL.code) {
                return;
            }

            Order order = orderService.getById(orderId);
            // A missing parent order leaves the dispatch unchanged.
            if (order == null) {
                return;
            }
            lambdaUpdate()
                    .set(CuspyOrder::getCuspyOrderStatus, CuspyOrderStatusEnum.CANCEL.code)
                    .eq(CuspyOrder::getId, cuspyOrderId)
                    .update();
            orderOperationService.recordCuspyOrder(orderId, OrderOptType.CUSPY_ORDER_CANCEL.code, cuspyOrderId);
            messagePushService.pushCuspyOrderInfo(getById(cuspyOrder.getId()));
        }
    }

    private void updateCuspyOrderReject(String cuspyOrderId, String orderId) {
        // Applied unconditionally; the only caller, fillCuspyOrder, has already checked that the
        // record is MAKING or MAKING2.
        lambdaUpdate()
                .set(CuspyOrder::getCuspyOrderStatus, CuspyOrderStatusEnum.REJECT.code)
                .eq(CuspyOrder::getId, cuspyOrderId)
                .update();
        orderOperationService.recordCuspyOrder(orderId, OrderOptType.CUSPY_ORDER_REJECT.code, cuspyOrderId);
        messagePushService.pushCuspyOrderInfo(getById(cuspyOrderId));
    }

    private List<MaterialDto> getSendMaterialList(String cuspyOrderId) {
        // Belong type 1 loads the units saved by saveCuspyOrder; no sent units yields an empty
        // list, so both material maps come out empty and every tooth gets null materials.
        List<CuspyStyleUnit> list = cuspyStyleUnitService.getByCuspyOrderId(cuspyOrderId, 1);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }

        List<MaterialDto> mList = new ArrayList<>();
        for (CuspyStyleUnit unit : list) {
            MaterialDto m = new MaterialDto();
            m.setUserMaterialId(unit.getUserMaterialId());
            m.setMaterialName(unit.getMaterialName());
            m.setUserMaterialName(unit.getUserMaterialName());
            m.setUserMaterialNameTrans(unit.getUserMaterialNameTrans());
            m.setEnlargeScale(unit.getEnlargeScale());
            mList.add(m);
        }
        return mList;
    }

    private Map<String, MaterialDto> getOldMaterialMap(List<MaterialDto> list) {
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>();
        }
        Map<String, MaterialDto> map = new HashMap<>();
        for (MaterialDto dto : list) {
            MaterialDto copy = BeanCopierUtil.copy(dto, MaterialDto.class);
            // A later unit with the same name pair replaces an earlier one in the map.
            map.put(copy.getMaterialName() + "-" + copy.getUserMaterialNameTrans(), copy);
        }
        return map;
    }

    private Map<String, MaterialDto> getNewMaterialMap(List<MaterialDto> list) {
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<>();
        }
        // Ids are fetched in one bulk query; ids that no longer resolve are skipped below, so
        // their teeth get a null new material.
        Set<String> mIds = list.stream().map(MaterialDto::getUserMaterialId).collect(Collectors.toSet());
        Map<String, UserMaterial> idMap = userMaterialService.getIdMap(mIds);
        Map<String, MaterialDto> map = new HashMap<>();
        for (MaterialDto dto : list) {
            UserMaterial userMaterial = idMap.get(dto.getUserMaterialId());
            if (userMaterial == null) {
                continue;
            }
            MaterialDto copy = BeanCopierUtil.copy(dto, MaterialDto.class);
            // The key is built before the setters run, so it keeps the sent name pair while the
            // stored object then receives the current material name, user material name and
            // enlarge scale.
            map.put(copy.getMaterialName() + "-" + copy.getUserMaterialNameTrans(), copy);
            copy.setMaterialName(userMaterial.getMaterialName());
            copy.setUserMaterialName(userMaterial.getUserMaterialName());
            copy.setEnlargeScale(userMaterial.getEnlargeScale());
        }
        return map;
    }


    private void saveTempModel(Order order, CuspyOrderReceiveDto cuspyOrderReceive) throws Exception {
        // Only one CAD file entry with type 7 is used; when there are several, findAny may return
        // any of them, and with none nothing is saved.
        CuspyModelReceiveDto tempModel = cuspyOrderReceive.getCadFileDto().stream().filter(m -> m.getType() == 7).findAny().orElse(null);
        if (tempModel == null) {
            return;
        }

        ModelTypeEnum typeEnum;
        String filename;
        // A null or unknown cadType falls back to the same type and file name as 1; only 2 selects
        // the EXO variant.
        if (cuspyOrderReceive.getCadType() == null || cuspyOrderReceive.getCadType() == 1) {
            typeEnum = ModelTypeEnum.CAD_TEMP;
            filename = "cad_temp.zip";
        } else if (cuspyOrderReceive.getCadType() == 2) {
            typeEnum = ModelTypeEnum.EXO_CAD_TEMP;
            filename = "exo_cad_temp.zip";
        } else {
            typeEnum = ModelTypeEnum.CAD_TEMP;
            filename = "cad_temp.zip";
        }

        File tempModelFile = Files.createTempFile("temp", "tmp").toFile();
        // The MinIO path uses a fixed file name per type, so every import for the order writes the
        // temp model to the same path.
        String tempModelPath = cloudPathService.getExpatriateMinioPath(order.getId(), filename);
        aliossService.download(tempModel.getPath(), tempModelFile);
        minioService.upload(tempModelFile, tempModelPath);

        // 构建这个临时模型
        OrderModel model = orderModelService.buildCadTempModel(order, filename, typeEnum.code, null, null, null, DateUtil.nowByStamp());
        model.setPath(tempModelPath);
        model.setSize(tempModelFile.length());

        // 清除掉之前同类型的临时模型
        List<String> deletePathList = orderModelService.clearModel(order.getId(), Collections.singletonList(typeEnum.code));
        orderModelService.save(model);
        // 删除文件
        minioService.removeAsyncSneakyThrow(deletePathList);
        FileUtil.deleteSneakyThrow(tempModelFile);
    }

    private void setToothModelInfo(CuspyOrderDetailRes detail) {
        // Only received units can have a model path; an empty receive list leaves the detail as
        // copied.
        if (CollectionUtils.isEmpty(detail.getReceiveStyleUnitList())) {
            return;
        }

        // Units without a model id are skipped, and a unit whose model no longer exists keeps a
        // null path.
        Set<String> modelIds = detail.getReceiveStyleUnitList().stream().map(CuspyStyleUnitItemRes::getModelId).filter(Objects::nonNull).collect(Collectors.toSet());
        List<OrderModel> modelList = orderModelService.getByIds(modelIds);
        Map<String, OrderModel> idModelMap = modelList.stream().collect(Collectors.toMap(OrderModel::getId, model -> model));
        for (CuspyStyleUnitItemRes unit : detail.getReceiveStyleUnitList()) {
            Optional.ofNullable(idModelMap.get(unit.getModelId())).ifPresent(model -> unit.setModelPath(model.getPath()));
        }
    }

    private void eraseCuspyOrderErrorInfo(String cuspyOrderId) {
        // Brings a failed record back to MAKING with step DEFAULT and clears both error fields, as
        // if it had just been created.
        lambdaUpdate()
                .set(CuspyOrder::getCuspyOrderStatus, CuspyOrderStatusEnum.MAKING.code)
                .set(CuspyOrder::getCuspyOrderStep, CuspyOrderStepEnum.DEFAULT.code)
                .set(CuspyOrder::getErrorCode, null)
                .set(CuspyOrder::getErrorMessage, null)
                .eq(CuspyOrder::getId, cuspyOrderId)
                .update();
    }

    private CuspyOrder buildCuspyOrder(SaveCuspyOrderReq req) {
        CuspyOrder cuspyOrder = BeanCopierUtil.copy(req, CuspyOrder.class);
        cuspyOrder.setCuspyOrderStatus(CuspyOrderStatusEnum.MAKING.code);
        cuspyOrder.setCuspyOrderStep(CuspyOrderStepEnum.DEFAULT.code);
        // This serial number is what the remote side returns as labTradeinfoNum and what
        // cancelCuspyOrder sends as labNums.
        cuspyOrder.setOrderNum(SerialNoUtil.cuspyOrderNum());
        cuspyOrder.setLang(SecurityContext.getLanguage());
        cuspyOrder.setGmtCreate(DateUtil.nowByStamp());
        cuspyOrder.setIsDelete(Boolean.FALSE);
        // The design parameter is embedded in the record itself, so later edits to it do not
        // change this dispatch.
        if (StringUtils.hasText(req.getDesignParamId())) {
            DesignParam designParam = designParamService.getById(req.getDesignParamId());
            cuspyOrder.setDesignParam(designParam);
        }

        // Creation does not require a logged-in Up3d account; transferOrder checks the account
        // through checkAndGetUp3dUser and fails the record if it is missing.
        Up3dUser up3dUser = up3dService.getUp3dUser();
        if (up3dUser != null) {
            cuspyOrder.setCreateCompanyNo(up3dUser.getCompanyNo());
        }
        return cuspyOrder;
    }

    private Up3dUser checkAndGetUp3dUser() {
        // Each missing piece, whether the user, the company number or the email, gets its own
        // error code, which transferOrder stores on the record.
        Up3dUser user = up3dService.getUp3dUser();
        if (user == null) {
            throw ExpatriateException.except(ExpatriateErrorCode.UP3D_ACCOUNT_NOT_LOGIN);
        }
        if (!StringUtils.hasText(user.getCompanyNo())) {
            throw ExpatriateException.except(ExpatriateErrorCode.UP3D_ACCOUNT_NO_COMPANY_INFO);
        }
        if (!StringUtils.hasText(user.getEmail())) {
            throw ExpatriateException.except(ExpatriateErrorCode.UP3D_ACCOUNT_NO_COMPANY_EMAIL);
        }
        return user;
    }

    private void updateCuspyOrderError(String cuspyOrderId, int errorCode, String errorMessage) {
        // The step is left as it was, so a failed record still shows the last stage that
        // completed.
        lambdaUpdate()
                .set(CuspyOrder::getCuspyOrderStatus, CuspyOrderStatusEnum.FAILED.code)
                .set(CuspyOrder::getErrorCode, errorCode)
                .set(CuspyOrder::getErrorMessage, errorMessage)
                .eq(CuspyOrder::getId, cuspyOrderId)
                .update();
    }

    @Override
    public CuspyOrder getByOrderNum(String orderNum) {
        // Matches only records that are not deleted; one() expects at most one such record per
        // order number.
        return lambdaQuery().eq(CuspyOrder::getOrderNum, orderNum).eq(CuspyOrder::getIsDelete, Boolean.FALSE).one();
    }

    @Override
    public List<CuspyOrder> getNotSyncCuspyOrder() {
        // These are the two statuses fillCuspyOrder accepts, so only records still able to change
        // are returned.
        List<Integer> making = Arrays.asList(CuspyOrderStatusEnum.MAKING.code, CuspyOrderStatusEnum.MAKING2.code);
        return lambdaQuery()
                .eq(CuspyOrder::getEnv, up3dConfig.getEnv())
                .in(CuspyOrder::getCuspyOrderStatus, making)
                .list();
    }

    @Override
    public List<String> getOrderIdByStatus(int status) {
        // Only the orderId field is projected; an order with several dispatches in the status
        // appears once per dispatch.
        return lambdaQuery()
                .eq(CuspyOrder::getCuspyOrderStatus, status)
                .projectDisplay(CuspyOrder::getOrderId)
                .list()
                .stream().map(CuspyOrder::getOrderId)
                .collect(Collectors.toList());
    }

    @Override
    public Boolean isExpatriating(String orderId) {
        // Only MAKING counts here: a record in MAKING2 or FAILED gives false, unlike the wider
        // inProgressStatus check.
        CuspyOrder cuspyOrder = lambdaQuery().eq(CuspyOrder::getCuspyOrderStatus, CuspyOrderStatusEnum.MAKING.code)
                .eq(CuspyOrder::getOrderId, orderId)
                .one();
        return cuspyOrder != null;
    }

    /**
     * 取消外派订单
     *
     * 如果外派订单已失败,直接更新为取消
     * 订单尚未发送到口腔云时不能取消
     * 否则调口腔云的取消订单接口
     * @param cuspyOrderId 外派订单id
     */
    @Override
    public void cancelCuspyOrder(String cuspyOrderId) {
        CuspyOrder cuspyOrder = getById(cuspyOrderId);
        // A failed dispatch is cancelled locally without an RPC, whatever step it reached.
        if(cuspyOrder.getCuspyOrderStatus() == CuspyOrderStatusEnum.FAILED.code){
            updateCuspyOrderCancel(cuspyOrderId, cuspyOrder.getOrderId());
            return;
        }
        // A step before SEND_ORDER means the transfer is still running or stopped before sending,
        // so there is nothing remote to cancel yet.
        if(cuspyOrder.getCuspyOrderStep() < CuspyOrderStepEnum.SEND_ORDER.code){
            throw GlobalException.except(StateCode.CUSPY_ORDER_UPLOADING);
        }
        Map<String, String> map = MapUtil.singleMap("labNums", cuspyOrder.getOrderNum());
        // The remote cancel comes first; if it throws, the local status stays unchanged and the
        // exception reaches the caller.
        rpcCuspyService.cancelOrder(map);
        updateCuspyOrderCancel(cuspyOrderId, cuspyOrder.getOrderId());
    }
}
