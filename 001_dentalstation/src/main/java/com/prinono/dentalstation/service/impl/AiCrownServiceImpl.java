/*
 * Runs the AI crown workflow for a local order: it reports the cached balance, uploads the jaw
 * scans and margin line to open OSS, creates or resumes a cloud AI crown order, and waits on a
 * server-sent event stream until the cloud has the models. It then submits the design parameters
 * and polls on the thread pool until the design is done. When it is done, it saves the returned
 * crown models as the order's CAD models and deducts balance. The static pollingList ties the
 * background polls to getStatus, which marks running records as failed when no poll is active for
 * their cloud order. saveAiCrownStl sends edited CAD models back and fetches a new collision image
 * in the background.
 */
package com.prinono.dentalstation.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.anwen.mongo.toolkit.StringUtils;
import com.dtflys.forest.sse.SSELinesMode;
import com.dtflys.forest.utils.TypeReference;
import com.prinono.dentalstation.dao.SysAiCrownParameterMapper;
import com.prinono.dentalstation.entity.dto.AiCrownModelsDto;
import com.prinono.dentalstation.entity.dto.AiCrownStlDto;
import com.prinono.dentalstation.entity.entity.mongo.AiCrownOrder;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.enums.AIMsgEnum;
import com.prinono.dentalstation.entity.enums.AiCrownErrorCode;
import com.prinono.dentalstation.entity.enums.OrderOptType;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.entity.enums.TechEnum;
import com.prinono.dentalstation.entity.request.CreateAiCrownReq;
import com.prinono.dentalstation.entity.request.DeductionReq;
import com.prinono.dentalstation.entity.request.GenAiCrownReq;
import com.prinono.dentalstation.entity.request.OnlineAiCadStartReq;
import com.prinono.dentalstation.entity.request.SaveAiCrownStlReq;
import com.prinono.dentalstation.entity.request.TeethReq;
import com.prinono.dentalstation.entity.response.AiCrownBalanceRes;
import com.prinono.dentalstation.entity.response.AiCrownPreviewRes;
import com.prinono.dentalstation.entity.response.AiCrownRunningStatusRes;
import com.prinono.dentalstation.entity.response.AiCrownServerDownloadRes;
import com.prinono.dentalstation.entity.response.CreateAiCrownRes;
import com.prinono.dentalstation.entity.response.OnlineAiCadParameterRes;
import com.prinono.dentalstation.entity.response.OnlineAiCadStatusRes;
import com.prinono.dentalstation.frame.ali.AliossService;
import com.prinono.dentalstation.frame.ali.AliossUploadOpenResult;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.frame.persistcache.PersistCache;
import com.prinono.dentalstation.frame.persistcache.PersistKey;
import com.prinono.dentalstation.frame.transfer.Transfer;
import com.prinono.dentalstation.repository.AiCrownOrderRepository;
import com.prinono.dentalstation.repository.OrderExtRepository;
import com.prinono.dentalstation.repository.OrderRepository;
import com.prinono.dentalstation.service.AiCrownOrderService;
import com.prinono.dentalstation.service.AiCrownService;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.LinkPicToolService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.StartSoftwareRecordService;
import com.prinono.dentalstation.service.StyleUnitService;
import com.prinono.dentalstation.service.Up3dService;
import com.prinono.dentalstation.service.rpc.RpcAiCrownService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AiCrownServiceImpl implements AiCrownService {

    /**
     * Cloud order ids that have a live pollingCallback; a poll thread adds and removes its id
     * while request threads read the set in getStatus, hence the concurrent set. It lives only in
     * memory and is static, so after the process restarts it starts empty.
     */
    private static final Set<Long> pollingList = ConcurrentHashMap.newKeySet();

    @Autowired
    private Up3dService up3dService;
    @Autowired
    private AiCrownOrderRepository aiCrownOrderRepository;
    @Autowired
    private AiCrownOrderService aiCrownOrderService;
    @Autowired
    private SysAiCrownParameterMapper sysAiCrownParameterMapper;
    @Autowired
    private StyleUnitService styleUnitService;
    @Autowired
    private OrderModelService orderModelService;
    @Autowired
    private OrderRepository orderRepository;
    @Autowired
    private MinioService minioService;
    @Autowired
    private AliossService aliossService;
    @Autowired
    private Transfer transfer;
    @Autowired
    private CloudPathService cloudPathService;

    @Resource
    private RpcAiCrownService rpcAiCrownService;
    @Autowired
    private StartSoftwareRecordService startSoftwareRecordService;
    @Autowired
    private OrderOperationService orderOperationService;
    @Autowired
    private OrderService orderService;
    @Autowired
    private OrderExtRepository orderExtRepository;
    @Autowired
    private PersistCache persistCache;
    @Autowired
    private LinkPicToolService linkPicToolService;
    @Autowired
    private ThreadPoolExecutor threadPoolExecutor;
    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public void fetchAiCrownBalance() {
        // Every exception is swallowed, so a failed remote call leaves the previous cached balance
        // and first-use flag unchanged.
        try {
            // 还未登录直接返回
            if (up3dService.getUp3dUser() == null) {
                // A logged-out user gets both keys cleared, which getCacheBalance then reports as
                // zero; having no network, by contrast, keeps the old values.
                persistCache.save(PersistKey.AI_CROW_BALANCE, null);
                persistCache.save(PersistKey.AI_CROW_FIRST_USE, null);
                return;
            }
            // 无网络直接返回
            if (!up3dService.hasNet()) {
                return;
            }
            AiCrownBalanceRes res = rpcAiCrownService.getBalance("12").getData();
            // Null remote values are cached as "0" so that getCacheBalance can always parse them
            // as integers.
            persistCache.save(PersistKey.AI_CROW_BALANCE, res.getQuantity() == null ? "0" : res.getQuantity().toString());
            persistCache.save(PersistKey.AI_CROW_FIRST_USE, res.getAiCrownIsApply() == null ? "0" : res.getAiCrownIsApply().toString());
        } catch (Exception e) {
            // 吃掉异常
        }
    }

    @Override
    public AiCrownBalanceRes getCacheBalance() {
        String balance = persistCache.get(PersistKey.AI_CROW_BALANCE);
        AiCrownBalanceRes res = new AiCrownBalanceRes();
        // Only the balance key decides which branch runs; the first-use value is parsed only when
        // a balance string is present, and an empty cache yields quantity 0 and flag 0.
        if (StringUtils.hasText(balance)) {
            String firstUse = persistCache.get(PersistKey.AI_CROW_FIRST_USE);
            res.setQuantity(Integer.parseInt(balance));
            res.setAiCrownIsApply(Integer.parseInt(firstUse));
        } else {
            res.setQuantity(0);
            res.setAiCrownIsApply(0);
        }
        return res;
    }

    @Override
    public OnlineAiCadParameterRes getParameter(String orderId) {
        AiCrownOrder order = aiCrownOrderRepository.getByLocalOrderId(orderId);
        OnlineAiCadParameterRes res = new OnlineAiCadParameterRes();
        // No AI crown record for the order means no run has started, so the caller gets the
        // mapper's default parameters and isFirst set to true; otherwise the parameters saved by
        // the last startAiCrown are returned.
        if (order == null) {
            res.setIsFirst(Boolean.TRUE);
            res.setParameter(sysAiCrownParameterMapper.getDefaultParameter());
        } else {
            res.setIsFirst(Boolean.FALSE);
            res.setParameter(order.getParameter());
        }
        return res;
    }

    @Override
    public void startAiCrown(OnlineAiCadStartReq req) {
        up3dService.netCheck();
        String orderId = req.getOrderId();
        // 查询并初始化加冠订单数据
        AiCrownOrder aiCrownOrder = aiCrownOrderService.initAiCrownOrderIfAbsent(orderId);

        // 构建加冠订单上传参数
        CreateAiCrownReq createReq = new CreateAiCrownReq();
        createReq.setOrderId(aiCrownOrder.getCloudOrderId());
        // The teeth are set first because createReq.getRequirement().size() later becomes the
        // tooth count that pollingCallback deducts.
        setTeethInfo(createReq, orderId);
        // Any failure while uploading scans or the margin line, including an empty scan file list,
        // is reported as AI_CROWN_UPLOAD_FAILED.
        try {
            setFileInfo(createReq, orderId, aiCrownOrder);
        } catch (Exception e) {
            log.error("上传文件失败: ", e);
            throw GlobalException.except(StateCode.AI_CROWN_UPLOAD_FAILED);
        }
        // The OSS paths are stored before the cloud call, so a later run reuses them through
        // setFileInfo instead of uploading again; deleteMarginLine clears the margin path to force
        // a fresh upload.
        aiCrownOrder.setLocalOrderId(orderId);
        aiCrownOrder.setUpperJawOssPath(createReq.getUpperJawPath());
        aiCrownOrder.setLowerJawOssPath(createReq.getLowerJawPath());
        aiCrownOrder.setMarginLineOssPath(createReq.getMarginPath());
        aiCrownOrder.setGmtModified(DateUtil.nowByStamp());
        aiCrownOrderRepository.updateById(aiCrownOrder);

        startSoftwareRecordService.startCadRecord(req.getOrderId(), 4);
        orderOperationService.recordCadStart(req.getOrderId(), null);
        orderService.updateOperateStaff(req.getOrderId());

        AiCrownRunningStatusRes data;
        // Resuming is possible only when a cloud order id was stored by an earlier run.
        if (aiCrownOrder.getCloudOrderId() != null) {
            // 查询加冠订单状态
            data = rpcAiCrownService.judgeAiCrownFinish(aiCrownOrder.getCloudOrderId()).getData();
            // Statuses 1 to 3 mean the cloud is still working, so no new order is created and only
            // a poll is started. Any other status, including 0, finished (4) or failed, falls
            // through and creates a fresh cloud order.
            if (data.getStatus() == 1 || data.getStatus() == 2 || data.getStatus() == 3) {
                // 云端订单仍在处理中，直接进行轮询
                log.info("重复生成AI冠: {}", data);
                aiCrownOrderRepository.updateStatus(req.getOrderId(), data.getStatus(), data.getFailureCode());
                // The poll runs on the pool, so this call returns at once; pollingCallback puts
                // the cloud id into pollingList itself.
                threadPoolExecutor.execute(() -> pollingCallback(req.getOrderId(), aiCrownOrder.getCloudOrderId(), createReq.getRequirement().size()));
                return;
            }
        }

        // 云端创建ai冠订单
        log.info("创建ai冠订单: {}", JSON.toJSON(createReq));
        // The new cloud id replaces the stored one, and the status and failure code are reset to 0
        // before anything is generated.
        CreateAiCrownRes createRes = rpcAiCrownService.createAiCrownV2(createReq).getData();
        log.info("创建ai冠订单结果: {}", createRes);
        aiCrownOrder.setCloudOrderId(createRes.getOrderId());
        aiCrownOrder.setParameter(req.getParameter());

        aiCrownOrder.setStatusCode(0);
        aiCrownOrder.setFailureCode(0);
        aiCrownOrder.setGmtModified(DateUtil.nowByStamp());
        aiCrownOrderRepository.updateById(aiCrownOrder);

        // 监听云端模型下载状态
        AtomicBoolean downloadStatus = new AtomicBoolean(false);
        // The SSE handlers can't return values, so they report through this holder and the flag
        // above, and both are read after listen returns.
        AtomicReference<GlobalException> ex = new AtomicReference<>();
        // download-complete sets the flag to true and download-timeout sets it to false and
        // records a timeout error. Any other event is parsed as R<AiCrownServerDownloadRes>, and
        // its isSuccess, if present, sets the flag. The flag left by the last handled event
        // decides the outcome.
        rpcAiCrownService.queryDownloadSuccessByOrderId(aiCrownOrder.getCloudOrderId())
                .setOnOpen((event) -> log.info("开始查询AI冠订单[{}]云端模型状态", aiCrownOrder.getCloudOrderId()))
                .setOnMessage(event -> {
                    if (event.event().equals("download-status")) {
                        log.info("AI冠订单[{}]云端模型正在下载中...", aiCrownOrder.getCloudOrderId());
                    } else if (event.event().equals("download-complete")) {
                        downloadStatus.set(true);
                        log.info("AI冠订单[{}]云端模型下载成功", aiCrownOrder.getCloudOrderId());
                    } else if (event.event().equals("download-timeout")) {
                        downloadStatus.set(false);
                        log.info("AI冠订单[{}]云端模型下载超时", aiCrownOrder.getCloudOrderId());
                        ex.set(GlobalException.except(StateCode.AI_CROWN_CLOUD_MODEL_DOWNLOAD_TIMEOUT));
                    } else {
                        // A parse failure here is only logged, and the flag keeps its previous
                        // value.
                        try {
                            log.warn("AI冠订单[{}]云端模型查询，未知的类型：event: {}, rawData: {}, ", aiCrownOrder.getCloudOrderId(), event.event(), event.rawData());
                            TypeReference<R<AiCrownServerDownloadRes>> typeReference = new TypeReference<>() {
                            };
                            R<AiCrownServerDownloadRes> data1 = event.data(typeReference);
                            if (data1 != null && data1.getData() != null && data1.getData().getIsSuccess() != null) {
                                downloadStatus.set(data1.getData().getIsSuccess());
                            }
                        } catch (Exception e1) {
                            log.error("查询AI冠订单[{}]云端模型状态失败，序列化失败：", aiCrownOrder.getCloudOrderId(), e1);
                            log.error("event name: {}, event data: {}", event.name(), event.data());
                        }
                    }
                })
                .setOnClose(event -> log.info("结束查询AI冠订单云端模型状态：{}", aiCrownOrder.getCloudOrderId()))
                .listen(SSELinesMode.MULTI_LINES);

        // The stored timeout error is thrown in preference to the generic download failure; in
        // either case generation is never submitted and no poll is started.
        if (!downloadStatus.get()) {
            log.warn("AI冠订单[{}]云端订单未下载完成，结束执行", aiCrownOrder.getCloudOrderId());
            if (ex.get() != null) {
                throw ex.get();
            }
            throw GlobalException.except(StateCode.AI_CROWN_CLOUD_MODEL_DOWNLOAD_FAILED);
        }

        // 提交参数生成AI冠
        GenAiCrownReq genReq = new GenAiCrownReq();
        genReq.setOrderId(createRes.getOrderId());
        genReq.setCrown(req.getParameter().getCrown());
        genReq.setInlay(req.getParameter().getInlay());
        genReq.setVeneer(req.getParameter().getVeneer());
        // Only crown, inlay and veneer are sent for generation, and the returned string is not
        // used. The poll that follows receives the new cloud id, so the method returns before the
        // design exists.
        String ignore = rpcAiCrownService.genCrown(genReq).getData();

        // 轮询结果
        threadPoolExecutor.execute(() -> pollingCallback(req.getOrderId(), createRes.getOrderId(), createReq.getRequirement().size()));
    }

    /**
     * Without a local AI crown record this does nothing.
     */
    @Override
    public void saveAiCrownStl(String orderId, List<OrderModel> cadModels) {
        AiCrownOrder aiCrownOrder = aiCrownOrderRepository.getByLocalOrderId(orderId);
        if (aiCrownOrder == null) {
            return;
        }
        // 如果存在旧碰撞图，则删除旧碰撞图路径记录
        if (StringUtils.hasText(aiCrownOrder.getCollisionMinioPath())) {
            // The old collision path is cleared first, so it doesn't stay linked to models that
            // are about to change; if the background fetch finds no new image, the path stays
            // null.
            log.info("delete old collision, orderId: {}, path: {}", aiCrownOrder.getLocalOrderId(), aiCrownOrder.getCollisionMinioPath());
            aiCrownOrderRepository.updateCollision(aiCrownOrder.getLocalOrderId(), null);
        }
        SaveAiCrownStlReq saveAiCrownStlReq = new SaveAiCrownStlReq();
        saveAiCrownStlReq.setOrderId(aiCrownOrder.getCloudOrderId());
        // The message type asks the cloud to build a collision tool from the uploaded models.
        saveAiCrownStlReq.setMsgType(AIMsgEnum.CREATE_COLLISION_TOOL.msgType);
        List<AiCrownStlDto> stls = new ArrayList<>();
        for (OrderModel model : cadModels) {
            AiCrownStlDto stl;
            // One failed upload aborts the whole save with AI_CROWN_UPLOAD_FAILED before anything
            // is sent to the cloud.
            try {
                stl = uploadStlModel(model);
            } catch (IOException e) {
                log.error("AI冠上传stl模型失败，orderId: {}，path： {}", orderId, model.getPath(), e);
                throw GlobalException.except(StateCode.AI_CROWN_UPLOAD_FAILED);
            }
            stls.add(stl);
        }
        saveAiCrownStlReq.setStls(stls);
        // 上传stl
        log.info("save stl: {}", saveAiCrownStlReq);
        // The collision image is fetched on the pool because transferCollisionFile can retry for
        // about ten seconds.
        rpcAiCrownService.saveStl(saveAiCrownStlReq);
        // 获取碰撞图
        threadPoolExecutor.execute(() -> {
            String collisionPath = transferCollisionFile(aiCrownOrder.getLocalOrderId(), aiCrownOrder.getCloudOrderId());
            aiCrownOrderRepository.updateCollision(aiCrownOrder.getLocalOrderId(), collisionPath);
        });
    }

    @Override
    public OnlineAiCadStatusRes getStatus(String orderId) {
        AiCrownOrder order = aiCrownOrderRepository.getByLocalOrderId(orderId);
        if (order == null) {
            return null;
        }
        // 如果轮询任务不存在，但数据状态是制作中，则强制改为失败
        if (isRunningStatus(order.getStatusCode()) && !pollingList.contains(order.getCloudOrderId())) {
            // A record in status 1 to 3 whose cloud id has no live poll can no longer advance. It
            // is stored as status 5 with WAIT_TIMEOUT and returned with that status.
            log.warn("检测到数据不一致，将数据状态设置为失败超时: localId: {}, cloudId: {}", order.getLocalOrderId(), order.getCloudOrderId());
            order.setStatusCode(5);
            order.setFailureCode(AiCrownErrorCode.WAIT_TIMEOUT.code);
            order.setGmtModified(DateUtil.nowByStamp());
            aiCrownOrderRepository.updateById(order);
        }
        return BeanCopierUtil.copy(order, OnlineAiCadStatusRes.class);
    }

    /**
     * Only the first record that isn't deleted is updated, and a missing record leaves nothing
     * changed.
     */
    @Override
    public void deleteMarginLine(String orderId) {
        Query query = new Query();
        Update update = new Update();
        query.addCriteria(Criteria.where("localOrderId").is(orderId)
                .and("isDelete").is(false));
        update.set("marginLineOssPath", null)
              .set("gmtModified", DateUtil.nowByStamp());
        mongoTemplate.updateFirst(query, update, AiCrownOrder.class);
    }

    /**
     * Polls the cloud status once a second. Statuses 0 to 3 are written as progress, 4 triggers
     * fetchFile, and any other status is stored and ends the poll. teethCount is the number of
     * style units sent at creation.
     */
    private void pollingCallback(String localOrderId, Long cloudOrderId, Integer teethCount) {
        pollingList.add(cloudOrderId);
        try {
            long start = System.currentTimeMillis();
            // 600 attempts with a one-second sleep gives at least about ten minutes before
            // WAIT_TIMEOUT.
            int count = 600;
            boolean finish = false;
            AiCrownRunningStatusRes runningStatus;
            while (count-- > 0 && !finish) {
                runningStatus = null;
                try {
                    runningStatus = rpcAiCrownService.judgeAiCrownFinish(cloudOrderId).getData();
                } catch (GlobalException e) {
                    log.warn("请求AI冠订单发生业务异常, cloudOrderId: {}, e: ", cloudOrderId, e);
                    continue;
                } catch (Exception e) {
                    log.warn("请求AI冠订单发生未知异常, cloudOrderId: {}, e: ", cloudOrderId, e);
                    continue;
                }
                switch (runningStatus.getStatus()) {
                    case 0, 1, 2, 3 -> {
                        // 处理中，更新进度
                        long current = System.currentTimeMillis();
                        // The log is throttled to at most once every three seconds, but the status
                        // is written on every poll.
                        if (current - start > 3000) {
                            log.info("AI冠: {}, 进度: {}, 剩余监测次数: {}", cloudOrderId, runningStatus.getStatus(), count);
                            start = current;
                        }
                        aiCrownOrderRepository.updateStatus(localOrderId, runningStatus.getStatus(), runningStatus.getFailureCode());
                    }
                    case 4 -> {
                        // 制作结束
                        log.info("AI冠: {}, 已制作完成: {}", cloudOrderId, runningStatus);
                        // When fetchFile fails, status 5 is written and finish stays false. The
                        // loop goes on, so the next poll that sees 4 tries fetchFile again until
                        // attempts run out.
                        try {
                            fetchFile(localOrderId, cloudOrderId);
                            aiCrownOrderRepository.updateStatus(localOrderId, 4, null);
                            finish = true;
                        } catch (GlobalException e) {
                            log.error("保存AI冠: {}, 结果发生业务失败: ", cloudOrderId, e);
                            aiCrownOrderRepository.updateStatus(localOrderId, 5, e.getCode());
                        } catch (Exception e) {
                            log.error("保存AI冠: {}, 结果失败: ", cloudOrderId, e);
                            aiCrownOrderRepository.updateStatus(localOrderId, 5, AiCrownErrorCode.FETCH_FILE_FAILED.code);
                        }
                    }
                    // The early return skips the timeout write below, so the cloud's own status
                    // and failure code are kept; finally still removes the id.
                    default -> {
                        // 制作失败
                        log.info("AI冠: {}, 制作失败: {}", cloudOrderId, runningStatus);
                        aiCrownOrderRepository.updateStatus(localOrderId, runningStatus.getStatus(), runningStatus.getFailureCode());
                        return;
                    }
                }
                ThreadUtil.sleep(1000);
            }
            // Only a successful fetch reaches deduction.
            if (finish) {
                // 完成后按本地已扣数量补扣余额
                Order order = orderService.getOrderById(localOrderId);
                // Only the difference from the amount already deducted is charged. For example,
                // teethCount 3 with 1 recorded deducts 2 and stores 3; if 3 or more are recorded,
                // nothing is charged.
                int lastCount = order.getAiCrownDeductionQuantity() == null ? 0 : order.getAiCrownDeductionQuantity();
                if (lastCount < teethCount) {
                    log.info("AI冠扣除余额: {}", teethCount - lastCount);
                    Boolean result = rpcAiCrownService.deduction(DeductionReq.buildAiCrownDeductionReq(teethCount - lastCount)).getData();
                    // The stored quantity is raised to teethCount whatever the remote result is; a
                    // false or null result is only logged.
                    orderService.updateAiCrownDeductionQuantity(order.getId(), teethCount);
                    if (!Boolean.TRUE.equals(result)) {
                        log.error("扣除颗数失败: {}", result);
                    }
                }
                return;
            }
            // Reached when finish is false because the attempts ran out; the default branch
            // returns early and keeps the cloud failure status.
            log.info("AI冠等待结果超时, cloudOrderId: {}", cloudOrderId);
            aiCrownOrderRepository.updateStatus(localOrderId, 5, AiCrownErrorCode.WAIT_TIMEOUT.code);
        } finally {
            // Runs on every exit path, so getStatus can flag the record later if it is still shown
            // as running.
            pollingList.remove(cloudOrderId);
        }
    }

    /**
     * Only the first preview group with groupType 2 supplies the design models; when there is
     * none, getFirst throws NoSuchElementException, which pollingCallback stores as
     * FETCH_FILE_FAILED.
     */
    private void fetchFile(String localOrderId, Long cloudOrderId) throws IOException {
        List<AiCrownPreviewRes> res = rpcAiCrownService.getScanAndDesignModels(cloudOrderId).getData();
        log.info("AI冠模型结果: {}", JSON.toJSONString(res));
        List<AiCrownModelsDto> models = res.stream().filter(r -> r.getGroupType() == 2).toList().getFirst().getModels();
        Order order = orderService.getOrderById(localOrderId);

        // 解析ai冠模型
        List<OrderModel> cadModels = parseCadModels(models, order);

        // 转存碰撞图
        String collisionMinioPath = transferCollisionFile(localOrderId, cloudOrderId);

        // 删除旧模型
        List<String> teeth = cadModels.stream().map(OrderModel::getTooth).toList();
        // The old CAD models for the returned teeth are deleted only after every model has been
        // parsed and uploaded, so a parse failure leaves the existing CAD models in place.
        orderModelService.deleteCadModel(localOrderId, teeth);
        //  保存cad模型
        orderModelService.saveBatch(cadModels);

        // After the models are saved, the order is marked as CAD done (cadStatus 1), set to the
        // PROCESSING tech state, has its go-back flag cleared, and gets a CAD_FINISH operation
        // record.
        aiCrownOrderRepository.updateCollision(localOrderId, collisionMinioPath);
        orderRepository.updateCadStatus(localOrderId, 1);
        orderService.updateOrderTech(localOrderId, TechEnum.PROCESSING.code);
        orderExtRepository.clearGoBack(localOrderId);
        orderOperationService.record(localOrderId, OrderOptType.CAD_FINISH.code, null);
        log.info("AI冠模型完成: {}", localOrderId);
    }

    /**
     * Returns the MinIO path of the newest collision image, or null when none appears or any step
     * throws, so callers never see an exception from here.
     */
    private String transferCollisionFile(String localOrderId, Long cloudOrderId) {
        try {
            String collisionUrl = null;
            // Up to 20 attempts with 500 ms between empty results, about ten seconds in all.
            int count = 20;
            while (count-- > 0) {
                collisionUrl = rpcAiCrownService.getNewestCollision(cloudOrderId).getData();
                if (StringUtils.hasText(collisionUrl)) {
                    log.info("成功获取到订单碰撞图, cloudOrderId: {}, 剩余重试次数: {}, url: {}", cloudOrderId, count, collisionUrl);
                    break;
                } else {
                    log.warn("没有获取到订单碰撞图, cloudOrderId: {}, 剩余重试次数: {}", cloudOrderId, count);
                    ThreadUtil.sleep(500);
                }
            }
            if (!StringUtils.hasText(collisionUrl)) {
                log.warn("没有获取到订单碰撞图, cloudOrderId: {}", cloudOrderId);
                return null;
            }
            // The file name is the last segment of the URL, and it is stored under the order's
            // "Collision" cloud folder.
            String filename = FileUtil.getName(collisionUrl);
            String minioPath = cloudPathService.getCloudPath(localOrderId, "Collision", filename);
            transfer.transferUrlToMinio(collisionUrl, minioPath);
            return minioPath;
        } catch (Exception e) {
            log.warn("获取AI冠订单色谱图发生异常: cloudOrderId: {}, e: ", cloudOrderId, e);
            return null;
        }
    }

    /**
     * Each cloud model is matched to the order's style unit by tooth number. A model with no
     * matching unit aborts with ORDER_STYLE_UNIT_MODIFIED. Of style units that share a tooth, the
     * first is kept. The temp folder is deleted whether or not parsing succeeds.
     */
    private List<OrderModel> parseCadModels(List<AiCrownModelsDto> models, Order order) throws IOException {
        // The folder is named with the "DH" prefix, and the finally block below deletes it.
        File folder = Files.createTempDirectory("DH").toFile();
        List<OrderModel> cadModels = new ArrayList<>();
        try {
            // 获取订单的style_unit表的牙位类型数据
            Map<String, StyleUnit> unitMap = styleUnitService.getStyleUnitByOrderId(order.getId()).stream()
                    .collect(Collectors.toMap(StyleUnit::getTooth, s -> s, (a, b) -> a));
            // 解析模型
            for (AiCrownModelsDto model : models) {
                log.info("开始解析设计模型: {}", model);
                // The tooth is the first run of digits in the model file name; for example,
                // "crown_21.stl" gives "21". A name without digits gives null, which finds no unit
                // and aborts.
                String tooth = parseTooth(model.getFileName());
                // 匹配style_unit
                StyleUnit styleUnit = unitMap.get(tooth);
                if (styleUnit == null) {
                    throw GlobalException.except(AiCrownErrorCode.ORDER_STYLE_UNIT_MODIFIED.code, AiCrownErrorCode.ORDER_STYLE_UNIT_MODIFIED.msg);
                }
                // Each tooth has its own subfolder, so the files of one model are zipped without
                // those of another.
                File work = new File(folder, tooth);
                work.mkdirs();

                // 下载模型到本地
                File modelFile = new File(work, FileUtil.getName(model.getFileName()));
                File iniFile = new File(work, FileUtil.getName(model.getIni()));
                File picFile = new File(work, FileUtil.getName(model.getPng()));
                File extendFile = new File(work, FileUtil.getName(model.getExtend()));
                // The zip is written beside the tooth folder, not inside it, so zipping the folder
                // doesn't include the archive.
                File zipFile = new File(folder, tooth + ".zip");
                // The model file is named from getFileName but fetched from getUrl, while the ini,
                // png and extend values serve as both the download URL and the source of the local
                // name.
                HttpUtil.downloadFile(model.getUrl(), modelFile);
                HttpUtil.downloadFile(model.getIni(), iniFile);
                HttpUtil.downloadFile(model.getPng(), picFile);
                HttpUtil.downloadFile(model.getExtend(), extendFile);

                // Bounding box and area/perimeter are measured on the unzipped model file before
                // it is packed.
                BigDecimal[] boundingBox = linkPicToolService.calcBoundingBox(modelFile.getAbsolutePath());
                BigDecimal[] areaAndPerimeter = linkPicToolService.calcAreaAndPerimeterEx(modelFile.getAbsolutePath());
                // 压缩上传到minio
                ZipUtil.zip(work.getAbsolutePath(), zipFile.getAbsolutePath());
                // The zip and the screenshot both go under the order's CAD_UPLOAD path; the model
                // keeps the zip as its path and the png as its screenshot.
                String zipCloudPath = cloudPathService.getCloudPath(order.getId(), TaskTypeEnum.CAD_UPLOAD.getCode(), zipFile.getName());
                String picCloudPath = cloudPathService.getCloudPath(order.getId(), TaskTypeEnum.CAD_UPLOAD.getCode(), picFile.getName());
                minioService.upload(zipFile, zipCloudPath);
                minioService.upload(picFile, picCloudPath);

                // buildCadModel takes its tooth and style from the matched style unit, and the
                // model's path and screenshot are then set to the cloud paths uploaded above.
                OrderModel cadModel = orderModelService.buildCadModel(model.getFileName(),
                        order, styleUnit, boundingBox, areaAndPerimeter, null, DateUtil.nowByStamp());
                cadModel.setPath(zipCloudPath);
                cadModel.setCadModelScreenshots(picCloudPath);

                cadModels.add(cadModel);
            }
        } finally {
            FileUtil.del(folder);
        }
        return cadModels;
    }

    /**
     * Only statuses 1 to 3 count as running, while pollingCallback also treats 0 as in progress.
     */
    private boolean isRunningStatus(int status) {
        return status == 1 || status == 2 || status == 3;
    }

    private String parseTooth(String filename) {
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(filename);
        // Returns the first run of digits, so "U12_v3" gives "12"; it returns null when there are
        // no digits.
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    /**
     * Stored jaw paths are reused only when both upper and lower are present; otherwise both are
     * derived again from the scan files.
     */
    private void setFileInfo(CreateAiCrownReq req, String orderId, AiCrownOrder aiCrownOrder) throws IOException {
        // 优先使用已上传的上下颌模型
        if (StringUtils.hasText(aiCrownOrder.getUpperJawOssPath()) && StringUtils.hasText(aiCrownOrder.getLowerJawOssPath())) {
            req.setUpperJawPath(aiCrownOrder.getUpperJawOssPath());
            req.setLowerJawPath(aiCrownOrder.getLowerJawOssPath());
        } else {
            // 获取订单扫描文件
            List<OrderModel> files = orderModelService.getScanFile(orderId);
            // A single scan file is treated as a zip archive; any other count, zero included, is
            // downloaded file by file into one folder.
            if (files.size() == 1) {
                setScanFile(files.getFirst(), req);
            } else {
                setMultiFile(files, req);
            }
        }
        // 优先使用已上传的边缘线
        if (StringUtils.hasText(aiCrownOrder.getMarginLineOssPath())) {
            req.setMarginPath(aiCrownOrder.getMarginLineOssPath());
        } else {
            // The margin line is copied straight from MinIO to open OSS as MarginLine.json under
            // the order's online AI crown path.
            OrderModel marginLine = orderModelService.getMarginLine(orderId);
            String marginLineOssPath = cloudPathService.getOnlineAiCrownPath(orderId, "MarginLine.json");
            transfer.transferMinioToOpenAlioss(marginLine.getPath(), marginLineOssPath);
            req.setMarginPath(marginLineOssPath);
        }
    }

    private void setMultiFile(List<OrderModel> files, CreateAiCrownReq req) throws IOException {
        File folder = null;
        try {
            folder = Files.createTempDirectory("DH").toFile();
            for (OrderModel file : files) {
                String filename = new File(file.getPath()).getName();
                minioService.download(file.getPath(), new File(folder, filename));
            }
            // The order id comes from the first file, so an empty list throws here, after the loop
            // has downloaded nothing.
            uploadAndSet(req, folder, files.getFirst().getOrderId());
        } finally {
            FileUtil.del(folder);
        }
    }

    private void setScanFile(OrderModel scanFile, CreateAiCrownReq req) throws IOException {
        File zipFile = null;
        File folder = null;
        try {
            zipFile = Files.createTempFile("DH", ".zip").toFile();
            folder = Files.createTempDirectory("DH").toFile();
            minioService.download(scanFile.getPath(), zipFile);
            // The archive must unpack to a folder with ScanResult.json at its top level, which
            // uploadAndSet reads.
            ZipUtil.unzip(zipFile, folder);
            uploadAndSet(req, folder, scanFile.getOrderId());
        } finally {
            FileUtil.del(zipFile);
            FileUtil.del(folder);
        }
    }

    private void uploadAndSet(CreateAiCrownReq req, File folder, String orderId) {
        // ScanResult.json names the jaw model files through up_model and low_model, relative to
        // the folder.
        String s = FileUtil.readString(new File(folder, "ScanResult.json"), StandardCharsets.UTF_8);
        JSONObject json = JSON.parseObject(s);
        // A missing key leaves that jaw path unset on the request.
        if (json.getString("up_model") != null) {
            File upper = new File(folder, json.getString("up_model"));
            String upperOssPath = cloudPathService.getOnlineAiCrownPath(orderId, upper.getName());
            AliossUploadOpenResult result = aliossService.uploadOpenAutoRegion(upper, upperOssPath);
            req.setUpperJawPath(upperOssPath);
            req.setRegion(result.getRegion());
        }
        if (json.getString("low_model") != null) {
            File lower = new File(folder, json.getString("low_model"));
            String lowerOssPath = cloudPathService.getOnlineAiCrownPath(orderId, lower.getName());
            AliossUploadOpenResult result = aliossService.uploadOpenAutoRegion(lower, lowerOssPath);
            req.setLowerJawPath(lowerOssPath);
            // The region is overwritten by each upload, so when both jaws are present the lower
            // jaw's region is the one sent.
            req.setRegion(result.getRegion());
        }
    }

    private void setTeethInfo(CreateAiCrownReq req, String orderId) {
        List<StyleUnit> styleUnitList = styleUnitService.getStyleUnitByOrderId(orderId);
        List<TeethReq> list = styleUnitList.stream().map(s -> {
            TeethReq teethReq = new TeethReq();
            teethReq.setTooth(s.getTooth());
            teethReq.setStyleType(s.getStyleType());
            return teethReq;
        }).toList();
        // The teeth list repeats the tooth numbers from the requirement list in the same order;
        // the requirement list's size is later used as the deduction count.
        List<String> list2 = list.stream().map(TeethReq::getTooth).toList();
        req.setRequirement(list);
        req.setTeeth(list2);
    }

    /**
     * 从CAD模型压缩包中取第一个stl/ply模型和ini配置文件，上传到开放OSS
     */
    private AiCrownStlDto uploadStlModel(OrderModel model) throws IOException {
        // Fields for a missing stl/ply or ini stay null in the returned dto.
        AiCrownStlDto dto = new AiCrownStlDto();
        File folder = null;
        try {
            folder = Files.createTempDirectory("DH").toFile();
            File zipFile = new File(folder, "cad.zip");
            // 从minio下载stl模型到本地
            minioService.download(model.getPath(), zipFile);
            File unzipFolder = new File(folder, "cad_unzip");
            ZipUtil.unzip(zipFile, unzipFolder);
            // 上传stl模型和ini到ossOpen
            boolean modelOk = false, iniOk = false;
            // Only the archive's top level is scanned, and the order of File.listFiles is not
            // specified, so "first" means the first one listed. A missing unzip folder makes
            // requireNonNull throw.
            for (File file : Objects.requireNonNull(unzipFolder.listFiles())) {
                if (file.isDirectory()) {
                    continue;
                }
                // The first .stl or .ply found is uploaded as the model and later ones are
                // ignored; the ini check works the same way.
                if (!modelOk && (file.getName().endsWith(".stl") || file.getName().endsWith(".ply"))) {
                    String modelCloudPath = cloudPathService.getOnlineAiCrownPath(model.getOrderId(), file.getName());
                    aliossService.uploadOpenAutoRegion(file, modelCloudPath);
                    dto.setCloudPath(modelCloudPath);
                    dto.setName(file.getName());
                    modelOk = true;
                } else if (!iniOk && file.getName().endsWith(".ini")) {
                    String iniCloudPath = cloudPathService.getOnlineAiCrownPath(model.getOrderId(), file.getName());
                    aliossService.uploadOpenAutoRegion(file, iniCloudPath);
                    dto.setIni(iniCloudPath);
                    iniOk = true;
                }
                // The scan stops as soon as both a model and an ini have been uploaded.
                if (modelOk && iniOk) {
                    break;
                }
            }
        } finally {
            FileUtil.del(folder);
        }
        return dto;
    }

}
