/*
 * Links orders held by a remote Updental service with local orders. It lists and counts remote
 * orders, and it accepts, refuses and deletes them. It sends accept and refuse notices by SMS and
 * email. When a remote order is taken in, its zip URL is reduced to an object-storage path and
 * recorded on the local order; the zip is then downloaded to a temp file and uploaded to MinIO,
 * along with any marginLine.json inside it, while scanner status and push messages track progress.
 * Listing adds to each remote order its linked local orders and a needUpdate flag, found by
 * comparing the current zip path with the paths already recorded. addUpdentalScanModel must create
 * the model record before uploadAndFlow fills it in, and re-uploads and notifications run on the
 * shared thread pool.
 */
package com.prinono.dentalstation.service.updental;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.net.URLDecoder;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.anwen.mongo.model.PageResult;
import com.prinono.dentalstation.entity.dto.Up3dUserContactDto;
import com.prinono.dentalstation.entity.dto.UpdentalAttachFileDto;
import com.prinono.dentalstation.entity.dto.UpdentalOrderRefusePhraseDto;
import com.prinono.dentalstation.entity.dto.UpdentalPartnerDto;
import com.prinono.dentalstation.entity.dto.updental.LinkOrderDto;
import com.prinono.dentalstation.entity.dto.updental.UpdentalCompanyDto;
import com.prinono.dentalstation.entity.dto.updental.UpdentalOrderDetailDto;
import com.prinono.dentalstation.entity.dto.updental.UpdentalOrderDto;
import com.prinono.dentalstation.entity.dto.updental.UpdentalPageDto;
import com.prinono.dentalstation.entity.dto.updental.UpdentalSortDto;
import com.prinono.dentalstation.entity.entity.mongo.CommonRecord;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.Staff;
import com.prinono.dentalstation.entity.entity.mongo.up3d.Up3dUser;
import com.prinono.dentalstation.entity.enums.CommonRecordType;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.enums.TaskTypeEnum;
import com.prinono.dentalstation.entity.enums.TechEnum;
import com.prinono.dentalstation.entity.request.OrderRefuseReq;
import com.prinono.dentalstation.entity.request.SendUpdentalRefuseEmailReq;
import com.prinono.dentalstation.entity.request.SendUpdentalRefuseSmsReq;
import com.prinono.dentalstation.entity.request.UpdentalModelReUploadReq;
import com.prinono.dentalstation.entity.request.UpdentalModelUpdateAllReq;
import com.prinono.dentalstation.entity.request.UpdentalOrderAcceptMailReq;
import com.prinono.dentalstation.entity.request.UpdentalOrderAcceptSmsReq;
import com.prinono.dentalstation.entity.request.UpdentalOrderPageReq;
import com.prinono.dentalstation.entity.request.UpdentalOrderRefuseReq;
import com.prinono.dentalstation.entity.request.UpdentalOrderRejectMailReq;
import com.prinono.dentalstation.entity.request.UpdentalOrderRejectSmsReq;
import com.prinono.dentalstation.entity.response.UpdentalOrderOptRecordItemRes;
import com.prinono.dentalstation.frame.ali.AliossService;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.repository.CommonRecordRepository;
import com.prinono.dentalstation.service.CloudPathService;
import com.prinono.dentalstation.service.MessagePushService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderScannerService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.StaffService;
import com.prinono.dentalstation.service.Up3dService;
import com.prinono.dentalstation.service.UpdentalService;
import com.prinono.dentalstation.service.rpc.RpcUp3dService;
import com.prinono.dentalstation.service.rpc.RpcUpdentalService;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.FileUtil;
import com.prinono.dentalstation.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * A Spring singleton whose injected services are shared across requests; per-call values such as
 * staff id and language are read from SecurityContext on the request thread.
 */
@Service
@Slf4j
public class UpdentalServiceImpl implements UpdentalService {

    /**
     * Client for the remote Updental service; every list, detail, accept, refuse, delete and
     * notification call here goes through it, and most callers use only getData() from its R
     * wrapper.
     */
    @Resource
    private RpcUpdentalService rpcUpdentalService;

    /**
     * Used only to look up the contact of an order's operating user when accept notices are sent.
     */
    @Resource
    private RpcUp3dService rpcUp3dService;

    @Autowired
    private OrderService orderService;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private OrderScannerService orderScannerService;

    @Autowired
    private MessagePushService messagePushService;

    @Autowired
    private AliossService aliossService;

    @Autowired
    private MinioService minioService;

    @Autowired
    private CloudPathService cloudPathService;

    /**
     * Shared pool that runs accept notices and the background uploads started by reUploadModel and
     * updateAllModel; exceptions thrown inside those tasks do not reach the caller of the public
     * method.
     */
    @Autowired
    private ThreadPoolExecutor threadPoolExecutor;

    @Autowired
    private StaffService staffService;

    @Autowired
    private Up3dService up3dService;

    /**
     * Holds reject phrases and the language last chosen for a phone number or email address, both
     * as CommonRecord rows told apart by CommonRecordType.
     */
    @Autowired
    private CommonRecordRepository commonRecordRepository;

    @Override
    public PageResult<UpdentalOrderDto> getUpdentalOrderList(PageQuery<UpdentalOrderPageReq> pageQuery) {
        // A logged-in Up3d user is required here: a missing user throws UP3D_NOT_LOGIN, while
        // getPendingOrderNum returns 0 in the same case.
        Up3dUser user = up3dService.getUp3dUser();
        if (user == null) {
            throw GlobalException.except(StateCode.UP3D_NOT_LOGIN);
        }

        UpdentalPageDto<UpdentalOrderPageReq> page = new UpdentalPageDto<>();
        page.setCurrent(pageQuery.getCurrent());
        page.setSize(pageQuery.getSize());
        page.setFilter(pageQuery.getFilter());
        // Results are always sorted by gmt_created descending, so the newest remote orders come
        // first whatever the caller's filter.
        UpdentalSortDto sort = new UpdentalSortDto();
        sort.setColumn("gmt_created");
        sort.setAsc(Boolean.FALSE);
        page.setOrders(Collections.singletonList(sort));

        R<List<UpdentalOrderDto>> res = rpcUpdentalService.orderList(page);

        // The total comes from the RPC response, not from data.size(), so it counts matching
        // remote orders across all pages.
        Long total = res.getTotal();
        List<UpdentalOrderDto> data = res.getData();

        // Both steps are skipped on a null or empty page; setLinkInfo must run first because
        // setUpdateInfo reads the linkOrderList that it fills.
        if (!CollectionUtil.isEmpty(data)) {
            // 关联订单信息
            setLinkInfo(data);

            // 设置更新信息
            setUpdateInfo(data);
        }

        // Page number and size are echoed from the request, not taken from the remote response.
        return new PageResult<>(pageQuery.getCurrent().intValue(),
                pageQuery.getSize().intValue(),
                total,
                0L,
                data);
    }

    @Override
    public Long getPendingOrderNum() {
        Up3dUser user = up3dService.getUp3dUser();
        if (user == null) {
            return 0L;
        }
        // Asks for one row with status 0 and no sort, since only the response total is used.
        UpdentalPageDto<UpdentalOrderPageReq> page = new UpdentalPageDto<>();
        UpdentalOrderPageReq filter = new UpdentalOrderPageReq();
        filter.setStatus(0);
        page.setCurrent(1);
        page.setSize(1);
        page.setFilter(filter);
        page.setOrders(Collections.emptyList());

        R<List<UpdentalOrderDto>> res = rpcUpdentalService.orderList(page);
        return res.getTotal();
    }

    @Override
    public UpdentalOrderDetailDto getUpdentalOrderDetail(Integer updentalOrderId) {
        // A detail gets the same link and needUpdate steps as the list, wrapped in a one-element
        // list; a null detail is returned as it is.
        UpdentalOrderDetailDto data = rpcUpdentalService.getOrderDetail(updentalOrderId).getData();
        if (data != null) {
            // 关联订单信息
            setLinkInfo(Collections.singletonList(data));

            // 设置更新信息
            setUpdateInfo(Collections.singletonList(data));
        }
        return data;
    }

    /**
     * Takes a remote order into local order orderId and runs the whole import on the calling
     * thread: accept if needed, record the scan path, create the model record, then download and
     * upload.
     */
    @Override
    public void handleOrderInfo(String orderId, Integer updentalOrderId, String staffId) {
        UpdentalOrderDto updentalOrder = getById(updentalOrderId);
        if (updentalOrder == null) {
            throw GlobalException.except(StateCode.ORDER_NOT_EXISTS);
        }
        // Only status 0 or 2 triggers the remote accept call and the customer notice; any other
        // status is logged as already accepted, and the scan is still imported.
        if (updentalOrder.getStatus() == 0 || updentalOrder.getStatus() == 2) {
            updateOrderReceived(updentalOrderId);
            asyncOrderAcceptedNotifyBatch(List.of(updentalOrderId));

        } else {
            log.info("订单已接单，略过通知");
        }

        // 开始获取模型
        String ossPath = parseScanPath(updentalOrder.getZipUrl());

        // 存入scan_path_record
        orderService.addUpdentalScanPathRecord(orderId, ossPath);

        // 添加upload任务
        String modelId = addUpdentalScanModel(orderId, ossPath, staffId);

        // 执行upload任务
        uploadAndFlow(orderId, modelId, ossPath, staffId);
    }

    @Override
    public void reUploadModel(UpdentalModelReUploadReq req) {
        // The staff id is read here on the request thread and passed into the pool task, which
        // sees only the captured value.
        String staffId = SecurityContext.getStaffId();

        Order order = orderService.getById(req.getOrderId());
        // The local order must already be linked to a remote order; its updentalOrderId selects
        // the remote detail whose zipUrl is imported.
        Integer updentalOrderId = order.getUpdentalOrderId();
        // 开始获取模型
        UpdentalOrderDto updentalOrder = getById(updentalOrderId);
        assert updentalOrder != null;
        String ossPath = parseScanPath(updentalOrder.getZipUrl());

        // 存入scan_path_record
        orderService.addUpdentalScanPathRecord(order.getId(), ossPath);

        // 清理旧模型
        orderScannerService.clearAndCleanOldModel(order.getId());

        // 添加upload任务
        String modelId = addUpdentalScanModel(order.getId(), ossPath, staffId);

        // 执行upload任务
        threadPoolExecutor.execute(() -> uploadAndFlow(order.getId(), modelId, ossPath, staffId));
    }

    /**
     * Refreshes every linked local order whose recorded scan paths lack the remote order's current
     * zip path; all of them share one download in a single pool task.
     */
    @Override
    public void updateAllModel(UpdentalModelUpdateAllReq req) {
        UpdentalOrderDto updentalOrder = getById(req.getUpdentalOrderId());
        assert updentalOrder != null;
        // getById copied orderId into id, so updentalOrder.getId() here is the remote order id
        // used to find linked local orders.
        List<Order> orderList = orderService.getByOrderDentalOrderIds(Collections.singletonList(updentalOrder.getId()));
        String ossPath = parseScanPath(updentalOrder.getZipUrl());
        if (CollectionUtils.isEmpty(orderList)) {
            log.warn("该updental订单下没有关联本地订单, updentalOrderId: {}", req.getUpdentalOrderId());
            return;
        }

        // Example: with ossPath "dir/b.zip", an order with paths ["dir/a.zip"] is kept, one with
        // ["dir/a.zip","dir/b.zip"] is skipped as current, and one with no paths is also skipped.
        List<String> orderIds = filterNeedUpdateOrder(orderList, ossPath);
        if (orderIds.isEmpty()) {
            log.warn("该updental订单下没有可更新的本地订单, updentalOrderId: {}", req.getUpdentalOrderId());
            return;
        }

        String staffId = SecurityContext.getStaffId();

        // 清理旧模型
        orderScannerService.clearAndCleanOldModel(orderIds);

        // Maps each local order id to the model record created for it, so the pool task fills the
        // right record for each order.
        Map<String, String> map = new HashMap<>();

        for (String orderId : orderIds) {
            // 存入scan_path_record
            orderService.addUpdentalScanPathRecord(orderId, ossPath);

            // 添加upload任务
            String modelId = addUpdentalScanModel(orderId, ossPath, staffId);

            map.put(orderId, modelId);
        }

        // Starts only after every model record exists; a failure inside marks only the orders not
        // yet finished.
        threadPoolExecutor.execute(() -> uploadAndFlow(map, ossPath, staffId));
    }

    /**
     * Accepts many remote orders in one RPC call, ignoring its result, then queues an accept
     * notice for each id on the pool.
     */
    @Override
    public void receiveOrderBatch(List<Integer> updentalOrderIds) {
        up3dService.netCheck();
        String ignore = rpcUpdentalService.updentalOrderBatchReceive(updentalOrderIds).getData();

        // 通知用户
        asyncOrderAcceptedNotifyBatch(updentalOrderIds);

    }

    /**
     * Forwards a refusal to the remote service; each picture becomes an attachment with fileType
     * fixed at 1, and a null picture list sends an empty list rather than null.
     */
    @Override
    public void refuseOrder(OrderRefuseReq req) {
        up3dService.netCheck();
        UpdentalOrderRefuseReq rpcReq = new UpdentalOrderRefuseReq();
        rpcReq.setOrderId(req.getOrderId());
        rpcReq.setRefuseReason(req.getRefuseReason());
        rpcReq.setAttachFiles(req.getPictures() == null ? List.of() : req.getPictures().stream().map(e -> {
            UpdentalAttachFileDto dto = new UpdentalAttachFileDto();
            dto.setPath(e.getPath());
            dto.setFileName(e.getFilename());
            dto.setSize(e.getSize());
            dto.setFileType(1);
            return dto;
        }).toList());
        Boolean ignore = rpcUpdentalService.refuseOrder(rpcReq).getData();
    }

    /**
     * Returns the contact of the remote order's operating user, or an empty contact object when
     * the order or its operationUserId is missing.
     */
    @Override
    public Up3dUserContactDto getSenderContactRes(Integer updentalOrderId) {
        up3dService.netCheck();

        UpdentalOrderDetailDto data = rpcUpdentalService.getOrderDetail(updentalOrderId).getData();
        if (data == null || data.getOperationUserId() == null) {
            return new Up3dUserContactDto();
        }
        return up3dService.getUp3dUserContact(data.getOperationUserId());
    }

    @Override
    public void sendRefuseSms(SendUpdentalRefuseSmsReq req) {
        // The chosen language is saved, keyed by phone, before the network check and the detail
        // lookup, so it is written before any later step can throw.
        commonRecordRepository.saveOrUpdate(req.getPhone(), req.getLanguageCode(), CommonRecordType.LANGUAGE_CHOOSE);
        up3dService.netCheck();
        UpdentalOrderDetailDto data = rpcUpdentalService.getOrderDetail(req.getUpdentalOrderId()).getData();
        if (data == null) {
            throw GlobalException.except(StateCode.ORDER_NOT_EXISTS);
        }

        UpdentalOrderRejectSmsReq smsReq = new UpdentalOrderRejectSmsReq();
        smsReq.setAreaCode(req.getAreaCode());
        smsReq.setPhone(req.getPhone());
        smsReq.setPatientName(data.getPatientName());
        // The order type label is rendered in the requested language and falls back to
        // "restoration" as getOrderType does.
        smsReq.setOrderType(getOrderType(req.getLanguageCode(), data.getOrderType()));

        String ignore = rpcUpdentalService.sendRefuseOrderSms(req.getLanguageCode(), smsReq).getData();
    }

    @Override
    public void sendRefuseEmail(SendUpdentalRefuseEmailReq req) {
        // Same order of steps as sendRefuseSms, with the language keyed by email address.
        commonRecordRepository.saveOrUpdate(req.getEmail(), req.getLanguageCode(), CommonRecordType.LANGUAGE_CHOOSE);
        up3dService.netCheck();
        UpdentalOrderDetailDto data = rpcUpdentalService.getOrderDetail(req.getUpdentalOrderId()).getData();
        if (data == null) {
            throw GlobalException.except(StateCode.ORDER_NOT_EXISTS);
        }

        UpdentalOrderRejectMailReq mailReq = new UpdentalOrderRejectMailReq();
        mailReq.setEmailAddress(req.getEmail());
        mailReq.setPatientName(data.getPatientName());
        mailReq.setReason(req.getReason());
        mailReq.setOrderType(getOrderType(req.getLanguageCode(), data.getOrderType()));

        String ignore = rpcUpdentalService.sendRefuseOrderEmail(req.getLanguageCode(), mailReq).getData();
    }

    @Override
    public void saveRejectPhrase(String info) {
        // The phrase text is stored as the record key, with a null value.
        commonRecordRepository.saveOrUpdate(info, null, CommonRecordType.UPDENTAL_ORDER_REJECT_INFO);
    }

    @Override
    public void deleteRejectPhrase(Long id) {
        commonRecordRepository.removeById(id);
    }

    @Override
    public List<UpdentalOrderRefusePhraseDto> getRejectPhraseList() {
        // Reads only reject-phrase records, newest id first, and maps each key back to a reason.
        return commonRecordRepository.lambdaQuery()
                .eq(CommonRecord::getType, CommonRecordType.UPDENTAL_ORDER_REJECT_INFO.code)
                .orderByDesc(CommonRecord::getId)
                .list()
                .stream().map(e -> {
                    UpdentalOrderRefusePhraseDto dto = new UpdentalOrderRefusePhraseDto();
                    dto.setId(e.getId());
                    dto.setReason(e.getKey());
                    return dto;
                }).toList();
    }

    @Override
    public List<UpdentalCompanyDto> getReceiveCompany() {
        up3dService.netCheck();
        return rpcUpdentalService.getReceiveCompany().getData();
    }

    @Override
    public List<UpdentalPartnerDto> getUpdentalPartnerList() {
        up3dService.netCheck();
        return rpcUpdentalService.getUpdentalPartner().getData();
    }

    @Override
    public void batchDhDeleteSentOrder(List<Integer> updentalOrderIds) {
        // A null or empty id list returns with no network check and no RPC call; the two methods
        // below use the same guard.
        if (ObjectUtils.isEmpty(updentalOrderIds)) {
            return;
        }
        up3dService.netCheck();
        rpcUpdentalService.batchDhDeleteSentOrder(updentalOrderIds);
    }

    @Override
    public void batchRestoreDhDelete(List<Integer> updentalOrderIds) {
        if (ObjectUtils.isEmpty(updentalOrderIds)) {
            return;
        }
        up3dService.netCheck();
        rpcUpdentalService.batchRestoreDhDelete(updentalOrderIds);
    }

    @Override
    public void batchDelete(List<Integer> updentalOrderIds) {
        if (ObjectUtils.isEmpty(updentalOrderIds)) {
            return;
        }
        up3dService.netCheck();
        rpcUpdentalService.batchDelete(updentalOrderIds);
    }

    /**
     * Builds the timestamp and language once on the calling thread, then sends each notice on the
     * pool in order; each id has its own try/catch, so a failure is logged and the remaining ids
     * are still sent.
     */
    private void asyncOrderAcceptedNotifyBatch(List<Integer> ids) {
        ZonedDateTime now = ZonedDateTime.now();
        // The pattern renders the server's current time with its zone offset, so an offset of
        // eight hours ahead ends in "GMT+0800".
        String dateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'GMT'Z").format(now);
        // Read here because the pool thread only receives the captured value.
        String language = SecurityContext.getLanguage();

        threadPoolExecutor.execute(() -> {
            for (Integer id : ids) {
                try {
                    orderAcceptedNotify(id, dateTime, language);
                } catch (Exception e) {
                    log.error("Updental订单接单通知发送失败，id：{}，e:", id, e);
                }
            }
        });
    }

    /**
     * 接单时将通知用户
     */
    private void orderAcceptedNotify(Integer updentalOrderId, String dateTime, String language) {
        // 查询发送者联系方式
        UpdentalOrderDto order = getById(updentalOrderId);
        // A missing order or contact logs a warning and returns without throwing, so the batch
        // loop moves on to the next id.
        if (order == null) {
            log.warn("发送短信失败，Updental订单不存在：{}", updentalOrderId);
            return;
        }
        Up3dUserContactDto contact = rpcUp3dService.getUserContact(order.getOperationUserId()).getData();
        if (contact == null) {
            log.warn("发送短信失败，没有找到该用户联系方式：{}", order.getOperationUserId());
            return;
        }
        // SMS needs both phone and area code, and email is checked on its own, so a contact with
        // both gets two notices and one with neither gets none.
        log.info("发送通知至：{}", contact);
        // 接单通知
        if (StringUtils.hasText(contact.getPhone()) && StringUtils.hasText(contact.getAreaCode())) {
            UpdentalOrderAcceptSmsReq smsReq = new UpdentalOrderAcceptSmsReq();
            smsReq.setAreaCode(contact.getAreaCode());
            smsReq.setPhone(contact.getPhone());
            smsReq.setReceivePersonName(contact.getUsername());
            smsReq.setDateTime(dateTime);
            smsReq.setOrderType(getOrderType(language, order.getOrderType()));

            // The response data is unused; failures show up only as exceptions, which
            // asyncOrderAcceptedNotifyBatch catches.
            String data = rpcUpdentalService.sendAcceptOrderSms(language, smsReq).getData();
        }
        if (StringUtils.hasText(contact.getEmail())) {
            UpdentalOrderAcceptMailReq mailReq = new UpdentalOrderAcceptMailReq();
            mailReq.setEmailAddress(contact.getEmail());
            mailReq.setReceivePersonName(contact.getUsername());
            mailReq.setPatientName(order.getPatientName());
            mailReq.setDoctorName(order.getDoctorName());
            mailReq.setDateTime(dateTime);
            mailReq.setOrderType(getOrderType(language, order.getOrderType()));

            String data = rpcUpdentalService.sendAcceptOrderEmail(language, mailReq).getData();
        }
    }

    /**
     * 按语言获取订单类型名称，未匹配时使用默认值
     * 0、4: 修复
     * 2: 正畸
     * 3: 种植
     */
    private String getOrderType(String language, Integer orderType) {
        // The language match ignores case, and each switch unboxes orderType, so a null type
        // throws; a known language with an unlisted type, such as "zh-cn" with 1, leaves its
        // switch and falls to the default below, as does an unknown language such as "fr".
        if ("zh-cn".equalsIgnoreCase(language)) {
            switch (orderType) {
                case 0:
                case 4:
                    return "修复";
                case 2:
                    return "正畸";
                case 3:
                    return "种植";
            }
        } else if ("zh-hk".equalsIgnoreCase(language)) {
            switch (orderType) {
                case 0:
                case 4:
                    return "修復";
                case 2:
                    return "正畸";
                case 3:
                    return "種植";
            }
        } else if ("en".equalsIgnoreCase(language)) {
            switch (orderType) {
                case 0:
                case 4:
                    return "restoration";
                case 2:
                    return "orthodontics";
                case 3:
                    return "implant";
            }
        } else if ("ru-ru".equalsIgnoreCase(language)) {
            switch (orderType) {
                case 0:
                case 4:
                    return "Реставрация";
                case 2:
                    return "Ортодонтия";
                case 3:
                    return "Имплант";
            }
        }
        // Every unmatched language or type ends here and gets the English "restoration" label.
        log.warn("没有匹配到合适的语言和订单类型，使用默认值");
        return "restoration";
    }

    private List<String> filterNeedUpdateOrder(List<Order> orderList, String scanPath) {
        // Orders with no recorded scan paths are dropped; only orders that imported some zip
        // before, but not this one, are returned.
        return orderList.stream()
                .filter(o -> !CollectionUtils.isEmpty(o.getUpdentalScanPathList())
                        && !o.getUpdentalScanPathList().contains(scanPath))
                .map(Order::getId).collect(Collectors.toList());
    }

    /**
     * Batch variant: downloads the zip once, then uploads it for each order in map iteration
     * order; unlike the single-order path, it does not switch tech, extract marginLine.json or
     * back up changes.
     */
    private void uploadAndFlow(Map<String, String> map, String ossPath, String staffId) {
        File tempFile = null;
        List<String> finishOrderIds = new ArrayList<>();
        try {
            tempFile = Files.createTempFile("temp", ".tmp").toFile();
            aliossService.downloadRetry(ossPath, tempFile, 10);

            String filename = PathUtil.getFilename(ossPath);

            for (Map.Entry<String, String> entry : map.entrySet()) {
                String orderId = entry.getKey(), modelId = entry.getValue();
                doUploadScanModel(orderId, modelId, filename, tempFile, staffId);
                finishOrderIds.add(orderId);
            }
        } catch (Exception e) {
            // Orders already finished keep their result; only the others get upload state 3 and a
            // failure push before the exception is rethrown inside the pool task.
            List<String> failureOrderIds = map.keySet().stream().filter(id -> !finishOrderIds.contains(id)).toList();
            for (String orderId : failureOrderIds) {
                orderScannerService.updateUploadInfo(orderId, 3);
                messagePushService.pushTaskFail(orderId, TaskTypeEnum.SCAN_UPLOAD.getCode(), null);
            }
            throw new RuntimeException(e);
        } finally {
            // Deletion of the temp file is attempted on success and on failure alike.
            FileUtil.deleteSneakyThrow(tempFile);
        }
    }


    /**
     * Single-order import: moves an order still at SCAN tech to DESIGN and announces it, downloads
     * the zip, extracts marginLine.json, uploads the scan and backs up changes; any failure sets
     * upload state 3, pushes a task failure and rethrows.
     */
    private void uploadAndFlow(String orderId, String modelId, String ossPath, String staffId) {
        File tempFile = null;
        try {
            Order order = orderService.getById(orderId);
            // The tech switch happens before the download, so the order reaches DESIGN even if the
            // upload later fails.
            if (TechEnum.SCAN.code.equals(order.getTech())) {
                // 更新订单状态
                orderService.updateOrderTech(orderId, TechEnum.DESIGN.code, staffId);
                // 推送消息
                messagePushService.orderNewsPushAll(MessageType.NEW_ORDER_DESIGN, Collections.singletonList(order.getId()));
            }

            String filename = PathUtil.getFilename(ossPath);
            // 临时文件
            tempFile = Files.createTempFile("temp", ".tmp").toFile();
            // 从oss下载到临时文件
            aliossService.downloadRetry(ossPath, tempFile, 10);

            // 解析并上传marginLine.json
            doUploadMarginLineJson(orderId, tempFile, staffId);

            // Margin-line extraction runs first and swallows its own errors, so only scan upload
            // failures reach the catch below.
            doUploadScanModel(orderId, modelId, filename, tempFile, staffId);

            // 备份变更
            orderService.backupChange(orderId);
        } catch (Exception e) {
            orderScannerService.updateUploadInfo(orderId, 3);
            messagePushService.pushTaskFail(orderId, TaskTypeEnum.SCAN_UPLOAD.getCode(), null);
            throw new RuntimeException(e);
        } finally {
            FileUtil.deleteSneakyThrow(tempFile);
        }
    }

    /**
     * Copies marginLine.json from the zip root to MinIO and records it as a model; a zip without
     * that entry does nothing, and any error is only logged, so the scan upload goes on.
     */
    private void doUploadMarginLineJson(String orderId, File scanZipTemp, String staffId) {
        File jsonTemp = null;
        try (ZipFile zipFile = ZipUtil.toZipFile(scanZipTemp, StandardCharsets.UTF_8)) {
            // 从扫描zip中获取marginLine.json
            ZipEntry entry = zipFile.getEntry("marginLine.json");
            if (entry == null) {
                return;
            }

            // The order is loaded only when the entry exists, to get the lab order number for the
            // cache path.
            Order order = orderService.getOrderById(orderId);

            jsonTemp = Files.createTempFile("temp", ".tmp").toFile();
            cn.hutool.core.io.FileUtil.writeBytes(zipFile.getInputStream(entry).readAllBytes(), jsonTemp);

            String cloudPath = cloudPathService.getUpdentalMinioPath(orderId, "marginLine.json");
            // The cache path is built under the fixed "Z:/virtual" root with the current
            // timestamp, while cloudPathService gives the MinIO path; the record stores both.
            String cachePath = PathUtil.marginLineOutputPath("Z:/virtual", "marginLine.json", order.getLabOrderNum(), String.valueOf(DateUtil.nowByStamp()));

            // 上传minio
            minioService.upload(jsonTemp, cloudPath);

            // 新增模型记录
            String modelId = orderModelService.saveMarginLineJson(orderId, "marginLine.json", cachePath, null);

            // The record is created first and then given its cloud path and file size, the same
            // two steps used for scan models.
            orderModelService.updateModelById(modelId, cloudPath, jsonTemp.length());
        } catch (Exception e) {
            log.error("颈缘线文件提取失败：{}", e.getMessage());
        } finally {
            if (jsonTemp != null) {
                FileUtil.deleteSneakyThrow(jsonTemp);
            }
        }
    }

    /**
     * Uploads the whole scan zip unchanged to the order's MinIO path, updates the model record,
     * sets upload state 2 and the contra-jaw flag, then pushes a finish message; errors propagate
     * to uploadAndFlow.
     */
    private void doUploadScanModel(String orderId, String modelId, String filename, File file, String staffId) {
        // 结果zip存储路径
        String minioPath = cloudPathService.getUpdentalMinioPath(orderId, filename);

        // 判断扫描模型颌类型
        int jawType = parseJawType(file);

        // 上传minio
        minioService.upload(file, minioPath);

        // 更新扫描模型记录
        orderModelService.updateModelById(modelId, minioPath, file.length());

        // 更新扫描任务基础信息
        orderScannerService.updateUploadInfo(orderId, 2);
        // Only jaw type 3, meaning both models are named in ScanResult.json, sets the contra-jaw
        // flag.
        orderScannerService.updateIsContraJaw(orderId, jawType == 3);

        // 推送消息
        messagePushService.pushTaskFinish(orderId, TaskTypeEnum.SCAN_UPLOAD.getCode());
    }

    /**
     * 新增模型
     */
    private String addUpdentalScanModel(String orderId, String ossPath, String staffId) {
        // Creates the scan model record and scanner state before any download and returns the
        // model id, which uploadAndFlow later fills with the MinIO path and size.
        Order order = orderService.getById(orderId);

        long time = DateUtil.nowByStamp();
        // 拿到文件名
        String filename = PathUtil.getFilename(ossPath);

        // 缓存目录路径
        String cachePath = PathUtil.scanOutputPath("z:/virtual", orderId, order.getLabOrderNum(), String.valueOf(time));
        // Strips trailing slashes, so "z:/virtual/x/y//" becomes "z:/virtual/x/y", and the stored
        // and pushed cache path has no trailing separator.
        cachePath = cachePath.replaceAll("/+$", "");

        // 新增扫描模型记录
        String scanModelId = orderModelService.saveScanModel(order, filename, cachePath, null, ModelTypeEnum.SCAN_MODEL.code);

        // 新建扫描任务基础信息
        orderScannerService.safeCreateOrUpdateOrderScanner(orderId);

        // 更新扫描状态
        orderScannerService.updateUploadInfo(orderId, 1, 2, cachePath);

        // The start push carries the same cache path that was stored on the record.
        messagePushService.pushTaskStart(orderId, TaskTypeEnum.SCAN_UPLOAD.getCode(), cachePath);
        return scanModelId;
    }

    /**
     * 判断颌类型
     */
    private int parseJawType(File file) {
        // Returns 0 when ScanResult.json is missing; otherwise 3 if up_model and low_model are
        // both set, 1 if only up_model is set, and 2 in every other case. For example,
        // {"up_model":"u.stl"} gives 1. An unreadable zip throws and fails the upload.
        int type = 0;
        try (ZipFile zipFile = ZipUtil.toZipFile(file, StandardCharsets.UTF_8);) {
            ZipEntry entry = zipFile.getEntry("ScanResult.json");
            if (entry == null) {
                // 无法解析，使用默认值
                return type;
            }
            JSONObject json = JSON.parseObject(
                    zipFile.getInputStream(entry).readAllBytes(),
                    JSONObject.class);

            String upModel = json.getString("up_model");
            String lowModel =  json.getString("low_model");
            if (upModel != null && lowModel != null) {
                type = 3;
            } else if (upModel != null) {
                type = 1;
            } else {
                type = 2;
            }
        } catch (IOException e) {
            log.error("解析颌类型失败: {}", e.getMessage());
            throw new RuntimeException(e);
        }
        return type;
    }

    /**
     * 通过scan_path解析获得oss path
     */
    private String parseScanPath(String scanPath) {
        // Keeps the text between the first ".com/" and the last "?" and URL-decodes it, so the URL
        // must contain both marks; a URL ending in ".com/scan/a%20b.zip?sig=x" yields "scan/a
        // b.zip".
        String startMark = ".com/", endMark = "?";
        int start = scanPath.indexOf(startMark) + startMark.length();
        int end = scanPath.lastIndexOf(endMark);
        String ossPath = scanPath.substring(start, end);
        // 解码
        return URLDecoder.decode(ossPath, StandardCharsets.UTF_8);
    }

    /**
     * 更新updentalorder接单状态
     */
    private void updateOrderReceived(Integer updentalOrderId) {
        // Accepts a single remote order; the response is not inspected.
        rpcUpdentalService.updentalOrderReceive(updentalOrderId);
    }

    private UpdentalOrderDto getById(Integer updentalOrderId) {
        // Returns null instead of throwing for a missing order, so callers must check; id is
        // copied from orderId so later code can use getId() as the remote order id.
        UpdentalOrderDto updentalOrder = rpcUpdentalService.getOrderDetail(updentalOrderId).getData();
        if (updentalOrder == null) {
            log.error("获取updental订单失败, updentalOrderId: {}", updentalOrderId);
            return null;
        }
        updentalOrder.setId(updentalOrder.getOrderId());
        return updentalOrder;
    }

    /**
     * needUpdate falls back to the remote hasChanged flag when no local order is linked or none
     * has a recorded path; otherwise it is true only if the current zip path is absent from the
     * union of all linked paths, so paths {"a.zip"} with zip path "b.zip" give true.
     */
    private void setUpdateInfo(List<UpdentalOrderDto> data) {
        for (UpdentalOrderDto dto : data) {
            if (CollectionUtils.isEmpty(dto.getLinkOrderList())) {
                dto.setNeedUpdate(dto.getHasChanged());
                continue;
            }
            // setLinkInfo replaces null path lists with empty ones, so flatMap here never meets a
            // null list.
            Set<String> scanPathList = dto.getLinkOrderList().stream()
                    .map(LinkOrderDto::getScanPathList)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(scanPathList)) {
                dto.setNeedUpdate(dto.getHasChanged());
                continue;
            }
            String ossPath = parseScanPath(dto.getZipUrl());
            dto.setNeedUpdate(!scanPathList.contains(ossPath));
        }

    }

    private void setLinkInfo(List<UpdentalOrderDto> data) {
        // One local query covers all remote ids on the page, and grouping by updentalOrderId
        // avoids a lookup per order.
        Set<Integer> updentalIds = data.stream().map(UpdentalOrderDto::getOrderId).collect(Collectors.toSet());
        List<Order> orderList = orderService.getByOrderDentalOrderIds(updentalIds);
        Map<Integer, List<Order>> updentalIdMap = orderList.stream().collect(Collectors.groupingBy(Order::getUpdentalOrderId));

        for (UpdentalOrderDto uOrder : data) {
            // Copies orderId into id as getById does, so list and detail results expose the remote
            // id the same way.
            uOrder.setId(uOrder.getOrderId());
            List<Order> list = updentalIdMap.get(uOrder.getOrderId());
            if (CollectionUtil.isEmpty(list)) {
                uOrder.setLinkOrderList(Collections.emptyList());
                continue;
            }
            // 按时间倒序
            list.sort(Comparator.comparingLong(Order::getGmtCreate).reversed());

            // The linked orders were sorted by gmtCreate, newest first, just above, so
            // linkOrderList keeps that order.
            List<LinkOrderDto> linkOrderList = list.stream().map(linkOrder -> {
                LinkOrderDto link = new LinkOrderDto();
                link.setOrderId(linkOrder.getId());
                link.setLabOrderNum(linkOrder.getLabOrderNum());
                if (linkOrder.getUpdentalScanPathList() == null) {
                    link.setScanPathList(Collections.emptyList());
                } else {
                    link.setScanPathList(linkOrder.getUpdentalScanPathList());
                }
                return link;
            }).collect(Collectors.toList());

            uOrder.setLinkOrderList(linkOrderList);
        }
    }

    private void setStaffInfo(List<UpdentalOrderOptRecordItemRes> list) {
        // Looks up all distinct non-null staff ids in one call and fills name and logo in place;
        // items whose staff is not found stay unchanged, and a list with no staff ids skips the
        // lookup.
        Set<String> staffIds = list.stream()
                .map(UpdentalOrderOptRecordItemRes::getStaffId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(staffIds)) {
            return;
        }
        Map<String, Staff> idMap = staffService.getIdMap(staffIds);
        for (UpdentalOrderOptRecordItemRes item : list) {
            Staff staff = idMap.get(item.getStaffId());
            if (staff != null) {
                item.setStaffName(staff.getStaffName());
                item.setOperationStaffLogo(staff.getLogo());
            }
        }
    }
}
