/*
 * Backs up local dental orders to a cloud disk. consumeBackupTask pulls a batch of pending order
 * ids and runs doBackup on each one. doBackup first checks that the internet is reachable. It then
 * snapshots the order, its style units, and its model and NC files, and compares that snapshot
 * with the cloud copy. Any new files are uploaded and only the changed parts are sent. The on/off
 * switch and last backup time live in PersistCache, while the running flag, last error code and
 * delay start are volatile fields shared between the backup loop and getBackupInfo.
 */
package com.prinono.dentalstation.service.impl;

import cn.hutool.http.HttpUtil;

import com.prinono.dentalstation.entity.dto.BackupDto;
import com.prinono.dentalstation.entity.dto.BackupModelDto;
import com.prinono.dentalstation.entity.dto.BackupOrderDto;
import com.prinono.dentalstation.entity.dto.BackupStyleUnitDto;
import com.prinono.dentalstation.entity.dto.PackageDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.request.BackupDeleteDto;
import com.prinono.dentalstation.entity.response.BackupInfoRes;
import com.prinono.dentalstation.entity.response.CloudDriveInfoRes;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.frame.persistcache.PersistCache;
import com.prinono.dentalstation.frame.persistcache.PersistKey;
import com.prinono.dentalstation.frame.transfer.Transfer;
import com.prinono.dentalstation.service.BackupService;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.StyleUnitService;
import com.prinono.dentalstation.service.Up3dService;
import com.prinono.dentalstation.service.rpc.RpcCloudDiskService;
import com.prinono.dentalstation.util.BackupHelper;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.BeanUtil;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.MathUtil;
import com.prinono.dentalstation.util.PathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class BackupServiceImpl implements BackupService {

    /**
     * 表示备份开关打开
     */
    private static final String SWITCH_ON = "on";

    /**
     * 表示备份开关关闭
     */
    private static final String SWITCH_OFF = "off";

    // ====== 备份所需要的私有变量 =======

    private static final Integer TASK_POP_COUNT = 10;

    /**
     * Set to true only while the batch loop in consumeBackupTask runs; getBackupInfo reports a
     * running backup only when the switch is also on.
     */
    private volatile boolean TASK_RUNNING = false;

    /**
     * Code of the most recent GlobalException from a backup, returned by getBackupInfo and reset
     * to null after any order succeeds.
     */
    private volatile Integer backupErrorCode = null;

    /**
     * Stamp taken when the cloud disk reports insufficient space; while set and recent,
     * backupDelay makes consumeBackupTask skip its run. Cleared after a successful order.
     */
    private volatile Long backupDelayTimeStart = null;

    /**
     * Length of that window, compared directly against the difference of two DateUtil.nowByStamp
     * values.
     */
    private final Integer backupDelayTimeSeconds = 60;

    /**
     * Probed by netCheck, where any response counts as online and only an exception counts as
     * offline.
     */
    private static final String NET_CHECK_URL = "https://api.cloud-service.example/chairSaas/login/isOnline";
    // ===== 变量结束 =======

    private static final List<Integer> BACKUP_MODEL_TYPES = Arrays.asList(
            ModelTypeEnum.SCAN_MODEL.code,
            ModelTypeEnum.SCAN_ORAL.code,
            ModelTypeEnum.ME_REPAIR_NO_DESIGN.code,
            ModelTypeEnum.ME_REPAIR_DESIGN.code,
            ModelTypeEnum.ME_DIE_SPLIT.code,
            ModelTypeEnum.CAD_MODEL.code
    );

    @Autowired
    private PersistCache persistCache;

    @Resource
    private RpcCloudDiskService rpcCloudDiskService;

    @Autowired
    private Transfer transfer;

    @Autowired
    private CloudPathService cloudPathService;

    @Autowired
    private OrderService orderService;

    @Autowired
    private StyleUnitService styleUnitService;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private OrderCamNcFileService orderCamNcFileService;

    @Autowired
    private ThreadPoolExecutor threadPoolExecutor;

    @Autowired
    private Up3dService up3dService;

    @Override
    public void initBackupSwitch() {
        // The default is written only when no value is stored, so an existing switch setting is
        // never overwritten.
        String value = persistCache.get(PersistKey.BACKUP_SWITCH);
        if (StringUtils.hasText(value)) {
            return;
        }
        // 初始化备份开关
        persistCache.save(PersistKey.BACKUP_SWITCH, SWITCH_OFF);
    }

    @Override
    public BackupInfoRes getBackupInfo() {
        // 获取云盘信息
        BackupInfoRes res = new BackupInfoRes();
        Boolean backupSwitch = getBackupSwitch();
        String backupTime = persistCache.get(PersistKey.BACKUP_TIME);
        // Cloud figures are best effort: any failure, including a null data payload, leaves the
        // storage and count fields unset, while the switch, running flag, last time and error code
        // are still returned.
        try {
            // 获取云盘新能信息
            CloudDriveInfoRes data = rpcCloudDiskService.getCloudDriveInfo().getData();
            res.setTotalStorage(data.getTotalStorage());
            res.setUsedStorage(data.getUsedStorage());
            res.setOrderCount(data.getOrderCount());
            res.setModelCount(data.getModelCount());
            res.setNcCount(data.getNcCount());
        } catch (Exception ignored) {
        }

        res.setBackupSwitch(backupSwitch);
        res.setBackupRunning(backupSwitch && TASK_RUNNING);
        // The stored time is the string form of DateUtil.nowByStamp written after each successful
        // order.
        res.setLastBackupTime(StringUtils.hasText(backupTime) ? Long.valueOf(backupTime) : null);
        res.setBackupErrorCode(backupErrorCode);
        return res;
    }

    /**
     * Three guards run in order: switch off, active delay window, or no Up3d user. Any of them
     * ends the run before orders are fetched; otherwise up to TASK_POP_COUNT (10) ids are
     * processed one at a time.
     */
    @Override
    public void consumeBackupTask() {
        // 1. 备份开关没有打开，直接返回
        if (!getBackupSwitch()) {
            return;
        }
        // 2. 如果触发备份延迟，直接返回
        if (backupDelay()) {
            return;
        }
        // 3. 如果获取不到用户信息，直接返回
        if (up3dService.getUp3dUser() == null) {
            return;
        }

        // 查询 10 单等待备份的任务
        List<String> orderIds = orderService.getBackupTask(TASK_POP_COUNT);
        TASK_RUNNING = true;
        for (String orderId : orderIds) {
            // A success clears the error code and delay window, marks the order backed up and
            // records the time. An order that no longer exists also lands here, because doBackup
            // just returns for it.
            try {
                // 执行备份任务
                doBackup(orderId);

                // 清空备份错误码
                backupErrorCode = null;
                backupDelayTimeStart = null;
                // 备份成功调用
                orderService.backupSuccess(orderId);
                // 记录一下最新的上次备份成功时间
                persistCache.save(PersistKey.BACKUP_TIME, String.valueOf(DateUtil.nowByStamp()));
            } catch (GlobalException e) {
                // A GlobalException does not mark the order failed; it only records the code.
                // Except for insufficient space the loop goes on, so a SERVER_NO_INTERNET from
                // netCheck is stored and the next id is still tried.
                log.warn("备份发生业务异常，不记录失败，跳过本批次所有备份订单，orderId：{}，message：{}", orderId, e.getMessage());
                backupErrorCode = e.getCode();
                if (e.getCode() == StateCode.CLOUD_DRIVER_INSUFFICIENT.code) {
                    log.warn("云盘空间不足，触发延迟备份");
                    // Starts the delay window and ends the batch, so later calls return early
                    // until backupDelay turns false.
                    backupDelayTimeStart = DateUtil.nowByStamp();
                    break;
                }
            } catch (Exception e) {
                // Any other exception is stored on the order through backupFailed, and the loop
                // continues with the next id.
                log.error("备份发生意料之外的错误，记录失败，跳过本订单，orderId：{}，e：", orderId, e);
                orderService.backupFailed(orderId, e);
            }
            // 每一次都判断备份开关
            if (!getBackupSwitch()) {
                // The switch is reread after every order, so turning it off stops the batch once
                // the current order is done.
                break;
            }
        }
        // Reached whether the batch finished, hit the space limit or saw the switch turned off.
        TASK_RUNNING = false;
    }

    /**
     * Order matters: uploadFile rewrites each model's path in backupInfo to its cloud path, so
     * commonBackup must come after it to send cloud paths instead of local ones.
     */
    @Override
    public void doBackup(String orderId) {
        Order order = orderService.getOrderById(orderId);
        if (order == null) {
            log.warn("备份取消，该订单已经不存在，orderId：{}", orderId);
            return;
        }
        // 1. 网络检查
        netCheck();
        // 2. 构造本地的备份文件信息
        BackupDto localOrder = getLocalOrder(order);
        // 3. 获取云端的订单信息
        BackupDto cloudOrder = rpcCloudDiskService.getBackupOrder(order.getOrderNum()).getData();
        // 4. 核验并生成最终备份文件信息
        BackupDto backupInfo = parseFinalBackup(localOrder, cloudOrder);
        // 5. 如果 backupInfo 为 Null，则表示无需备份直接返回
        if (backupInfo == null) {
            // A null from parseFinalBackup means the cloud copy already matches on every compared
            // field.
            log.info("订单没有发生改变，无需执行备份，orderId：{}", orderId);
            return;
        }
        // 6. 上传数字资产
        uploadFile(order.getOrderNum(), backupInfo.getModelList());
        // 7. 备份请求
        rpcCloudDiskService.commonBackup(backupInfo);
    }

    /**
     * 设置备份开关
     */
    @Override
    public void setBackupSwitch(Boolean flag) {
        // Null and false both store off.
        if (Boolean.TRUE.equals(flag)) {
            persistCache.save(PersistKey.BACKUP_SWITCH, SWITCH_ON);
        } else {
            persistCache.save(PersistKey.BACKUP_SWITCH, SWITCH_OFF);
        }
    }

    @Override
    public List<PackageDto> getPackageList() {
        return rpcCloudDiskService.getPackageList().getData();
    }

    @Override
    public void deleteBackupByOrderNumsAsync(List<String> orderNums) {
        try {
            // The catch covers only handing the task to the pool, such as a rejected submission; a
            // failure inside deleteBackup happens on the pool thread and is not logged here.
            threadPoolExecutor.execute(
                    () -> {
                        BackupDeleteDto req = new BackupDeleteDto();
                        req.setOrderNumList(orderNums);
                        rpcCloudDiskService.deleteBackup(req);
                    }
            );
        } catch (Exception e) {
            log.error("批量删除备份订单失败，orderNums：{}", orderNums);
        }
    }

    /**
     * 外网连接检查
     */
    private void netCheck() {
        try {
            // Hutool takes the timeout in milliseconds, so the probe waits at most 5 seconds.
            HttpUtil.createGet(NET_CHECK_URL)
                    .timeout(5000)
                    .execute();
        } catch (Exception e) {
            // Any connection failure becomes SERVER_NO_INTERNET, which consumeBackupTask stores as
            // the error code.
            throw GlobalException.except(StateCode.SERVER_NO_INTERNET);
        }
    }

    /**
     * 上传数字资产到公有云并尝试更新文件路径地址
     */
    private void uploadFile(String orderNum, List<BackupModelDto> modelList) {
        // 如果 modelList 为空，则直接无需上传
        if (CollectionUtils.isEmpty(modelList)) {
            return;
        }
        // 查询 model 列表中，哪些文件已经上传成功过了
        List<String> uuids = modelList.stream()
                .map(BackupModelDto::getUuid)
                .collect(Collectors.toList());

        // Uuids are MD5 hashes of local paths, so a file already uploaded from the same path is
        // found here with its cloud path.
        Map<String, String> uploadCacheMap = rpcCloudDiskService.getUploadedFile(uuids).getData();

        // 云盘空间校验
        long needSize = modelList.stream()
                .filter(m -> !uploadCacheMap.containsKey(m.getUuid()))
                .filter(m -> m.getType() != 99)
                .mapToLong(BackupModelDto::getSize)
                .sum();
        Long totalSize = rpcCloudDiskService.getCloudDriveCapacity().getData();
        // Only files not yet uploaded count, and NC entries (type 99) are left out. For example,
        // with a cached, b of size 100 and c of type 99 and size 50, needSize is 100; if the
        // capacity value is 80, the space exception is thrown.
        if (needSize > totalSize) {
            throw GlobalException.except(StateCode.CLOUD_DRIVER_INSUFFICIENT);
        }

        // 上传未上传给过的文件
        for (BackupModelDto model : modelList) {
            // Cached files just take their stored cloud path; everything else is copied and then
            // given its new path.
            String cachePath = uploadCacheMap.get(model.getUuid());
            // 如果缓存中存在，则设置为最新的模型地址
            if (StringUtils.hasText(cachePath)) {
                model.setPath(cachePath);
                continue;
            }
            // 上传文件
            String cloudPath = cloudPathService.getBackupCloudPath(orderNum, PathUtil.getFilename(model.getPath()));
            try {
                transfer.transferMinioToCloudMinio(model.getPath(), cloudPath);
            } catch (Exception e) {
                // A failed copy aborts the whole upload, so later models keep their local paths
                // and commonBackup is never reached.
                throw GlobalException.except(StateCode.BACKUP_UPLOAD_FAILED);
            }
            // 设置最新的路径地址
            model.setPath(cloudPath);
        }
    }

    /**
     * 将两个同一订单的备份信息内容进行校对，生成最终备份文件
     * 情况 1：本地订单 vs 云端订单 不存在，则返回本地的备份订单信息
     * 情况 2：本地订单 vs 云端订单 存在，对比后存在增量信息，返回增量的订单信息，并且会更新云端
     * 情况 3：本地订单 vs 云端订单 存在，对比之后不存在差异，则直接返回 null 即可
     * <p>
     * 具体判定改变的规则为：
     * 规则 1：主订单信息变更，
     * 规则 2：牙列号信息变更
     *
     * @param localOrder 本地备份文件
     * @param cloudOrder 云端备份文件
     */
    private BackupDto parseFinalBackup(BackupDto localOrder, BackupDto cloudOrder) {
        // With no cloud copy the full local snapshot is sent, with both change flags set.
        if (cloudOrder == null) {
            localOrder.setStyleUnitChange(true);
            localOrder.setModelFileChange(true);
            return localOrder;
        }
        // Otherwise only the differing parts are filled in and the rest stay null. For example, if
        // only style units differ, the result carries orderNum, the local style units and
        // styleUnitChange true; its modelList is null, so uploadFile returns at once.
        BackupDto resultBackup = new BackupDto();
        resultBackup.setOrderNum(localOrder.getOrderNum());
        resultBackup.setStyleUnitChange(false);
        resultBackup.setModelFileChange(false);

        boolean isMainOrderBackup = false;
        boolean isStyleUnitBackup = false;
        boolean isModelFileBackup = false;

        // Only the fields listed in BackupHelper are compared, so changes to other fields do not
        // trigger a backup.
        if (!BeanUtil.objectEquals(localOrder.getMainOrder(),
                cloudOrder.getMainOrder(),
                BackupHelper.mainOrderCheckList
        )) {
            // 判定 1 为待处理
            isMainOrderBackup = true;
            // 处理 1 ：直接返回本地订单信息即可
            resultBackup.setMainOrder(localOrder.getMainOrder());
        }

        if (!BeanUtil.listEquals(localOrder.getStyleUnitList(),
                cloudOrder.getStyleUnitList(),
                BackupHelper.styleUnitCheckList
        )) {
            // 判定 1 为待处理
            isStyleUnitBackup = true;
            resultBackup.setStyleUnitChange(true);
            // 处理 1 ：直接返回本地订单信息即可
            resultBackup.setStyleUnitList(localOrder.getStyleUnitList());
        }

        if (!BeanUtil.listEquals(localOrder.getModelList(),
                cloudOrder.getModelList(),
                BackupHelper.modelFileCheckList
        )) {
            // 判定 1 为待处理
            isModelFileBackup = true;
            resultBackup.setModelFileChange(true);
            // 处理 1 ：直接返回本地订单信息即可
            resultBackup.setModelList(localOrder.getModelList());
        }

        // 如果本次备份没有需要具体执行的任务，则返回 null
        // 如果备份需要执行，直接返回增量的备份数据
        if (isMainOrderBackup || isStyleUnitBackup || isModelFileBackup) {
            return resultBackup;
        }
        // No compared part differs, so there is nothing to send.
        return null;
    }

    /**
     * 查询一个订单的备份信息，生成常用订单对象
     */
    private BackupDto getLocalOrder(Order order) {
        // 1. 查询 order 主订单信息
        BackupOrderDto mainOrder = BeanCopierUtil.copy(order, BackupOrderDto.class);
        // The create time is set separately from gmtCreate after the bean copy.
        mainOrder.setCreateTime(order.getGmtCreate());

        // 2. 查询 order 牙列信息
        List<StyleUnit> unitList = styleUnitService.getStyleUnitByOrderId(order.getId());
        List<BackupStyleUnitDto> styleUnitList = BeanCopierUtil.copyList(unitList, BackupStyleUnitDto.class);

        // 3. 查询 order 模型和 NC 文件信息
        List<OrderModel> modelList = orderModelService.getRealModel(order.getId(), BACKUP_MODEL_TYPES);
        List<OrderCamNcFile> ncFileList = orderCamNcFileService.getByOrderId(order.getId());
        List<BackupModelDto> backupModelList = new ArrayList<>();
        // Models of BACKUP_MODEL_TYPES go first and NC files are appended after them, giving one
        // list that is compared and uploaded together.
        backupModelList.addAll(modelList.stream().map(this::buildBackupModel).collect(Collectors.toList()));
        backupModelList.addAll(ncFileList.stream().map(this::buildBackupModel).collect(Collectors.toList()));
        // 4. 生成通用备份对象
        BackupDto common = new BackupDto();
        common.setOrderNum(order.getOrderNum());
        common.setMainOrder(mainOrder);
        common.setStyleUnitList(styleUnitList);
        common.setModelList(backupModelList);
        return common;
    }

    private BackupModelDto buildBackupModel(OrderModel orderModel) {
        BackupModelDto model = new BackupModelDto();
        model.setName(orderModel.getName());
        model.setSize(orderModel.getSize());
        // Hashing the path ties the uuid to the file location, which is what the upload cache
        // lookup relies on.
        model.setUuid(MathUtil.md5(orderModel.getPath()));
        model.setPath(orderModel.getPath());
        model.setType(orderModel.getType());
        // Tooth is copied only for CAD models; for other types it stays unset.
        if (model.getType().intValue() == ModelTypeEnum.CAD_MODEL.code) {
            model.setTooth(orderModel.getTooth());
        }
        return model;
    }

    private BackupModelDto buildBackupModel(OrderCamNcFile ncFile) {
        BackupModelDto model = new BackupModelDto();
        model.setName(ncFile.getName());
        // NC files are tagged with type 99, which uploadFile leaves out of its space check.
        model.setSize(ncFile.getFileSize());
        // NC 文件类型
        model.setType(99);
        model.setUuid(MathUtil.md5(ncFile.getUrl()));
        model.setPath(ncFile.getUrl());
        return model;
    }

    /**
     * 是否触发延迟备份
     */
    public boolean backupDelay() {
        // True only while a space shortage has been recorded and nowByStamp has moved less than 60
        // past it; false once the start is cleared.
        return backupDelayTimeStart != null
                && (DateUtil.nowByStamp() - backupDelayTimeStart) < backupDelayTimeSeconds;
    }

    /**
     * 获取备份开关状态
     */
    private boolean getBackupSwitch() {
        // Any stored value other than on, including a missing one, reads as off.
        return SWITCH_ON.equals(persistCache.get(PersistKey.BACKUP_SWITCH));
    }
}
