/*
 * Imports locally stored CAM orders into the order system and sets up the machine strategies those
 * orders need. syncCam scans the install path's CAM order folder for numeric folders that hold
 * order_info.xml and returns their ids at once. A pool task then saves a SyncCam row per id and
 * runs syncExtracted for each order: parse the XML, resolve or create the machine and jig through
 * getStrategyMachineIdAndJigId and addStrategy, create the order with getCamId, then write dates,
 * image, area and status back. Progress counts live in the shared syncCamPushDto and are pushed
 * after every order, while isExecuting keeps a second sync from starting. addStrategy reads
 * machine, jig and strategy data from StrategyService, downloads the strategy files and uploads
 * them to MinIO before saving the strategy.
 */
package com.prinono.dentalstation.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.prinono.dentalstation.dao.StrategyCompanyMapper;
import com.prinono.dentalstation.entity.dto.ExportCamOrderDto;
import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.prinono.dentalstation.entity.dto.WriteFileDto;
import com.prinono.dentalstation.entity.dto.blank.Embryopiece;
import com.prinono.dentalstation.entity.dto.strategy.StrategyConfigDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyJigDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyMachineConfigDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyPavilionFileDto;
import com.prinono.dentalstation.entity.dto.synccam.OrderInfo;
import com.prinono.dentalstation.entity.dto.synccam.SyncCamPushDto;
import com.prinono.dentalstation.entity.entity.mongo.Color;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.SyncCam;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyJig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.enums.MachineTemplateIdEnum;
import com.prinono.dentalstation.entity.enums.OemInfoEnum;
import com.prinono.dentalstation.entity.enums.StrategyPavilionFileTypeEnum;
import com.prinono.dentalstation.entity.request.AddCamReq;
import com.prinono.dentalstation.entity.request.AddCamSysEmbryopieceReq;
import com.prinono.dentalstation.entity.request.AddStrategyReq;
import com.prinono.dentalstation.entity.request.StrategyDownloadReq;
import com.prinono.dentalstation.entity.request.StrategyListRpcReq;
import com.prinono.dentalstation.entity.request.SyncCamReq;
import com.prinono.dentalstation.entity.response.StrategyDownloadResp;
import com.prinono.dentalstation.entity.response.StrategyMachineDownloadResp;
import com.prinono.dentalstation.entity.response.StrategyMachineResp;
import com.prinono.dentalstation.entity.response.StrategyResp;
import com.prinono.dentalstation.entity.xml.OrderInfoXml;
import com.prinono.dentalstation.frame.config.Up3dConfig;
import com.prinono.dentalstation.frame.fileconfig.FileConfig;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.frame.xml.XmlParser;
import com.prinono.dentalstation.repository.BlankRepository;
import com.prinono.dentalstation.repository.ColorRepository;
import com.prinono.dentalstation.repository.StrategyJigRepository;
import com.prinono.dentalstation.repository.StrategyMachineConfigRepository;
import com.prinono.dentalstation.repository.SyncCamRepository;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.EmbryopieceService;
import com.prinono.dentalstation.service.MessagePushService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.StrategyService;
import com.prinono.dentalstation.service.SyncCamService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DataUtils;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.PathUtil;
import com.prinono.dentalstation.util.RegistryUtil;
import com.prinono.dentalstation.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 本地CAM订单同步服务实现类
 */
@Slf4j
@Service
public class SyncCamServiceImpl implements SyncCamService {

    /**
     * Marks a running sync. syncCam clears it only when nothing is handed to the pool or the
     * handoff throws. Otherwise the background task clears it after the loop, or when its setup
     * before the loop throws. While it is set,
     * every new syncCam call is rejected.
     */
    private volatile AtomicBoolean isExecuting = new AtomicBoolean(false);

    @Autowired
    private StrategyService strategyService;

    @Autowired
    private UserMaterialService userMaterialService;

    @Autowired
    private EmbryopieceService embryopieceService;

    @Autowired
    private ColorRepository colorRepository;

    @Autowired
    private MinioService minioService;

    @Autowired
    private StrategyMachineConfigRepository strategyMachineConfigRepository;

    @Autowired
    private StrategyJigRepository strategyJigRepository;

    @Autowired
    private OrderCamService orderCamService;

    @Autowired
    private CloudPathService cloudPathService;

    @Autowired
    private SyncCamRepository syncCamRepository;

    /**
     * Runs startSyncCam off the request thread, so syncCam returns the order ids before any order
     * is processed.
     */
    @Autowired
    private ThreadPoolExecutor threadPoolExecutor;

    @Autowired
    private BlankRepository blankRepository;

    @Autowired
    private MessagePushService messagePushService;

    @Autowired
    private StrategyCompanyMapper strategyCompanyMapper;

    @Autowired
    private Up3dConfig up3dConfig;

    /**
     * Progress counters for the current sync. syncCam replaces the object at the start of each
     * run, and the pool task updates and pushes it after every order, so the counts always refer
     * to the latest run.
     */
    private SyncCamPushDto syncCamPushDto;

    /**
     * 判断是否需要本地CAM订单同步升级
     *
     * @param registrList 注册列表
     * @return 是否需要本地CAM订单同步升级
     */
    @Override
    public boolean judgeSync(List<RegistryDto> registrList) {
        // The company type is compared case-insensitively against one literal. Any other type
        // returns false before the repository or file system is touched.
        String companyType = strategyCompanyMapper.getStrategyCompany().getCompanyType();
        if (!companyType.equalsIgnoreCase("UP3D")) {
            // 非UP3D 策略的，不需要执行
            return false;
        }
        List<SyncCam> list = syncCamRepository.list();
        if (!list.isEmpty()) {
            // 之前已经存在同步订单，不需要走老订单同步
            return false;
        }
        // The install path comes from the registry values and is normalised by PathUtil.getPath,
        // the same way getSoftPath builds it when the request has no explicit path.
        Map<String, String> map = RegistryUtil.getInfo(registrList);
        String softPath = PathUtil.getPath(map.get(RegistryUtil.PATH));
        String camOrderPath = PathUtil.getLocalCamOrder(softPath);
        // listFiles returns null when the path is missing or is not a directory, which is treated
        // as having no old orders.
        File[] files = new File(camOrderPath).listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            // One directory whose name passes StrUtil.isDigit is enough to return true. Unlike
            // getCamPathIds, this check neither requires order_info.xml nor filters by
            // modification time, so it can report work that syncCam then finds empty.
            if (!file.isFile() && StrUtil.isDigit(file.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 本地CAM配置同步
     *
     * @param req 请求参数
     */
    @Override
    public void syncCamMachineTemplate(SyncCamReq req) {
        // Every failure, including a missing machine config file or a non-numeric template ID, is
        // only logged, so the caller never receives an error from this method.
        try{
            String softPath = getSoftPath(req);
            List<StrategyMachineResp> strategyMachineInfo = strategyService.getStrategyMachineInfo();
            // Reads the template ID from the machine config XML under the install path. A null
            // result skips the whole step.
            String machineTemplateId = getMachineTemplateId(softPath);
            if (machineTemplateId != null) {
                List<StrategyResp> list = strategyService.getList();
                // Strategies are grouped by machine type, so a strategy is added only when none of
                // the template's machine type exists yet. This keeps repeated calls from adding
                // duplicates.
                Map<String, List<StrategyResp>> typeMap = list.stream().collect(Collectors.groupingBy(StrategyMachineConfig::getType));
                MachineTemplateIdEnum machineTemplateIdEnum = MachineTemplateIdEnum.getByCode(Integer.parseInt(machineTemplateId));
                // An unknown template code yields a null enum and nothing is added. The null mode
                // code and null jig cloud id passed below make addStrategy pick the cloud machine
                // by type and the jig by name.
                if (machineTemplateIdEnum != null && typeMap.get(machineTemplateIdEnum.machineType) == null) {
                    //为本地同步时
                    addStrategy(machineTemplateIdEnum.machineType, machineTemplateIdEnum.jigName, strategyMachineInfo, req.getWorkspace(), SecurityContext.getLocalIP(), null, null);
                }
            }
        }catch (Exception e){
            log.error("本地CAM选择机器同步失败, e: ",e);
        }
    }

    /**
     * 判断本地CAM同步路径是否已添加过
     *
     * @param req 请求参数
     * @return 是否需要本地CAM订单同步升级
     */
    @Override
    public Boolean judgeSoftPath(SyncCamReq req) {
        // The path is normalised exactly as syncCam stores it through getSoftPath and
        // saveSyncCams, so the lookup compares like with like. The result is true when no sync row
        // exists for this path.
        String softPath = PathUtil.getPath(req.getSoftPath());
        List<SyncCam> bySoftPath = syncCamRepository.getBySoftPath(softPath);
        return bySoftPath.isEmpty();
    }

    /**
     * 本地CAM订单同步
     *
     * @param req 请求参数
     * @return 需要同步的老订单id
     */
    @Override
    public Set<Integer> syncCam(SyncCamReq req) {
        // 正在同步时直接拒绝，不能重置执行标记
        if (isExecuting.get()) {
            throw GlobalException.except(StateCode.SYNC_CAM_EXECUTING);
        }
        try {
            // A fresh DTO starts every run at zero counts. The pool task writes into whatever
            // object this field holds.
            syncCamPushDto = new SyncCamPushDto();
            // The flag is raised before any work. Each exit below, whether an empty result, a
            // handoff or an exception, decides who lowers it again.
            isExecuting.set(true);
            // Staff name and IP are copied into the request here, and the pool task reads them
            // from req rather than from SecurityContext.
            req.setStaffName(SecurityContext.getStaffName());
            req.setIp(SecurityContext.getLocalIP());
            String softPath = getSoftPath(req);
            // 1. 获取需要同步的老订单
            Set<Integer> oldOrderIds = getOldOrderIds(req, softPath);
            // With no old orders, no task is started, so the flag must be cleared here or every
            // later call would be rejected.
            if (ObjectUtils.isEmpty(oldOrderIds)) {
                isExecuting.set(false);
                return oldOrderIds;
            }
            // 2. 线程执行
            threadPoolExecutor.execute(() -> startSyncCam(req, softPath, oldOrderIds));
            return oldOrderIds;
        } catch (Exception e) {
            // Covers failures before or during the handoff, such as a path error or the pool
            // rejecting the task. The exception is rethrown unchanged after the flag is cleared.
            isExecuting.set(false);
            log.error("本地CAM订单同步失败, e: ", e);
            throw e;
        }
    }

    /**
     * Runs on a pool thread and owns the isExecuting flag from here on.
     */
    private void startSyncCam(SyncCamReq req, String softPath, Set<Integer> oldOrderIds) {
        List<StrategyMachineResp> strategyMachineInfo;
        // If fetching machine info or saving the SyncCam rows fails, the flag is cleared and the
        // exception propagates out of the task, and no finish message is pushed.
        try {
            // 1. 获取机器信息
            strategyMachineInfo = strategyService.getStrategyMachineInfo();
            // 2. 保存需要同步的订单
            saveSyncCams(oldOrderIds, softPath);
        } catch (RuntimeException e) {
            isExecuting.set(false);
            throw e;
        }
        // 3. 循环处理同步订单
        syncCamPushDto.setAllCount(oldOrderIds.size());
        int i = 0;
        // The three lists collect outcome ids, and their sizes become the finish, repeat and error
        // counts. Every push sends the cumulative totals; for example, 10 orders with 7 successes,
        // 1 repeat and 2 failures end with finish 7, repeat 1, error 2 and all 10.
        List<Integer> finishId = new ArrayList<>();
        List<Integer> errorId = new ArrayList<>();
        List<Integer> repeatId = new ArrayList<>();
        // Each order is isolated in its own try, so one failing order does not stop the rest. The
        // set's iteration order is unspecified.
        for (Integer oldOrderId : oldOrderIds) {
            try {
                syncExtracted(req, oldOrderId, softPath, strategyMachineInfo);
                finishId.add(oldOrderId);
                syncCamPushDto.setFinishCount(finishId.size());
                messagePushService.pushSyncCamCount(syncCamPushDto);
                i++;
            } catch (GlobalException ge) {
                log.error("CAM老订单同步发生业务异常, oldOrderId: {}, e: ", oldOrderId, ge);
                // 导入失败订单，记录日志，继续
                if (ge.getCode() == StateCode.SYNC_CAM_REPEAT.code){
                    repeatId.add(oldOrderId);
                    syncCamPushDto.setRepeatCount(repeatId.size());
                    messagePushService.pushSyncCamCount(syncCamPushDto);
                }else {
                    errorId.add(oldOrderId);
                    syncCamPushDto.setErrorCount(errorId.size());
                    messagePushService.pushSyncCamCount(syncCamPushDto);
                }
                i++;
            } catch (Exception e) {
                log.error("CAM老订单同步发生异常, oldOrderId: {}, e: ", oldOrderId, e);
                // 导入失败订单，记录日志，继续
                errorId.add(oldOrderId);
                syncCamPushDto.setErrorCount(errorId.size());
                messagePushService.pushSyncCamCount(syncCamPushDto);
                i++;
            }
        }
        // The flag is cleared only after every order has been tried, and then the finish message
        // is pushed.
        isExecuting.set(false);
        messagePushService.pushSyncCamFinish();
    }

    /**
     * The registry path is always looked up, and an explicit soft path on the request overrides
     * it. Both go through PathUtil.getPath, so stored and compared paths share one form.
     */
    @NotNull
    private static String getSoftPath(SyncCamReq req) {
        Map<String, String> map = RegistryUtil.getInfo(req.getRegistrList());
        String softPath = PathUtil.getPath(map.get(RegistryUtil.PATH));
        if (req.getSoftPath() != null) {
            softPath = PathUtil.getPath(req.getSoftPath());
        }
        return softPath;
    }

    /**
     * 本地CAM订单同步 --- 处理某一个订单
     * @param req
     * @param oldOrderId
     * @param softPath
     * @param strategyMachineInfo
     */
    private void syncExtracted(SyncCamReq req, Integer oldOrderId, String softPath, List<StrategyMachineResp> strategyMachineInfo) {
        // 1. 从xml中获取老订单信息
        OrderInfo orderInfo = getOrderInfo(oldOrderId, softPath);
        // A null parse result becomes an XML error, which startSyncCam counts under errors.
        if (orderInfo == null){
            throw GlobalException.except(StateCode.SYNC_CAM_XML_ERROR);
        }
        // 2. 替换材料名称
        corMaterial(orderInfo);
        // 3. 查询模板(机器，刀具)，没有就新建
        MachineTemplateIdEnum machineTemplateIdEnum = MachineTemplateIdEnum.getByCode(orderInfo.getMachineTemplateId());
        // The template code from the order XML must map to a known enum value, otherwise the order
        // fails before any strategy is touched.
        if (machineTemplateIdEnum == null) {
            throw GlobalException.except(StateCode.SYNC_CAM_ADD_MACHINE);
        }
        // Null mode code and jig cloud id make the lookup go by machine type and jig name. This
        // may create a strategy or link a jig as a side effect, and that happens before the
        // material check below.
        Map<String, Integer> stringIntegerMap = getStrategyMachineIdAndJigId(strategyMachineInfo, req.getWorkspace(), req.getIp(), machineTemplateIdEnum.machineType, machineTemplateIdEnum.jigName, null, null);
        Integer strategyMachineId = stringIntegerMap.get("strategyMachineId");
        Integer jigId = stringIntegerMap.get("jigId");
        // 4. 没有材料不能创建订单
        if (ObjectUtils.isEmpty(orderInfo.getBlankM())) {
            throw GlobalException.except(StateCode.SYNC_CAM_ADD_MATERIAL);
        }
        // The CAM order is created here and then updated in place. A failure after this point
        // leaves the new order in place, and the SyncCam row is not marked done.
        String camId = getCamId(orderInfo, strategyMachineId, jigId, req.getStaffName(), null);
        // 5. 只上传订单图片
        String imageCloudPath = getImageCloudPath(oldOrderId, softPath, camId);
        String area = getArea(orderInfo);
        // 6. 修改新订单信息，同步字段及状态
        OrderCam updateCam = new OrderCam();
        updateCam.setId(camId);
        // Both dates are optional, and the time part is fixed at midnight.
        if (orderInfo.getDate() != null) {
            updateCam.setGmtCreate(DateUtil.getTimeByStrDate(orderInfo.getDate(), "00:00:00"));
        }
        if (orderInfo.getMDate() != null) {
            updateCam.setGmtModified(DateUtil.getTimeByStrDate(orderInfo.getMDate(), "00:00:00"));
        }
        updateCam.setImage(imageCloudPath);
        updateCam.setCamStatus(2);
        updateCam.setArea(area);
        updateCam.setOldOrderId(oldOrderId);
        // Stores the old order's local folder on the new order, linking it back to its source.
        updateCam.setOldOrderLocalPath(PathUtil.getLocalCamOrder(softPath, oldOrderId));
        orderCamService.updateById(updateCam);
        // 7. 更新排版的面积
        blankRepository.updateAreaByCamId(new BigDecimal(area), camId);
        // 8. 更新同步记录，同步成功
        syncCamRepository.updateStatus(oldOrderId, camId, 1);
    }

    @Override
    public String getArea(OrderInfo orderInfo){
        // Converts the percentage in Rp into a fraction string. 100 gives "1" and 0 gives "0". Any
        // other value is read as "whole.fraction" or "whole", with a one-digit whole part padded by a zero.
        // For example, "5.3" gives "0.053" and "45.6" gives "0.456". The result is passed to new
        // BigDecimal when updating the blank area, so it must stay a plain decimal string.
        String area = "0.";
        // A null Rp throws NullPointerException here, which startSyncCam counts as an error.
        if (orderInfo.getRp().equals("100")){
            return "1";
        }
        if (orderInfo.getRp().equals("0")){
            return "0";
        }
        // The split is on a literal dot. For example, "5" gives ["5"] and an empty fraction, so
        // the result is "0.05", and "12.34" gives "0.1234".
        String[] split = orderInfo.getRp().split("\\.");
        String fraction = split.length > 1 ? split[1] : "";
        if (split[0].length() ==1){
            area = area + "0" + split[0] + fraction;
        }else {
            area = area + split[0] + fraction;
        }
        return area;
    }

    /**
     * 老材料名称修改
     * @param orderInfo
     */
    public static void corMaterial(OrderInfo orderInfo){
        // Mutates the passed order so that all later lookups by material name, including getCamId,
        // use the value mapped by DataUtils.corMaterial.
        orderInfo.setBlankM(DataUtils.corMaterial(orderInfo.getBlankM()));
    }

    /**
     * 获取需要同步的老订单id
     *
     * @param req
     *
     * @param softPath
     * @return
     */
    private Set<Integer> getOldOrderIds(SyncCamReq req, String softPath) {
        // A null start time disables the time filter entirely. The end is a fixed far-future
        // timestamp, so in practice only the lower bound filters.
        Long startTime = req.getStartTime();
        long end = DateUtil.timeStamp(2099, 12, 31);
        String camOrderPath = PathUtil.getLocalCamOrder(softPath);
        // The HashSet removes duplicate ids, and it is what syncCam returns and the pool task
        // iterates.
        return new HashSet<>(getCamPathIds(camOrderPath, startTime, end));
    }

    /**
     * Saves one row per id with status 0 and the normalised soft path, which judgeSoftPath later
     * queries. The batch save is skipped for an empty set.
     */
    private void saveSyncCams(Set<Integer> oldOrderIds, String softPath) {
        List<SyncCam> syncCams = new ArrayList<>();
        for (Integer oldOrderId : oldOrderIds) {
            SyncCam syncCam = new SyncCam();
            syncCam.setStatus(0);
            syncCam.setOrderId(oldOrderId);
            syncCam.setSoftPath(softPath);
            syncCam.setGmtCreate(DateUtil.nowByStamp());
            syncCams.add(syncCam);
        }
        if (!syncCams.isEmpty()) {
            syncCamRepository.saveBatch(syncCams);
        }
    }

    /**
     * Only directories named by digits whose order_info.xml exists are returned, so folders that
     * getOrderInfo could not read are left out up front.
     */
    private List<Integer> getCamPathIds(String camOrderPath, Long start, long end) {
        File[] files = new File(camOrderPath).listFiles();
        List<Integer> camPathIds = new ArrayList<>();
        if (files == null || files.length == 0) {
            return List.of();
        }
        for (File file : files) {
            if (!file.isFile() && StrUtil.isDigit(file.getName())) {
                // Because && binds tighter than ||, a null start accepts every folder. Otherwise
                // lastModified must fall between start and end inclusive, in milliseconds; for
                // example, with start 1000, a folder modified at 999 is skipped.
                if (start == null || file.lastModified() >= start && file.lastModified() <= end) {
                    File infoFile = new File(file, "order_info.xml");
                    if (infoFile.exists()) {
                        camPathIds.add(Integer.parseInt(file.getName()));
                    }
                }
            }
        }
        return camPathIds;
    }

    /**
     * Only the order's snap.png is uploaded, stored under the new camId's cloud path.
     */
    private String getImageCloudPath(Integer oldOrderId, String softPath, String camId) {
        String localCamOrderImagePath = PathUtil.getLocalCamOrder(softPath, oldOrderId)+"snap.png";
        boolean file = FileUtil.isFile(localCamOrderImagePath);
        if (!file){
            return null;
        }
        String cloudPath = cloudPathService.getSyncCamCloudPath(camId, "snap.png");
        minioService.upload(new File(localCamOrderImagePath), cloudPath);
        return cloudPath;
    }

    /**
     * Zips the whole old order folder, uploads it as camId.zip and then deletes the local zip. If
     * the upload throws, the delete does not run and the zip stays on disk.
     */
    private String getCloudPath(Integer oldOrderId, String softPath, String camId) {
        String localCamOrderPath = PathUtil.getLocalCamOrder(softPath, oldOrderId);
        String localCamOrderZipPath = PathUtil.getLocalCamOrderZip(softPath, oldOrderId);
        ZipUtil.zip(localCamOrderPath, localCamOrderZipPath);
        String cloudPath = cloudPathService.getSyncCamCloudPath(camId, camId + ".zip");
        minioService.upload(new File(localCamOrderZipPath), cloudPath);
        com.prinono.dentalstation.util.FileUtil.deleteSneakyThrow(new File(localCamOrderZipPath));
        return cloudPath;
    }


    // 更新xml文件
    private void xmlIdReplace(Integer oldOrderId, String softPath, String camId) {
        // This is a plain text replacement of the exact tag form. A tag written with other spacing
        // or quoting is not matched, and the file is then written back unchanged. An IOException
        // is only logged.
        try {
            String oldTag = "<ID VALUE=\"" + oldOrderId + "\"/>";
            String newTag = "<ID VALUE=\"" + camId + "\"/>";
            Path path = Path.of(PathUtil.getLocalCamOrderInfoXml(softPath, oldOrderId));
            String s = Files.readString(path);
            s = s.replace(oldTag,newTag);
            Files.writeString(path,s);
        } catch (IOException e) {
            log.error("替换xmlID失败, e: ", e);
        }

    }

    /**
     * new CAM --- 获取新订单id --- 导入CAM(创建，新增)
     * @param orderInfo
     * @param exportCamOrderDto
     * @param strategyMachineId
     * @param jigId
     * @param staffName
     * @return
     */
    @Override
    public String getCamId(OrderInfo orderInfo, Integer strategyMachineId, Integer jigId, String staffName,ExportCamOrderDto exportCamOrderDto) {
        // 1. 匹配默认材质
        UserMaterial defaultUserMaterial = userMaterialService.getDefaultUserMaterial(orderInfo.getBlankM(), orderInfo.getBlankT());
        // 2. 添加CAM 只创建
        AddCamReq addCamReq = new AddCamReq();
        // Every order created through this method is flagged as a sync import.
        addCamReq.setIsSync(Boolean.TRUE);
        addCamReq.setStaffName(staffName);
        // The enlarge scale is derived from the order's S value through
        // DataUtils.endZeroEnlargeScale.
        addCamReq.setEnlargeScale(DataUtils.endZeroEnlargeScale(orderInfo.getS()));
        addCamReq.setMaterialName(orderInfo.getBlankM());
        // Round cakes and retention rings get one specification, while porcelain cubes and bar
        // stock get a list. Any other blank type gets neither.
        if (orderInfo.getBlankT() == EmbryopieceEnum.ROUND_CAKES.getCode() || orderInfo.getBlankT() == EmbryopieceEnum.RETENTION_RING.getCode()) {
            // 3. 填充其他字段
            if (exportCamOrderDto != null){
                UserMaterial userMaterial = userMaterialService.importUserMaterial(exportCamOrderDto.getUserMaterial());
                if (userMaterial != null){
                    defaultUserMaterial = userMaterial;
                }
            }
            addCamReq.setUserMaterialId(defaultUserMaterial.getId());
            addCamReq.setUserMaterialName(defaultUserMaterial.getUserMaterialName());
            addCamReq.setSpecification(getRoundReq(orderInfo, strategyMachineId, jigId, defaultUserMaterial));
        }
        // For cube and bar stock, each blank's own material is resolved inside
        // getSpecificationsReq. The order-level material fields below are set only when exported
        // jig materials exist.
        if (orderInfo.getBlankT() == EmbryopieceEnum.PORCELAIN_CUBE.getCode() || orderInfo.getBlankT() == EmbryopieceEnum.BAR_STOCK.getCode()) {
            addCamReq.setSpecifications(getSpecificationsReq(orderInfo, strategyMachineId, jigId, defaultUserMaterial, exportCamOrderDto));
            if(exportCamOrderDto != null && !ObjectUtils.isEmpty(exportCamOrderDto.getJigMaterials())){
                // The first jig entry's imported material becomes the order-level material.
                UserMaterial userMaterial = userMaterialService.importUserMaterial(exportCamOrderDto.getJigMaterials().getFirst().getUserMaterial());
                addCamReq.setUserMaterialId(userMaterial.getId());
                addCamReq.setUserMaterialName(userMaterial.getUserMaterialName());
            }
        }

        // A null or 0 AutoReplace leaves silo unset, and -1 is turned into 1. Any other value
        // passes through, so 3 sets silo 3.
        if (orderInfo.getAutoReplace() != null && orderInfo.getAutoReplace() != 0) {
            addCamReq.setSilo(orderInfo.getAutoReplace() == -1 ? 1 : orderInfo.getAutoReplace());
        }

        // The id returned by addCam is the new order id that syncExtracted updates.
        return orderCamService.addCam(addCamReq);
    }

    private List<AddCamSysEmbryopieceReq> getSpecificationsReq(OrderInfo orderInfo, Integer strategyMachineId, Integer jigId, UserMaterial defaultUserMaterial,ExportCamOrderDto exportCamOrderDto) {
        // The jig's head count decides how many specifications are built when the order has no
        // blank list. A jigId with no stored jig makes getJigHeadCount throw.
        StrategyJig strategyJig = strategyJigRepository.getById(jigId);
        Integer jigHeadCount = strategyJig.getJigHeadCount();
        List<AddCamSysEmbryopieceReq> specifications = new ArrayList<>();
        Boolean uniformScaling = Boolean.FALSE;
        // Only the string "1" means uniform scaling. A null value or any other string means false.
        if (orderInfo.getUniformScaling() != null) {
            uniformScaling = orderInfo.getUniformScaling().equals("1");
        }
        // 没有毛坯列表时，按夹具头数生成
        if (ObjectUtils.isEmpty(orderInfo.getBlankList())) {
            // For example, a head count of 4 yields four identical specifications with collet ids
            // 1 to 4, all sharing the order-level size, hardness and color.
            for (int i = 1; i <= jigHeadCount; i++) {
                // 填充其他字段
                AddCamSysEmbryopieceReq specification = getSpecification(orderInfo, strategyMachineId, jigId, defaultUserMaterial);
                specification.setColletId(i);
                if (orderInfo.getBlankT() == EmbryopieceEnum.PORCELAIN_CUBE.getCode()) {
                    // bd 格式: 宽|长
                    BigDecimal height = new BigDecimal(orderInfo.getHeight());
                    // For example, bd "20|40" gives width 20 and length 40. Hardness must parse as
                    // an int, or the order fails.
                    String[] split = orderInfo.getBd().split("\\|");
                    BigDecimal width = new BigDecimal(split[0]);
                    BigDecimal length = new BigDecimal(split[1]);
                    String porcelainCubeJson = embryopieceService.getPorcelainCubeJson(length, width, height, Integer.parseInt(orderInfo.getHardness()),
                            orderInfo.getS(), uniformScaling, orderInfo.getScaleX(), orderInfo.getScaleY(), orderInfo.getScaleZ());
                    specification.setConfigJson(porcelainCubeJson);
                    Embryopiece.PorcelainCube porcelainCube = JSON.parseObject(porcelainCubeJson, Embryopiece.PorcelainCube.class);
                    specification.setSpecification(porcelainCube.toSummary());
                    specification.setHeight(height);
                }
                if (orderInfo.getBlankT() == EmbryopieceEnum.BAR_STOCK.getCode()) {
                    // bd 格式: 内径|直径|高度
                    String[] split = orderInfo.getBd().split("\\|");
                    BigDecimal holeDiameter = new BigDecimal(split[0]);
                    BigDecimal diameter = new BigDecimal(split[1]);
                    BigDecimal height = new BigDecimal(split[2]);
                    String barStockJson = embryopieceService.getBarStockJson(diameter, holeDiameter, height, orderInfo.getS());
                    specification.setConfigJson(barStockJson);
                    Embryopiece.BarStock barStock = JSON.parseObject(barStockJson, Embryopiece.BarStock.class);
                    specification.setSpecification(barStock.toSummary());
                    specification.setHeight(height);
                }
                // The order color is converted to an RGB string for the lookup. An unmatched color
                // falls back to color id 1 named Default.
                String rgb255 = DataUtils.rgb255(orderInfo.getBColor());
                Color byRgb = colorRepository.getByRgb(rgb255);
                if (byRgb != null) {
                    specification.setColorId(byRgb.getId());
                    specification.setColorName(byRgb.getName());
                } else {
                    specification.setColorId(1L);
                    specification.setColorName("Default");
                }
                specifications.add(specification);
            }
            return specifications;
        }else {
            Map<Integer, ExportCamOrderDto.ExportCamJigDto> jigMap = null;
            // The map is keyed by collet id. Collectors.toMap throws IllegalStateException if two
            // jig entries share a collet id.
            if(exportCamOrderDto != null && !ObjectUtils.isEmpty(exportCamOrderDto.getJigMaterials())){
                jigMap = exportCamOrderDto.getJigMaterials().stream().collect(Collectors.toMap(ExportCamOrderDto.ExportCamJigDto::getColletId, t->t));
            }
            // 按毛坯列表生成
            for (OrderInfo.LocalBlank localBlank : orderInfo.getBlankList()) {
                UserMaterial userMaterial = defaultUserMaterial;
                // Material precedence per blank is: the default, then the blank's own mapped
                // material, then an exported jig material with the same collet id.
                if (!ObjectUtils.isEmpty(localBlank.getMaterial())) {
                    userMaterial = userMaterialService.getDefaultUserMaterial(DataUtils.corMaterial(localBlank.getMaterial()), orderInfo.getBlankT());
                }
                if (jigMap != null){
                    if (jigMap.get(localBlank.getCollectId()) != null){
                        ExportCamOrderDto.ExportCamJigDto camJigDto = jigMap.get(localBlank.getCollectId());
                        userMaterial = userMaterialService.importUserMaterial(camJigDto.getUserMaterial());
                    }
                }
                // 填充其他字段
                AddCamSysEmbryopieceReq specification = getSpecification(orderInfo, strategyMachineId, jigId, userMaterial);
                specification.setColletId(localBlank.getCollectId());
                if (orderInfo.getBlankT() == EmbryopieceEnum.PORCELAIN_CUBE.getCode()) {
                    // Height comes from the order, while length, width and hardness come from each
                    // blank.
                    BigDecimal height = new BigDecimal(orderInfo.getHeight());
                    BigDecimal length = localBlank.getLength();
                    BigDecimal width = localBlank.getWidth();
                    String porcelainCubeJson = embryopieceService.getPorcelainCubeJson(length, width, height, localBlank.getHardness(),
                            orderInfo.getS(), uniformScaling, orderInfo.getScaleX(), orderInfo.getScaleY(), orderInfo.getScaleZ());
                    specification.setConfigJson(porcelainCubeJson);
                    Embryopiece.PorcelainCube porcelainCube = JSON.parseObject(porcelainCubeJson, Embryopiece.PorcelainCube.class);
                    specification.setSpecification(porcelainCube.toSummary());
                    specification.setHeight(height);
                }
                if (orderInfo.getBlankT() == EmbryopieceEnum.BAR_STOCK.getCode()) {
                    BigDecimal holeDiameter = localBlank.getInnerDiameter();
                    BigDecimal diameter = localBlank.getOuterDiameter();
                    BigDecimal height = localBlank.getHeight();
                    String barStockJson = embryopieceService.getBarStockJson(diameter, holeDiameter, height, orderInfo.getS());
                    specification.setConfigJson(barStockJson);
                    Embryopiece.BarStock barStock = JSON.parseObject(barStockJson, Embryopiece.BarStock.class);
                    specification.setSpecification(barStock.toSummary());
                    specification.setHeight(height);
                }
                // Here the color is matched by name, not by RGB as in the other branch. A blank
                // without a color object throws NullPointerException.
                Color byRgb = colorRepository.getByName(localBlank.getColor().getName());
                if (byRgb != null) {
                    specification.setColorId(byRgb.getId());
                    specification.setColorName(byRgb.getName());
                } else {
                    specification.setColorId(1L);
                    specification.setColorName("Default");
                }
                specifications.add(specification);
            }
            return specifications;
        }
    }

    private AddCamSysEmbryopieceReq getRoundReq(OrderInfo orderInfo, Integer strategyMachineId, Integer jigId, UserMaterial defaultUserMaterial) {
        // 填充其他字段
        AddCamSysEmbryopieceReq specification = getSpecification(orderInfo, strategyMachineId, jigId, defaultUserMaterial);
        // For round blanks, bd holds a single diameter value, unlike the pipe-separated forms used
        // for cubes and bar stock.
        BigDecimal height = new BigDecimal(orderInfo.getHeight());
        BigDecimal diameter = new BigDecimal(orderInfo.getBd());
        // HasStep sets the starting value, and a recognised BlankStepType overrides both flags.
        // For example, HasStep "0" with no step type gives hasStep false and stepType 3.
        Boolean hasStep = Boolean.TRUE;
        if (orderInfo.getHasStep() != null) {
            hasStep = orderInfo.getHasStep().equals("1");
        }
        int stepType = 3;
        // Names are matched case-insensitively: NoStep 0, FrontStep 1, backStep 2, MiddleStep 3.
        // An unrecognised name keeps stepType 3 and the HasStep-derived flag.
        if(orderInfo.getBlankStepType() != null){
            if ((orderInfo.getBlankStepType().equalsIgnoreCase("NoStep"))){
                stepType = 0;
                hasStep = Boolean.FALSE;
            }
            if ((orderInfo.getBlankStepType().equalsIgnoreCase("FrontStep"))){
                stepType = 1;
                hasStep = Boolean.TRUE;
            }
            if ((orderInfo.getBlankStepType().equalsIgnoreCase("backStep"))){
                stepType = 2;
                hasStep = Boolean.TRUE;
            }
            if ((orderInfo.getBlankStepType().equalsIgnoreCase("MiddleStep"))){
                stepType = 3;
                hasStep = Boolean.TRUE;
            }
        }
        Boolean uniformScaling = Boolean.FALSE;
        if (orderInfo.getUniformScaling() != null) {
            uniformScaling = orderInfo.getUniformScaling().equals("1");
        }
        String roundJson = embryopieceService.getRoundJson(diameter, height, hasStep,
                orderInfo.getS(), uniformScaling, orderInfo.getScaleX(), orderInfo.getScaleY(), orderInfo.getScaleZ(), stepType);
        specification.setConfigJson(roundJson);
        Embryopiece.RoundCake roundCake = JSON.parseObject(roundJson, Embryopiece.RoundCake.class);
        specification.setSpecification(roundCake.toSummary());
        specification.setHeight(height);
        // Color lookup and the fallback to color id 1 named Default are the same as in the cube
        // and bar-stock paths.
        String rgb255 = DataUtils.rgb255(orderInfo.getBColor());
        Color byRgb = colorRepository.getByRgb(rgb255);
        if (byRgb != null) {
            specification.setColorId(byRgb.getId());
            specification.setColorName(byRgb.getName());
        } else {
            specification.setColorId(1L);
            specification.setColorName("Default");
        }
        return specification;
    }

    /**
     * Fills the fields shared by every blank type: batch from the order name, type, machine, jig
     * and the material's identity. A null material throws NullPointerException here.
     */
    private AddCamSysEmbryopieceReq getSpecification(OrderInfo orderInfo, Integer strategyMachineId, Integer jigId, UserMaterial defaultUserMaterial) {
        AddCamSysEmbryopieceReq specification = new AddCamSysEmbryopieceReq();
        specification.setBatch(orderInfo.getName());
        specification.setType(orderInfo.getBlankT());
        specification.setStrategyMachineId(strategyMachineId);
        specification.setJigId(jigId);
        specification.setSysMaterialName(defaultUserMaterial.getMaterialName());
        specification.setUserMaterialId(defaultUserMaterial.getId());
        specification.setUserMaterialName(defaultUserMaterial.getUserMaterialName());
        specification.setBrand(defaultUserMaterial.getBrand());
        specification.setCategory(defaultUserMaterial.getCategory());
        return specification;
    }

    /**
     * 获取老订单信息
     * @param oldOrderId
     * @param softPath
     * @return
     */
    private static OrderInfo getOrderInfo(Integer oldOrderId, String softPath) {
        // A read failure is rethrown unchecked, so startSyncCam counts that order as an error
        // rather than stopping the loop.
        String xml = null;
        try {
            String localCamOrderInfoXml = PathUtil.getLocalCamOrderInfoXml(softPath, oldOrderId);
            xml = Files.readString(Paths.get(localCamOrderInfoXml));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (xml == null){
            return null;
        }
        return XmlParser.parse(xml,OrderInfoXml.class);
    }

    /**
     * 获取machineTemplateId
     */
    private static String getMachineTemplateId(String softPath){
        // Reads the ID attribute of the first MachineTemplate under the first NODE of the first
        // MACHINE_NODE. A missing element throws NullPointerException, and a missing attribute
        // yields an empty string that the caller's parseInt rejects.
        String xml = null;
        try {
            String localCamOrderInfoXml = PathUtil.getLocalCamMConfig(softPath);
            xml = Files.readString(Paths.get(localCamOrderInfoXml));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (xml == null){
            return null;
        }
        Document doc = XmlParser.parse(xml);
        Element root = doc.getDocumentElement();
        NodeList machineNodeList = root.getElementsByTagName("MACHINE_NODE");
        NodeList nodeList = (((Element) machineNodeList.item(0)).getElementsByTagName("NODE"));
        NodeList machineTemplateList =  (((Element) nodeList.item(0)).getElementsByTagName("MachineTemplate"));
        Element machineTemplateElement = (Element) machineTemplateList.item(0);
        return machineTemplateElement.getAttribute("ID");
    }

    /**
     * 获取机器id和刀具id --- 对外部分
     * @param strategyMachineInfo
     * @param workspace
     * @param ip
     * @param machineType
     * @param jigName
     * @param modeCode
     * @param jigCloudId
     * @return
     */
    @Override
    public Map<String, Integer> getStrategyMachineIdAndJigId(List<StrategyMachineResp> strategyMachineInfo, String workspace, String ip, String machineType, String jigName, String modeCode, Integer jigCloudId) {
        // The result always holds strategyMachineId and jigId, or the method throws.
        Map<String, Integer> map = new HashMap<>();
        // 1. 查询已添加机器
        List<StrategyResp> list = strategyService.getList();
        // With no strategies at all, one is created and then read back by machine type and jig
        // name. This read-back uses the jig name even when a jig cloud id was given.
        if (list.isEmpty()) {
            addStrategy(machineType, jigName, strategyMachineInfo, workspace, ip, modeCode, jigCloudId);
            StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getByType(machineType);
            StrategyJig strategyJig = strategyJigRepository.getByJigNameAndMachineId(jigName, strategyMachineConfig.getId());
            map.put("strategyMachineId", strategyMachineConfig.getId());
            map.put("jigId", strategyJig.getId());
            return map;
        }
        // 2. 获取匹配的已有策略
        List<StrategyResp> strategies = getStrategies(machineType, modeCode, list);
        // getStrategies returns null when no strategy matches the type, and ObjectUtils.isEmpty
        // treats that like an empty list, so a new strategy is added.
        if (ObjectUtils.isEmpty(strategies)) {
            addStrategy(machineType, jigName, strategyMachineInfo, workspace, ip, modeCode, jigCloudId);
            StrategyMachineConfig strategyMachineConfig = strategyMachineConfigRepository.getByType(machineType);
            StrategyJig strategyJig = strategyJigRepository.getByJigNameAndMachineId(jigName, strategyMachineConfig.getId());
            map.put("strategyMachineId", strategyMachineConfig.getId());
            map.put("jigId", strategyJig.getId());
            return map;
        }
        // 3. 有机器有刀具
        for (StrategyResp strategy : strategies) {
            boolean contains = false;
            if (!ObjectUtils.isEmpty(jigCloudId)) {
                contains = strategy.getJigCloudIds().contains(jigCloudId);
            } else {
                contains = strategy.getJigNames().contains(jigName);
            }
            if (contains) {
                StrategyJig strategyJig = null;
                if (!ObjectUtils.isEmpty(jigCloudId)) {
                    strategyJig = strategyJigRepository.getByJigCloudIdAndMachineId(jigCloudId, strategy.getId());
                } else {
                    strategyJig = strategyJigRepository.getByJigNameAndMachineId(jigName, strategy.getId());
                }
                map.put("strategyMachineId", strategy.getId());
                map.put("jigId", strategyJig.getId());
                return map;
            }
        }

        // 4. 添加刀具
        StrategyResp first = strategies.getFirst();
        StrategyJig strategyJig = null;
        if (!ObjectUtils.isEmpty(jigCloudId)) {
            strategyJig = strategyJigRepository.getByJigCloudIdAndMachineId(jigCloudId, first.getId());
        } else {
            strategyJig = strategyJigRepository.getByJigNameAndMachineId(jigName, first.getId());
        }
        // Going through a set keeps the jig id list free of duplicates before it is written back.
        Set<Integer> jidIds = new HashSet<>(first.getJigIds());
        jidIds.add(strategyJig.getId());
        strategyMachineConfigRepository.updateJigIds(first.getId(), new ArrayList<>(jidIds));
        map.put("strategyMachineId", first.getId());
        map.put("jigId", strategyJig.getId());
        return map;
    }

    /**
     * 获取策略
     */
    private static List<StrategyResp> getStrategies(String machineType, String modeCode, List<StrategyResp> list) {
        // Mode-code matching applies only when a mode code is given and the configured OEM version
        // equals the DH value. If that yields nothing, matching falls back to machine type.
        Properties config = FileConfig.getConfig();
        String version = config.getProperty(OemInfoEnum.OEM_VERSION.msg);
        if (!ObjectUtils.isEmpty(modeCode) && version.equalsIgnoreCase(OemInfoEnum.DH.msg)) {
            List<StrategyResp> strategies = list.stream().filter(e -> e.getModeCode().equals(modeCode)).toList();
            if (!strategies.isEmpty()) {
                return strategies;
            }
        }

        Map<String, List<StrategyResp>> collect = list.stream().collect(Collectors.groupingBy(StrategyMachineConfig::getType));
        // Returns null when no strategy has this machine type, and callers check with
        // ObjectUtils.isEmpty.
        return collect.get(machineType);
    }

    /**
     * 添加一条策略
     */
    private void addStrategy(String machineType, String jigName, List<StrategyMachineResp> strategyMachineInfo, String workspace, String ip, String modeCode, Integer jigCloudId) {
        // 获取云端机器配置信息
        StrategyMachineResp strategyMachineResp = getStrategyMachineResp(machineType, strategyMachineInfo, modeCode);
        // The cloud machine is chosen by mode code when one is given, otherwise by machine type. A
        // miss throws with the machine type as message data.
        if (strategyMachineResp == null) {
            throw GlobalException.except(StateCode.MACHINE_TYPE_IS_ON.code, machineType);
        }
        StrategyJigDto strategyJigDto = getStrategyJigDto(jigName, jigCloudId, strategyMachineResp);
        if (strategyJigDto == null) {
            throw GlobalException.except(StateCode.MACHINE_JIG_TYPE_IS_ON.code, jigName);
        }
        // 填充StrategyMachineConfigDto
        StrategyMachineConfigDto strategyMachineConfigDto = BeanCopierUtil.copy(strategyMachineResp, StrategyMachineConfigDto.class);
        strategyMachineConfigDto.setJigIds(List.of(strategyJigDto.getId()));

        // The strategy config must be chosen first, because its id and version select which
        // pavilion files are downloaded.
        StrategyConfigDto strategyConfigDto = getStrategyConfigDto(strategyMachineResp);
        // 获取策略亭配置
        List<StrategyPavilionFileDto> strategyPavilionFiles = getStrategyPavilionFiles(workspace, strategyMachineResp, strategyConfigDto, ip);
        // 添加策略实体
        AddStrategyReq addStrategyReq = new AddStrategyReq();
        addStrategyReq.setStrategyMachineConfig(strategyMachineConfigDto);
        addStrategyReq.setStrategyJigs(strategyMachineResp.getJigs());
        addStrategyReq.setStrategyConfig(strategyConfigDto);
        addStrategyReq.setStrategyPavilionFiles(strategyPavilionFiles);
        strategyService.addStrategy(addStrategyReq);

    }

    private static StrategyJigDto getStrategyJigDto(String jigName, Integer jigCloudId, StrategyMachineResp strategyMachineResp) {
        if (!ObjectUtils.isEmpty(jigCloudId)) {
            // Collectors.toMap throws IllegalStateException if two cloud jigs share the key,
            // whether that key is id or name.
            Map<Integer, StrategyJigDto> jigDtoMap = strategyMachineResp.getJigs().stream().collect(Collectors.toMap(StrategyJigDto::getId, t -> t));
            return jigDtoMap.get(jigCloudId);
        } else {
            Map<String, StrategyJigDto> jigDtoMap = strategyMachineResp.getJigs().stream().collect(Collectors.toMap(StrategyJigDto::getName, t -> t));
            return jigDtoMap.get(jigName);
        }
    }

    private static StrategyMachineResp getStrategyMachineResp(String machineType, List<StrategyMachineResp> strategyMachineInfo, String modeCode) {
        if (!ObjectUtils.isEmpty(modeCode)) {
            // As with the jig map, duplicate mode codes or types in the cloud machine list make
            // toMap throw.
            Map<String, StrategyMachineResp> modeCodeMap = strategyMachineInfo.stream().collect(Collectors.toMap(StrategyMachineResp::getModeCode, t -> t));
            return modeCodeMap.get(modeCode);
        } else {
            Map<String, StrategyMachineResp> machineTypeMap = strategyMachineInfo.stream().collect(Collectors.toMap(StrategyMachineResp::getType, t -> t));
            return machineTypeMap.get(machineType);
        }
    }

    private List<StrategyPavilionFileDto> getStrategyPavilionFiles(String workspace, StrategyMachineResp strategyMachineResp, StrategyConfigDto strategyConfigDto, String ip) {
        StrategyDownloadReq strategyDownloadReq = new StrategyDownloadReq();
        strategyDownloadReq.setWorkspace(workspace);
        strategyDownloadReq.setType(strategyMachineResp.getType());
        strategyDownloadReq.setStrategyVersion(strategyConfigDto.getVersion());
        strategyDownloadReq.setSupplierName(strategyMachineResp.getSupplierName());
        strategyDownloadReq.setMachineId(strategyMachineResp.getId());
        strategyDownloadReq.setStrategyId(strategyConfigDto.getId());

        List<StrategyDownloadResp> strategyDownloads = strategyService.getStrategyDownloadsNew(strategyDownloadReq);

        // Each strategy file is fetched by id into its local path and then uploaded to MinIO under
        // the given IP. downloadStrategy only logs its failures, so the upload still runs.
        for (StrategyDownloadResp strategyDownload : strategyDownloads) {
            downloadStrategy(strategyDownload.getLocalPath(), strategyDownload.getId());
            minioService.upload(new File(strategyDownload.getLocalPath()), strategyDownload.getMinioPath(),ip);
        }

        List<StrategyPavilionFileDto> list = new ArrayList<>(BeanCopierUtil.copyList(strategyDownloads, StrategyPavilionFileDto.class));
        StrategyMachineDownloadResp strategyMachineDownloads = strategyService.getStrategyMachineDownloads(strategyDownloadReq);
        // The machine data file is written locally before the machine files are processed, since
        // those files are uploaded from local paths.
        WriteFileDto writeFileDto = strategyMachineDownloads.getWriteFileDto();
        com.prinono.dentalstation.util.FileUtil.writeFile(writeFileDto.getFilePath(), writeFileDto.getData().toString());

        for (StrategyDownloadResp strategyDownload : strategyMachineDownloads.getStrategyDownloads()) {
            // Machine-info entries are uploaded straight from their local path, and all other
            // machine files are first downloaded from their OSS path.
            if (strategyDownload.getType() == StrategyPavilionFileTypeEnum.MACHINE_INFO.getCode()){
                minioService.upload(new File(strategyDownload.getLocalPath()), strategyDownload.getMinioPath(),ip);
                continue;
            }
            HttpUtil.downloadFile(strategyDownload.getOssPath(), strategyDownload.getLocalPath());
            minioService.upload(new File(strategyDownload.getLocalPath()), strategyDownload.getMinioPath(),ip);
        }
        // The result holds the strategy files followed by the machine files, all copied to
        // pavilion file DTOs.
        list.addAll(BeanCopierUtil.copyList(strategyMachineDownloads.getStrategyDownloads(), StrategyPavilionFileDto.class));
        return list;
    }

    /**
     * The choice is the first default strategy, then the first up-to-date one, then the first in
     * the list. groupingBy rejects a null flag, and an empty list makes the final getFirst throw.
     */
    private StrategyConfigDto getStrategyConfigDto(StrategyMachineResp strategyMachineResp) {
        StrategyListRpcReq strategyListRpcReq = new StrategyListRpcReq();
        strategyListRpcReq.setStrategyType(1);
        strategyListRpcReq.setMachineId(strategyMachineResp.getId());
        List<StrategyConfigDto> strategyConfigDtoList = strategyService.getStrategyListByMachineId(strategyListRpcReq);
        // 获取默认策略
        Map<Boolean, List<StrategyConfigDto>> strategyDefaultMap = strategyConfigDtoList.stream().collect(Collectors.groupingBy(StrategyConfigDto::getIsDefault));
        List<StrategyConfigDto> strategyConfigDefaultList = strategyDefaultMap.get(true);
        if (!ObjectUtils.isEmpty(strategyConfigDefaultList)) {
            return BeanCopierUtil.copy(strategyConfigDefaultList.getFirst(), StrategyConfigDto.class);
        }
        // 获取最新策略
        Map<Boolean, List<StrategyConfigDto>> strategyUpToDateMap = strategyConfigDtoList.stream().collect(Collectors.groupingBy(StrategyConfigDto::getIsUpToDate));
        List<StrategyConfigDto> strategyConfigUpToDateList = strategyUpToDateMap.get(true);
        if (!ObjectUtils.isEmpty(strategyConfigUpToDateList)) {
            return BeanCopierUtil.copy(strategyConfigUpToDateList.getFirst(), StrategyConfigDto.class);
        }
        return BeanCopierUtil.copy(strategyConfigDtoList.getFirst(), StrategyConfigDto.class);
    }

    /**
     * Fetches the strategy file by id and streams a 200 response into localPath. Other statuses
     * log the code and the msg header, and the response is closed on both paths.
     */
    public void downloadStrategy(String localPath,Integer strategyId){
        HttpRequest request = HttpUtil.createGet(getUrl(strategyId));
        HttpResponse response = request.execute();
        if (response.getStatus() == 200) {
            System.out.println("成功");
            InputStream inputStream = response.bodyStream();
            // 保存到本地路径
            try {
                com.prinono.dentalstation.util.FileUtil.saveInputStreamToFile(inputStream,localPath);
            } catch (IOException e) {
                // A save failure is only logged, so the caller goes on as if the file exists.
                log.error("下载策略失败: {}", e.getMessage());
            }
        } else {
            log.info("请求下载策略失败: 错误码 {}", response.getStatus());
            log.info("请求下载策略失败: 错误消息 {}", response.header("msg"));
        }
        response.close();
    }

    /**
     * An environment name containing "test" selects the test host, otherwise the production host
     * is used. The id is appended as the strategyId query parameter.
     */
    public String getUrl(Integer strategyId){
        if (up3dConfig.getEnv().contains("test")){
            return "https://api-test.vendor.example/library/ds/strategy/download?strategyId="+strategyId;
        }else {
            return "https://api.vendor.example/library/ds/strategy/download?strategyId="+strategyId;
        }
    }

}
