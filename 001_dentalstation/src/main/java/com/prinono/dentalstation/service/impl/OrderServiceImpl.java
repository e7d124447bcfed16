/*
 * Manages dental orders stored in MongoDB: it creates, edits, counts, lists, searches,
 * soft-deletes, hard-deletes and restores orders, and moves an order's tech (workflow step)
 * forward or back. Writes go through the inherited lambdaUpdate/updateById helpers or a
 * MongoTemplate, and most state changes are followed by an operation record, an operate-staff
 * stamp and a push through MessagePushService. Every paged list read follows one path:
 * buildOrderQuery turns an OrderQueryReq into Criteria, mongoHelper pages it, and fillOrderInfo
 * fills each OrderItemRes with batched lookups from related services. Backup state is the order's
 * backupStatus field: edits set it to 1, getBackupTask selects orders at 1, and the success and
 * failure calls set 2 and 3.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.constants.FileType;
import com.prinono.dentalstation.entity.constants.OrderStatus;
import com.prinono.dentalstation.entity.dto.BaseOrderDto;
import com.prinono.dentalstation.entity.dto.MaterialGroupDto;
import com.prinono.dentalstation.entity.dto.OrderBackTechDto;
import com.prinono.dentalstation.entity.dto.OrderCadDto;
import com.prinono.dentalstation.entity.dto.OrderDetailDto;
import com.prinono.dentalstation.entity.dto.OrderDetailExportDto;
import com.prinono.dentalstation.entity.dto.OrderExportDto;
import com.prinono.dentalstation.entity.dto.OrderQueryMaterialDto;
import com.prinono.dentalstation.entity.dto.OrderScannerDto;
import com.prinono.dentalstation.entity.dto.OrderTechGoBackWarningDto;
import com.prinono.dentalstation.entity.dto.UserMaterialDto;
import com.prinono.dentalstation.entity.entity.mongo.CamQueue;
import com.prinono.dentalstation.entity.entity.mongo.CncOptRecord;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderCad;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderExt;
import com.prinono.dentalstation.entity.entity.mongo.OrderFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.OrderOperation;
import com.prinono.dentalstation.entity.entity.mongo.OrderScanner;
import com.prinono.dentalstation.entity.entity.mongo.Staff;
import com.prinono.dentalstation.entity.entity.mongo.StartSoftwareRecord;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.cuspy.CuspyOrder;
import com.prinono.dentalstation.entity.enums.CuspyOrderStatusEnum;
import com.prinono.dentalstation.entity.enums.ModelTypeEnum;
import com.prinono.dentalstation.entity.enums.NCStatusEnum;
import com.prinono.dentalstation.entity.enums.OrderOptType;
import com.prinono.dentalstation.entity.enums.SoftwareTypeEnum;
import com.prinono.dentalstation.entity.enums.TechEnum;
import com.prinono.dentalstation.entity.enums.ToothEnum;
import com.prinono.dentalstation.entity.request.CheckLabOrderNumReq;
import com.prinono.dentalstation.entity.request.GlobalSearchReq;
import com.prinono.dentalstation.entity.request.OrderExportReq;
import com.prinono.dentalstation.entity.request.OrderMaterialReq;
import com.prinono.dentalstation.entity.request.OrderQueryReq;
import com.prinono.dentalstation.entity.request.OrderTechGoBackReq;
import com.prinono.dentalstation.entity.request.RealDeleteOrderReq;
import com.prinono.dentalstation.entity.request.UserMaterialPageReq;
import com.prinono.dentalstation.entity.response.CuspyOrderItemRes;
import com.prinono.dentalstation.entity.response.OnlineAiCadStatusRes;
import com.prinono.dentalstation.entity.response.OrderItemRes;
import com.prinono.dentalstation.entity.response.OrderNumResp;
import com.prinono.dentalstation.entity.response.OrderTechGoBackWarningRes;
import com.prinono.dentalstation.entity.response.SimpleOrderStyleUnitItemRes;
import com.prinono.dentalstation.frame.minio.MinioService;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.frame.websocket.message.MessageType;
import com.prinono.dentalstation.repository.BackupErrorLogRepository;
import com.prinono.dentalstation.repository.OrderExtRepository;
import com.prinono.dentalstation.repository.OrderOperationRepository;
import com.prinono.dentalstation.repository.OrderRepository;
import com.prinono.dentalstation.repository.StrategyMachineConfigRepository;
import com.prinono.dentalstation.service.AiCrownService;
import com.prinono.dentalstation.service.BackupService;
import com.prinono.dentalstation.service.CamQueueService;
import com.prinono.dentalstation.service.CncOptRecordService;
import com.prinono.dentalstation.service.CuspyOrderService;
import com.prinono.dentalstation.service.CustomerService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.MaterialService;
import com.prinono.dentalstation.service.MessagePushService;
import com.prinono.dentalstation.service.OrderAutoCamService;
import com.prinono.dentalstation.service.OrderCadService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderFileService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.OrderScannerService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.StaffService;
import com.prinono.dentalstation.service.StartSoftwareRecordService;
import com.prinono.dentalstation.service.StyleUnitService;
import com.prinono.dentalstation.service.UpdentalService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.FieldSelectorUtils;
import com.prinono.dentalstation.util.MongoHelper;
import com.prinono.dentalstation.util.PathUtil;
import com.prinono.dentalstation.util.SerialNoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service for the Order collection that inherits lambdaQuery, lambdaUpdate, save, getById
 * and related helpers from ServiceImpl. getById and getByOrderNum return soft-deleted orders too,
 * while getOrderById and getOrderByIds add isDelete = false, so the lookup each method picks
 * decides whether a deleted order counts as existing.
 */
@Service
@Slf4j
public class OrderServiceImpl extends ServiceImpl<Order> implements OrderService {

    @Autowired
    private OrderFileService orderFileService;

    @Autowired
    private OrderOperationService orderOperationService;

    @Autowired
    private StyleUnitService styleUnitService;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private OrderScannerService orderScannerService;

    @Autowired
    private OrderCadService orderCadService;

    /**
     * Used where a raw Query, a distinct lookup or a regex Criteria is easier to express than the
     * lambda helpers.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Runs a Query with sort, page size and page number and returns a PageResult; both paged list
     * paths and the paged global search go through it.
     */
    @Autowired
    private MongoHelper mongoHelper;

    @Autowired
    private StaffService staffService;

    @Autowired
    private MinioService minioService;

    @Autowired
    private MessagePushService messagePushService;

    @Autowired
    private CuspyOrderService cuspyOrderService;

    @Autowired
    private StartSoftwareRecordService startSoftwareRecordService;

    @Autowired
    private UserMaterialService userMaterialService;

    @Autowired
    private CustomerService customerService;

    /**
     * Runs background work that the caller does not wait for, such as fetching scan data after an
     * order is created.
     */
    @Autowired
    private ThreadPoolExecutor threadPoolExecutor;

    @Autowired
    private UpdentalService updentalService;

    @Autowired
    private OrderAutoCamService orderAutoCamService;

    @Autowired
    private BackupErrorLogRepository backupErrorLogRepository;

    @Autowired
    private BackupService backupService;

    @Autowired
    private MaterialService materialService;

    @Autowired
    private OrderCamNcFileService orderCamNcFileService;

    @Autowired
    private CamQueueService camQueueService;

    /**
     * Holds the per-order go-back flag, the step it went back to and the staff it returns to;
     * techGoBack writes it, and the list view and auto-finish read or clear it.
     */
    @Autowired
    private OrderExtRepository orderExtRepository;

    @Autowired
    private OrderCamService orderCamService;

    @Autowired
    private EquipmentService equipmentService;

    @Autowired
    private OrderRepository orderRepository;

    @Autowired
    private OrderOperationRepository orderOperationRepository;

    /**
     * Read only while building go-back warnings, to decide whether a cam's silo is shown.
     */
    @Autowired
    private StrategyMachineConfigRepository strategyMachineConfigRepository;

    @Autowired
    private AiCrownService aiCrownService;

    @Autowired
    private CncOptRecordService cncOptRecordService;

    /**
     * 保存基础订单
     */
    @Override
    public String saveBaseOrder(BaseOrderDto baseOrderDto) {
        // Clearing the id makes save insert a new document, even when the caller passed the id of
        // an existing order.
        baseOrderDto.setId(null);
        Order order = BeanCopierUtil.copy(baseOrderDto, Order.class);
        // The internal orderNum always comes from the serial generator; the caller's labOrderNum
        // is copied as given.
        order.setOrderNum(SerialNoUtil.orderNum());
        // The current tech starts at the step where the order was created.
        order.setTech(baseOrderDto.getCreateTech());
        order.setOrderStatus(OrderStatus.MAKING);
        // Backup status 1 queues the new order for the backup task, which selects orders at 1.
        order.setBackupStatus(1);
        order.setScanStatus(0);
        order.setCadStatus(0);
        // Orders created directly at the design step start with scanStatus 1, so the scanned and
        // to-be-scanned counts in orderNum treat them as already scanned; every other order starts
        // at 0.
        if (Objects.equals(baseOrderDto.getCreateTech(), TechEnum.DESIGN.code)) {
            order.setScanStatus(1);
        }
        order.setGmtCreate(DateUtil.nowByStamp());
        order.setIsDelete(Boolean.FALSE);
        // save fills order.getId(), which every following step needs, so the file, staff,
        // operation and push calls must come after it.
        this.save(order);
        saveBaseOrderFile(order.getId(), baseOrderDto);
        updateOperateStaff(order.getId());
        orderOperationService.record(order.getId(), OrderOptType.ORDER_CREATE.code);
        messagePushService.orderNewsPushAll(MessageType.NEW_ORDER_SCANNER, Collections.singletonList(order.getId()));
        customerService.fastSaveIfNeed(baseOrderDto.getCustomerName());
        if (baseOrderDto.getUpdentalOrderId() != null) {
            //获取订单的口扫数据
            String staffId = SecurityContext.getStaffId();
            // The task runs after this method has returned the id; a failure inside it does not
            // change the result of the save.
            threadPoolExecutor.execute(() -> {
                updentalService.handleOrderInfo(order.getId(), baseOrderDto.getUpdentalOrderId(), staffId);
            });
        }
        return order.getId();
    }

    /**
     * 修改基础订单
     */
    @Override
    public void updateBaseOrder(BaseOrderDto baseOrderDto) {
        // getOrderById skips soft-deleted orders, so editing a deleted order fails with
        // ORDER_NOT_EXISTS.
        Order order = getOrderById(baseOrderDto.getId());
        if (order == null) {
            throw GlobalException.except(StateCode.ORDER_NOT_EXISTS);
        }
        // Only the listed base fields are written; orderNum, tech, createTech, scan, cad and
        // backup statuses keep their stored values.
        lambdaUpdate()
                .set(Order::getLabOrderNum, baseOrderDto.getLabOrderNum())
                .set(Order::getBoxNum, baseOrderDto.getBoxNum())
                .set(Order::getDeliverTime, baseOrderDto.getDeliverTime())
                .set(Order::getLabMemo, baseOrderDto.getLabMemo())
                .set(Order::getCustomerName, baseOrderDto.getCustomerName())
                .set(Order::getContacts, baseOrderDto.getContacts())
                .set(Order::getTelephone, baseOrderDto.getTelephone())
                .set(Order::getPatientName, baseOrderDto.getPatientName())
                .set(Order::getIsUrgent, baseOrderDto.getIsUrgent())
                .set(Order::getOrderType, baseOrderDto.getOrderType())
                .set(Order::getPreScanItem, baseOrderDto.getPreScanItem())
                .set(Order::getJewelryOrder, baseOrderDto.getJewelryOrder())
                .set(Order::getOrthoOrder, baseOrderDto.getOrthoOrder())
                .set(Order::getFullMouthOrder, baseOrderDto.getFullMouthOrder())
                .eq(Order::getId, baseOrderDto.getId())
                .update();
        // Attached files are replaced wholesale: all existing ones are deleted and the DTO's lists
        // are saved again, so a group left empty in the DTO ends up with no files.
        orderFileService.deleteOrderFile(order.getId());
        saveBaseOrderFile(order.getId(), baseOrderDto);
        updateOperateStaff(order.getId());
        // Any edit puts the order back into the backup queue.
        backupChange(order.getId());
        orderOperationService.record(order.getId(), OrderOptType.ORDER_UPDATE.code);
    }

    /**
     * 获取订单已准备好的软件
     */
    @Override
    public List<String> softwareReady(String orderId) {
        //已经准备好的软件
        Set<String> software = new HashSet<>();
        // A missing or soft-deleted order yields an empty list rather than an error.
        Order order = getOrderById(orderId);
        if (order == null) {
            return Collections.emptyList();
        }
        //判断是否有牙位
        List<StyleUnit> styleUnitList = styleUnitService.getStyleUnitByOrderId(orderId);
        // Any style unit (tooth position) makes the scanner software ready.
        if (!CollectionUtils.isEmpty(styleUnitList)) {
            software.add(SoftwareTypeEnum.SCANNER.code);
        }
        List<OrderModel> modelList = orderModelService.getByOrderId(orderId);
        Set<Integer> modelTypes = modelList.stream().map(OrderModel::getType).collect(Collectors.toSet());
        // A scan model or scan oral model makes CAD ready and a CAD model makes CAM ready. For
        // example, an order with style units and one SCAN_MODEL returns the scanner and CAD codes;
        // the set removes duplicates and the list order follows the HashSet, not the software
        // sequence.
        if (modelTypes.contains(ModelTypeEnum.SCAN_MODEL.code) || modelTypes.contains(ModelTypeEnum.SCAN_ORAL.code)) {
            software.add(SoftwareTypeEnum.CAD.code);
        }
        if (modelTypes.contains(ModelTypeEnum.CAD_MODEL.code)) {
            software.add(SoftwareTypeEnum.CAM.code);
        }
        return new ArrayList<>(software);
    }

    /**
     * 获取订单列表
     */
    @Override
    public PageResult<OrderItemRes> getOrderList(PageQuery<OrderQueryReq> pageQuery) {
        // false selects non-deleted orders; getDeletedOrderList passes true to the same private
        // method.
        return getOrderList(pageQuery, false);
    }

    @Override
    public List<OrderItemRes> getOrderListByIds(List<String> orderIds) {
        // Builds list items from the given ids with the same enrichment as the paged list, but
        // without query filters or paging.
        List<Order> orderList = getByIds(orderIds);
        List<OrderItemRes> list = BeanCopierUtil.copyList(orderList, OrderItemRes.class);
        fillOrderInfo(list);
        return list;
    }

    /**
     * 获取已经删除的订单列表
     */
    @Override
    public PageResult<OrderItemRes> getDeletedOrderList(PageQuery<OrderQueryReq> pageQuery) {
        return getOrderList(pageQuery, true);
    }

    /**
     * 修改订单工序
     */
    @Override
    public void updateOrderTech(String orderId, String tech) {
        //操作表记录
        Order order = new Order();
        // Only the id and tech are set on the update entity.
        order.setId(orderId);
        order.setTech(tech);
        updateById(order);
        // Only a move to FINISH writes an operation record and pushes a finish message; other tech
        // changes leave no record here, and techGoBack writes its own go-back record.
        if (TechEnum.FINISH.code.equals(tech)) {
            orderOperationService.record(orderId, OrderOptType.ORDER_FINISH.code);
            messagePushService.orderNewsPushAll(MessageType.NEW_ORDER_FINISH, Collections.singletonList(orderId));
        }
    }

    /**
     * Same as the two-argument form, except the finish record is attributed to the given staffId
     * rather than to the current security context.
     */
    @Override
    public void updateOrderTech(String orderId, String tech, String staffId) {
        //操作表记录
        Order order = new Order();
        order.setId(orderId);
        order.setTech(tech);
        updateById(order);
        if (TechEnum.FINISH.code.equals(tech)) {
            orderOperationService.record(orderId, OrderOptType.ORDER_FINISH.code, staffId);
            messagePushService.orderNewsPushAll(MessageType.NEW_ORDER_FINISH, Collections.singletonList(orderId));
        }
    }

    @Override
    public void batchUpdateOrderTech(Collection<String> orderIds, String tech) {
        // Writes only the tech field for every listed id, with no operation record or push;
        // autoFinishByModelIds adds those itself.
        lambdaUpdate()
                .set(Order::getTech, tech)
                .in(Order::getId, orderIds)
                .update();
    }

    /**
     * 当所有模型都加工完成了，订单流转到加工完成工序
     */
    @Override
    public List<String> updateOrderTech(List<String> fileModelIds) {
        // From the given model ids it finds their orders, then loads each order's non-deleted CAD
        // models and moves an order to PROCESSED only when every CAD model has camStatus 2. For
        // example, CAD models with camStatus [2, 2] move the order, [2, 1] leave it unchanged.
        List<OrderModel> orderModels = orderModelService.lambdaQuery()
                .in(OrderModel::getId, Arrays.asList(fileModelIds.toArray()))
                .list();
        Set<String> orderIds = orderModels.stream().map(OrderModel::getOrderId).collect(Collectors.toSet());
        List<OrderModel> list = orderModelService.lambdaQuery()
                .in(OrderModel::getOrderId, new ArrayList<>(orderIds))
                .eq(OrderModel::getType, ModelTypeEnum.CAD_MODEL.code)
                .eq(OrderModel::getIsDelete, Boolean.FALSE)
                .list();
        Map<String, List<OrderModel>> orderModelMap = list.stream().collect(Collectors.groupingBy(OrderModel::getOrderId));
        //这次加工完成的订单 id
        Set<String> ids = new HashSet<>();
        for (String orderId : orderIds) {
            List<OrderModel> orderModelList = orderModelMap.get(orderId);
            List<OrderModel> collect = orderModelList.stream().filter(o -> o.getCamStatus() != 2).collect(Collectors.toList());
            if (collect.size() == 0) {
                Order order = new Order();
                order.setId(orderId);
                order.setTech(TechEnum.PROCESSED.code);
                updateById(order);
                ids.add(orderId);
            }
        }
        // One push covers every order moved in this call, and none is sent when no order moved;
        // the same ids are returned to the caller.
        if (!ids.isEmpty()) {
            messagePushService.orderNewsPushAll(MessageType.NEW_ORDER_PROCESSED, ids);
        }
        return new ArrayList<>(ids);
    }

    /**
     * 获取可退回的工序列表
     */
    @Override
    public List<String> getGoBackTechList(String orderId) {
        // A missing, soft-deleted or unknown-tech order yields an empty list.
        Order order = getOrderById(orderId);
        if (order == null) {
            return Collections.emptyList();
        }
        TechEnum currentTech = TechEnum.getByCode(order.getTech());
        if (currentTech == null) {
            return Collections.emptyList();
        }
        // Every tech whose sort value is below the current one is returned, in enum declaration
        // order; the current tech itself is excluded.
        return Arrays.stream(TechEnum.values())
                .filter(t -> t.sort < currentTech.sort)
                .map(t -> t.code)
                .collect(Collectors.toList());
    }

    @Override
    public void updateOperateStaff(String orderId) {
        // Records the current staff from SecurityContext as the last operator; most edits call it
        // so the list shows who touched the order last.
        Order order = new Order();
        order.setId(orderId);
        order.setOperationStaffId(SecurityContext.getStaffId());
        order.setOperationStaffName(SecurityContext.getStaffName());
        updateById(order);
    }

    @Override
    public void updateOperateStaff(Collection<String> orderIds) {
        // Batch form of the operator stamp for many orders in one update.
        lambdaUpdate()
                .set(Order::getOperationStaffId, SecurityContext.getStaffId())
                .set(Order::getOperationStaffName, SecurityContext.getStaffName())
                .in(Order::getId, new ArrayList<>(orderIds))
                .update();
    }

    /**
     * 修改订单类型
     */
    @Override
    public void updateOrderType(String orderId, Integer orderType) {
        // Only the id and orderType are set on the update entity, with no operation record or
        // push.
        Order update = new Order();
        update.setId(orderId);
        update.setOrderType(orderType);
        updateById(update);
    }


    /**
     * 订单逻辑删除
     */
    @Override
    public void logicDelete(String orderId) {
        // getById is used because it also finds deleted orders; a second delete returns without a
        // second record or push.
        Order order = getById(orderId);
        if (order == null || Boolean.TRUE.equals(order.getIsDelete())) {
            //已经被逻辑删除了，直接返回
            return;
        }
        Order update = new Order();
        update.setId(orderId);
        // gmtDelete is the field the deleted-order list filters on when a time range is given.
        update.setGmtDelete(DateUtil.nowByStamp());
        update.setIsDelete(Boolean.TRUE);
        updateById(update);
        //逻辑删除订单下的 cad 模型
        orderModelService.logicDeleteCadModel(orderId);
        updateOperateStaff(orderId);
        orderOperationService.record(orderId, OrderOptType.ORDER_DELETE.code);
        messagePushService.orderNewsPushAll(MessageType.DELETE_ORDER, Collections.singletonList(order.getId()));
    }

    /**
     * 订单真实删除
     */
    @Override
    public void realDelete(String orderId) {
        // Storage paths are collected before clearByOrderId removes the model rows that hold them.
        List<String> pathList = orderModelService.getNeedDeletePathList(orderId);
        // Each related collection is cleared by order id; the object-storage removal runs
        // asynchronously after all database deletes.
        removeById(orderId);
        orderFileService.deleteOrderFile(orderId);
        styleUnitService.deleteByOrderId(orderId);
        orderModelService.clearByOrderId(orderId);
        orderScannerService.deleteByOrderId(orderId);
        orderCadService.deleteByOrderId(orderId);
        orderOperationService.deleteByOrderId(orderId);
        minioService.removeAsync(pathList);
    }

    @Override
    public void realDeleteAndDeleteBackup(String orderId) {
        // The order number is needed to delete backups, so the order is read before the rows are
        // removed; a missing id returns without deleting anything.
        Order order = getById(orderId);
        if (order == null) {
            return;
        }
        realDelete(orderId);
        backupService.deleteBackupByOrderNumsAsync(Collections.singletonList(order.getOrderNum()));
    }

    @Override
    public void realDelete(List<String> orderIds) {
        // Batch form of realDelete with the same order of steps: paths first, then database rows,
        // then async object removal.
        List<String> pathList = orderModelService.getNeedDeletePathList(orderIds);
        removeBatchByIds(orderIds);
        orderFileService.deleteOrderFile(orderIds);
        styleUnitService.deleteByOrderId(orderIds);
        orderModelService.clearByOrderId(orderIds);
        orderScannerService.deleteByOrderId(orderIds);
        orderCadService.deleteByOrderId(orderIds);
        orderOperationService.deleteByOrderId(orderIds);
        minioService.removeAsync(pathList);
    }

    @Override
    public void realDeleteAndDeleteBackup(List<String> orderIds) {
        // Order numbers are read before deletion because the backup cleanup is keyed by number and
        // the orders are gone afterwards.
        List<String> orderNums = getOrderNums(orderIds);
        realDelete(orderIds);
        backupService.deleteBackupByOrderNumsAsync(orderNums);
    }

    @Override
    public List<String> realDeleteAndDeleteLocal(RealDeleteOrderReq req) {
        // Orders are loaded before deletion because their id and labOrderNum are needed afterwards
        // to build the local folder paths.
        List<Order> orders = getByIds(req.getOrderIds());
        realDeleteAndDeleteBackup(req.getOrderIds());
        //返回需要删除的本地 pc 路径
        List<String> deletePath = new ArrayList<>();
        for (Order order : orders) {
            // A folder path chosen from the request's list takes precedence; only when it yields
            // null is the default workspace/id/labOrderNum path used.
            String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);
            if (orderFolderPath != null) {
                deletePath.add(orderFolderPath);
                continue;
            }
            String path = PathUtil.orderPath(req.getWorkspace(), order.getId(), order.getLabOrderNum());
            deletePath.add(path);
        }
        // The paths are returned for the client to remove from its own disk; this method does not
        // touch local files.
        return deletePath;
    }

    /**
     * 订单恢复
     */
    @Override
    public void recover(String orderId) {
        // getById finds soft-deleted orders, which is what recovery needs; an unknown id fails
        // with ORDER_NOT_EXISTS.
        Order order = getById(orderId);
        if (order == null) {
            throw GlobalException.except(StateCode.ORDER_NOT_EXISTS);
        }
        lambdaUpdate()
                .set(Order::getIsDelete, Boolean.FALSE)
                .eq(Order::getId, orderId)
                .update();
        //恢复订单下被逻辑删除的 cad 模型
        orderModelService.recoverDeleteCadModel(orderId);
        updateOperateStaff(orderId);
        orderOperationService.record(orderId, OrderOptType.ORDER_RECOVER.code);
    }

    /**
     * 批量订单恢复
     */
    @Override
    public void recover(List<String> orderIds) {
        // The batch form clears isDelete and writes recover records; CAD-model recovery and the
        // operator stamp are done only by the single-order form.
        lambdaUpdate()
                .set(Order::getIsDelete, Boolean.FALSE)
                .in(Order::getId, new ArrayList<>(orderIds))
                .update();
        orderOperationService.record(orderIds, OrderOptType.ORDER_RECOVER.code);
    }

    /**
     * 全局搜索
     */
    @Override
    public List<Order> globalSearch(GlobalSearchReq req) {
        // A blank keyword returns an empty list without querying.
        if (!StringUtils.hasText(req.getKeyword())) {
            return Collections.emptyList();
        }
        Query query = buildGlobalSearchQuery(req);
        return mongoTemplate.find(query, Order.class);
    }

    @Override
    public PageResult<Order> globalSearchPage(PageQuery<GlobalSearchReq> pageQuery) {
        GlobalSearchReq req = pageQuery.getFilter();
        if (!StringUtils.hasText(req.getKeyword())) {
            // A blank keyword returns an empty page with every count at zero.
            return new PageResult<>(0L, 0L, 0L, 0L, Collections.emptyList());
        }
        Query query = buildGlobalSearchQuery(req);
        // The search query has no isDelete or isSyncComplete condition, so matches can include
        // soft-deleted orders.
        return mongoHelper.pageQuery(query, pageQuery.getSort(), Order.class, pageQuery.getSize(), pageQuery.getCurrent());
    }

    @Override
    public Order getOrderById(String orderId) {
        // Returns null for a missing or soft-deleted order; most read and update paths use this to
        // treat deleted orders as absent.
        return lambdaQuery()
                .eq(Order::getId, orderId)
                .eq(Order::getIsDelete, Boolean.FALSE)
                .one();
    }

    @Override
    public List<Order> getOrderByIds(Collection<String> orderIds) {
        return lambdaQuery()
                .in(Order::getId, orderIds)
                .eq(Order::getIsDelete, Boolean.FALSE)
                .list();
    }

    /**
     * Each non-empty group is saved under its own FileType; null or empty groups are skipped, and
     * getBaseOrder reads them back by the same types.
     */
    private void saveBaseOrderFile(String orderId, BaseOrderDto baseOrderDto) {
        if (!ObjectUtils.isEmpty(baseOrderDto.getOrderPictureList())) {
            orderFileService.saveOrderFile(orderId, baseOrderDto.getOrderPictureList(), FileType.ORDER_PICTURE);
        }

        if (!ObjectUtils.isEmpty(baseOrderDto.getPatientPicture())) {
            orderFileService.saveOrderFile(orderId, baseOrderDto.getPatientPicture(), FileType.PATIENT_PICTURE);
        }

        if (!ObjectUtils.isEmpty(baseOrderDto.getPatientPictureList())) {
            orderFileService.saveOrderFile(orderId, baseOrderDto.getPatientPictureList(), FileType.PATIENT_PICTURE2);
        }
        if (!ObjectUtils.isEmpty(baseOrderDto.getOralImagingList())) {
            orderFileService.saveOrderFile(orderId, baseOrderDto.getOralImagingList(), FileType.ORAL_IMAGING);
        }
        if (!ObjectUtils.isEmpty(baseOrderDto.getXRayList())) {
            orderFileService.saveOrderFile(orderId, baseOrderDto.getXRayList(), FileType.X_RAY);
        }
        if (!ObjectUtils.isEmpty(baseOrderDto.getCbctList())) {
            orderFileService.saveOrderFile(orderId, baseOrderDto.getCbctList(), FileType.CBCT);
        }
    }

    @Override
    public BaseOrderDto getBaseOrder(String orderId) {
        Order order = getOrderById(orderId);
        if (order == null) {
            throw GlobalException.except(StateCode.ORDER_NOT_EXISTS);
        }
        // Base fields are copied first; the file groups are then filled as URL lists, leaving a
        // group null when it has no files.
        BaseOrderDto dto = BeanCopierUtil.copy(order, BaseOrderDto.class);
        List<OrderFile> orderPic = orderFileService.getOrderFile(order.getId(), FileType.ORDER_PICTURE);
        List<OrderFile> patientPic = orderFileService.getOrderFile(order.getId(), FileType.PATIENT_PICTURE);
        List<OrderFile> patientPic2 = orderFileService.getOrderFile(order.getId(), FileType.PATIENT_PICTURE2);
        List<OrderFile> oralImagingList = orderFileService.getOrderFile(order.getId(), FileType.ORAL_IMAGING);
        List<OrderFile> xRayList = orderFileService.getOrderFile(order.getId(), FileType.X_RAY);
        List<OrderFile> cbctList = orderFileService.getOrderFile(order.getId(), FileType.CBCT);
        if (!ObjectUtils.isEmpty(orderPic)) {
            dto.setOrderPictureList(orderPic.stream().map(OrderFile::getUrl).collect(Collectors.toList()));
        }
        if (!ObjectUtils.isEmpty(patientPic)) {
            // The patient picture is a single value, so only the first PATIENT_PICTURE file's URL
            // is used.
            dto.setPatientPicture(patientPic.getFirst().getUrl());
        }
        if (!ObjectUtils.isEmpty(patientPic2)) {
            dto.setPatientPictureList(patientPic2.stream().map(OrderFile::getUrl).collect(Collectors.toList()));
        }
        if (!ObjectUtils.isEmpty(oralImagingList)) {
            dto.setOralImagingList(oralImagingList.stream().map(OrderFile::getUrl).collect(Collectors.toList()));
        }
        if (!ObjectUtils.isEmpty(xRayList)) {
            dto.setXRayList(xRayList.stream().map(OrderFile::getUrl).collect(Collectors.toList()));
        }
        if (!ObjectUtils.isEmpty(cbctList)) {
            dto.setCbctList(cbctList.stream().map(OrderFile::getUrl).collect(Collectors.toList()));
        }
        return dto;
    }

    @Override
    public OrderNumResp orderNum(OrderQueryReq req) {
        // Counts come from running getOrderList with page size 1 and reading only totalSize. One
        // filter object is changed between calls and buildOrderQuery also rewrites techList and
        // isExpatriating, so the order of these setters decides each count; the caller's other
        // filters apply to every count.
        PageQuery<OrderQueryReq> pageQuery = new PageQuery<>();
        pageQuery.setCurrent(1);
        pageQuery.setSize(1);
        pageQuery.setFilter(req);
        OrderNumResp resp = new OrderNumResp();
        // With no tech list every tech is counted, and fixOrderQueryReq sets isExpatriating to
        // null, so no expatriating condition is added.
        pageQuery.getFilter().setTechList(null);
        resp.setAll((int) getOrderList(pageQuery).getTotalSize());
        resp.setDeleted((int) getDeletedOrderList(pageQuery).getTotalSize());
        pageQuery.getFilter().setTechList(Collections.singletonList(TechEnum.SCAN.code));
        resp.setScan((int) getOrderList(pageQuery).getTotalSize());
        pageQuery.getFilter().setTechList(Collections.singletonList(TechEnum.DESIGN.code));
        resp.setDesign((int) getOrderList(pageQuery).getTotalSize());
        // The expatriating marker is not a TechEnum code: fixOrderQueryReq removes it, leaves an
        // empty tech list and sets isExpatriating true, so this counts orders whose id has a cuspy
        // order in MAKING status.
        pageQuery.getFilter().setTechList(Collections.singletonList("expatriating"));
        resp.setExpatriating((int) getOrderList(pageQuery).getTotalSize());
        // For a single real tech, isExpatriating becomes false, so orders in expatriating are
        // excluded from the tech counts, for example a PROCESSING order with a MAKING cuspy order
        // is not counted here.
        pageQuery.getFilter().setTechList(Collections.singletonList(TechEnum.PROCESSING.code));
        resp.setProcessing((int) getOrderList(pageQuery).getTotalSize());
        pageQuery.getFilter().setTechList(Collections.singletonList(TechEnum.PROCESSED.code));
        resp.setProcessed((int) getOrderList(pageQuery).getTotalSize());
        pageQuery.getFilter().setTechList(Collections.singletonList(TechEnum.FINISH.code));
        resp.setFinish((int) getOrderList(pageQuery).getTotalSize());

        pageQuery.getFilter().setTechList(null);
        // From here the filter accumulates: scanAll is createTech SCAN, toBeScan adds scanStatus
        // 0, and scanned is createTech SCAN with scanStatus 1.
        pageQuery.getFilter().setCreateTech(TechEnum.SCAN.code);
        resp.setScanAll((int) getOrderList(pageQuery).getTotalSize());

        pageQuery.getFilter().setScanStatus(0);
        resp.setToBeScan((int) getOrderList(pageQuery).getTotalSize());

        pageQuery.getFilter().setScanStatus(1);
        resp.setScanned((int) getOrderList(pageQuery).getTotalSize());

        // With createTech cleared and scanStatus still 1, buildOrderQuery adds cadStatus != -1, so
        // designAll counts scanned orders whose cadStatus is not -1.
        pageQuery.getFilter().setCreateTech(null);
        resp.setDesignAll((int) getOrderList(pageQuery).getTotalSize());

        // toBeDesign and designed keep scanStatus 1 and add cadStatus 0 or 1; the cadStatus != -1
        // clause is dropped once a cadStatus is set.
        pageQuery.getFilter().setCadStatus(0);
        resp.setToBeDesign((int) getOrderList(pageQuery).getTotalSize());

        pageQuery.getFilter().setCadStatus(1);
        resp.setDesigned((int) getOrderList(pageQuery).getTotalSize());
        return resp;
    }

    @Override
    public String saveOrder(OrderDetailDto dto) {
        String orderId;
        // Saves with the same labOrderNum run one at a time within this JVM, because the interned
        // string is a shared lock object; different lab numbers do not block each other.
        synchronized (dto.getLabOrderNum().intern()) {
            BaseOrderDto baseOrder = BeanCopierUtil.copy(dto, BaseOrderDto.class);
            orderId = saveBaseOrder(baseOrder);
            // Each style unit gets the new order id before being copied into StyleUnit entities.
            dto.getStyleUnitList().forEach(s -> s.setOrderId(orderId));
            if (!ObjectUtils.isEmpty(dto.getStyleUnitList())) {
                List<StyleUnit> styleUnitList = BeanCopierUtil.copyList(dto.getStyleUnitList(), StyleUnit.class);
                styleUnitService.saveBatch(styleUnitList);
            }
        }
        return orderId;
    }

    @Override
    public String updateOrder(OrderDetailDto dto) {
        // Base fields and files are written first through updateBaseOrder, which also rejects
        // missing or deleted orders.
        BaseOrderDto baseOrder = BeanCopierUtil.copy(dto, BaseOrderDto.class);
        updateBaseOrder(baseOrder);
        dto.getStyleUnitList().forEach(s -> s.setOrderId(dto.getId()));
        //牙位发生变化时，边缘线需要删除
        List<StyleUnit> oldList = styleUnitService.getStyleUnitByOrderId(dto.getId());
        List<StyleUnit> newList = BeanCopierUtil.copyList(dto.getStyleUnitList(), StyleUnit.class);
        checkAndDeleteMarinLine(dto.getId(), oldList, newList);
        //根据新的牙位处理体素的更新
        orderCadService.setOrderInfoFlagUpdateIfNeed(dto.getId(), oldList, newList);
        styleUnitService.cover(dto.getId(), newList);
        //推送订单变更消息
        messagePushService.orderNewsPushAllByOrder(getById(dto.getId()));
        return dto.getId();
    }

    @Override
    public OrderDetailDto getOrderDetail(String orderId) {
        // getBaseOrder throws ORDER_NOT_EXISTS for missing or deleted orders, so the detail is
        // never built for them.
        BaseOrderDto baseOrder = getBaseOrder(orderId);
        OrderDetailDto detail = BeanCopierUtil.copy(baseOrder, OrderDetailDto.class);
        detail.setStyleUnitList(styleUnitService.getMaterialStyleUnitByOrderId(orderId));
        //判断该订单是不是外采订单
        detail.setIsExpatriating(cuspyOrderService.isExpatriating(orderId));
        //判断是否是 ai 辅助自动设计
        detail.setIsAiCadDesign(isAiCadDesign(orderId));
        return detail;
    }

    /**
     * 修改模型下载状态
     */
    @Override
    public void updateOrderDownload(List<String> orderIds, Boolean isDownloadModel) {
        // Sets only isDownloadModel on each listed order, with no operation record or push.
        lambdaUpdate()
                .set(Order::getIsDownloadModel, isDownloadModel)
                .in(Order::getId, new ArrayList<>(orderIds))
                .update();
    }

    /**
     * 修改订单客户姓名，当客户姓名发生变化时
     */
    @Override
    public void updateCustomerNameByCustomerId(String customerId, String customerName) {
        // Keeps the denormalised customer name on every order of that customer in step with a
        // renamed customer.
        lambdaUpdate()
                .set(Order::getCustomerName, customerName)
                .eq(Order::getCustomerId, customerId)
                .update();
    }

    /**
     * 检查实验室订单号是否重复
     */
    @Override
    public Boolean checkLabOrderNum(CheckLabOrderNumReq req) {
        // Deleted orders are not excluded, so their lab numbers still count as taken.
        Order order = lambdaQuery()
                .eq(Order::getLabOrderNum, req.getLabOrderNum())
                .one();
        if (order == null) {
            return false;
        }
        // true means a duplicate: a match on another order returns true, a match on the order
        // being edited returns false. For example, editing order A that keeps its own lab number
        // gives false.
        return !order.getId().equals(req.getOrderId());
    }

    @Override
    public void autoFinishByModelIds(Collection<String> modelIdList) {
        // Orders qualify only when every one of their CAD models has cncStatus 2; see
        // getNeedFinishByModelIds.
        List<String> orderIds = getNeedFinishByModelIds(modelIdList);
        if (!orderIds.isEmpty()) {
            //将这些订单工序改成已完成，并且记录在操作表里
            batchUpdateOrderTech(orderIds, TechEnum.FINISH.code);
            orderOperationService.record(orderIds, OrderOptType.ORDER_FINISH.code);
            messagePushService.orderNewsPushAll(MessageType.NEW_ORDER_FINISH, orderIds);
            // 判断订单是否被退回过，如果被退回过，将退回标识去除
            orderExtRepository.batchClearGoBack(orderIds);
        }
    }

    @Override
    public void autoFinishByModelIdsFromCnc(String ncId, Collection<String> modelIdList) {
        List<String> orderIds = getNeedFinishByModelIds(modelIdList);
        if (!orderIds.isEmpty()) {
            //将这些订单工序改成已完成，并且记录在操作表里
            CncOptRecord cncOptRecord = cncOptRecordService.getByNcFileId(ncId);
            Staff staff = cncOptRecord == null ? null : staffService.getById(cncOptRecord.getStaffId());
            batchUpdateOrderTech(orderIds, TechEnum.FINISH.code);
            if (staff == null) {
                log.error("nc没有关联到操作人, ncId: {}", ncId);
                staff = new Staff();
            }
            orderOperationService.record(staff, orderIds, OrderOptType.ORDER_FINISH.code);
            messagePushService.orderNewsPushAll(MessageType.NEW_ORDER_FINISH, orderIds);
            // 判断订单是否被退回过，如果被退回过，将退回标识去除
            orderExtRepository.batchClearGoBack(orderIds);
        }
    }

    @Override
    public List<OrderExportDto> getOrderExportList(OrderExportReq req) {
        // Each condition with a leading boolean is applied only when that value is present, so
        // with no dates or name every synced, non-deleted order is exported, newest first.
        List<Order> list = lambdaQuery()
                .gte(req.getStartTime() != null, Order::getGmtCreate, req.getStartTime())
                .lte(req.getEndTime() != null, Order::getGmtCreate, req.getEndTime())
                .like(StringUtils.hasText(req.getCustomerName()), Order::getCustomerName, req.getCustomerName())
                .ne(Order::getIsSyncComplete, Boolean.FALSE)
                .eq(Order::getIsDelete, Boolean.FALSE)
                .projectDisplay("id", "customerName", "orderNum", "labOrderNum", "boxNum", "gmtCreate")
                .orderByDesc(Order::getGmtCreate)
                .list();
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        return BeanCopierUtil.copyList(list, OrderExportDto.class);
    }

    @Override
    public List<OrderExportDto> orderExportListByOrderNums(List<String> orderNums) {
        // Same sync and delete rules as the list export, without id in the projection.
        List<Order> list = lambdaQuery()
                .in(Order::getOrderNum, orderNums)
                .ne(Order::getIsSyncComplete, Boolean.FALSE)
                .eq(Order::getIsDelete, Boolean.FALSE)
                .projectDisplay("customerName", "orderNum", "labOrderNum", "boxNum", "gmtCreate")
                .list();
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        return BeanCopierUtil.copyList(list, OrderExportDto.class);
    }

    @Override
    public Set<String> filterOrderNums(Collection<String> orderNums) {
        // Returns which of the given numbers exist and are synced, deleted or not; numbers with no
        // such order are left out.
        return lambdaQuery()
                .in(Order::getOrderNum, orderNums)
                .ne(Order::getIsSyncComplete, Boolean.FALSE)
                .projectDisplay(Order::getOrderNum)
                .list()
                .stream()
                .map(Order::getOrderNum)
                .collect(Collectors.toSet());
    }

    @Override
    public OrderDetailExportDto getOrderExportDetail(String orderNum) {
        // getByOrderNum includes soft-deleted orders, while the by-id variant below uses
        // getOrderById and returns null for them.
        Order order = getByOrderNum(orderNum);
        if (order == null) {
            return null;
        }
        return getExport(order);
    }

    @Override
    public OrderDetailExportDto getOrderExportDetailById(String orderId) {
        Order order = getOrderById(orderId);
        if (order == null) {
            return null;
        }
        return getExport(order);
    }

    @Override
    public Order getByOrderNum(String orderNum) {
        return lambdaQuery()
                .eq(Order::getOrderNum, orderNum)
                .one();
    }

    @Override
    public void updateOrderSyncComplete(String id) {
        // Marks an imported order as synced and not deleted and queues it for backup, which makes
        // it visible to buildOrderQuery since lists require isSyncComplete to be not false.
        lambdaUpdate()
                .set(Order::getIsSyncComplete, Boolean.TRUE)
                .set(Order::getIsDelete, Boolean.FALSE)
                .set(Order::getBackupStatus, 1)
                .eq(Order::getId, id)
                .update();
    }

    @Override
    public void updateOrderExpatriate(String orderId) {
        // buildOrderQuery's isExpatriateOut = true filter matches this flag; the false filter
        // matches orders where the field is null or absent.
        lambdaUpdate()
                .set(Order::getIsExpatriateOut, Boolean.TRUE)
                .eq(Order::getId, orderId)
                .update();
    }

    @Override
    public List<UserMaterialDto> getOrderMaterialList(OrderMaterialReq req) {
        // The user's material list is extended with materials that the order's style units use but
        // the filter left out, so an order can still show a material it already uses.
        UserMaterialPageReq materialReq = BeanCopierUtil.copy(req, UserMaterialPageReq.class);
        List<UserMaterialDto> list = userMaterialService.userMaterialList(materialReq);
        //1.根据订单 id 查询出 style_unit 列表，根据该列表获取到不在当前列表中的工艺耗材
        List<StyleUnit> unitList = styleUnitService.getStyleUnitByOrderId(req.getOrderId());
        if (CollectionUtils.isEmpty(unitList)) {
            return list;
        }
        // UserMaterialDto is read through UserMaterial::getId, so the list holds UserMaterial
        // subtypes and ids can be compared directly.
        Set<String> existsIds = list.stream().map(UserMaterial::getId).collect(Collectors.toSet());
        Set<String> notExistsIds = unitList.stream()
                .map(StyleUnit::getUserMaterialId)
                .filter(id -> !existsIds.contains(id))
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(notExistsIds)) {
            //订单使用的耗材都在列表中，直接返回原先的列表
            return list;
        }
        // The missing materials are fetched with the same request and the extra id set, given
        // specification details, and appended after the original list.
        List<UserMaterial> userMaterialList = userMaterialService.getUserMaterialList(materialReq, notExistsIds);
        List<UserMaterialDto> copyList = BeanCopierUtil.copyList(userMaterialList, UserMaterialDto.class);
        userMaterialService.setSpecificationInfo(copyList);
        List<UserMaterialDto> resultList = new ArrayList<>(list);
        resultList.addAll(copyList);
        return resultList;
    }

    @Override
    public List<Order> getByOrderDentalOrderIds(Collection<Integer> updentalIds) {
        // Matches by the external order id field and skips soft-deleted orders.
        return lambdaQuery()
                .in(Order::getUpdentalOrderId, updentalIds)
                .eq(Order::getIsDelete, Boolean.FALSE)
                .list();
    }

    @Override
    public void addUpdentalScanPathRecord(String orderId, String ossPath) {
        if (!StringUtils.hasText(orderId)) {
            return;
        }
        // The read, append and write run under a lock on the interned order id so two concurrent
        // adds for the same order in this JVM do not overwrite each other.
        synchronized (orderId.intern()) {
            Order order = getById(orderId);
            if (order == null) {
                return;
            }
            // The stored list is copied into a new ArrayList so it can be appended to whatever
            // list type was loaded.
            List<String> list = order.getUpdentalScanPathList();
            if (CollectionUtils.isEmpty(list)) {
                list = new ArrayList<>();
            } else {
                list = new ArrayList<>(list);
            }
            // A path already recorded returns without writing, so repeated calls with the same
            // path are harmless.
            if (list.contains(ossPath)) {
                return;
            }
            list.add(ossPath);
            lambdaUpdate()
                    .set(Order::getUpdentalScanPathList, list)
                    .eq(Order::getId, orderId)
                    .update();
        }
    }

    @Override
    public List<String> usedCustomerList() {
        // Distinct customer names across all orders, deleted or not.
        Query query = new Query();
        query.fields().include("customerName");
        return mongoTemplate.findDistinct(query, "customerName", Order.class, String.class);
    }

    /**
     * 判断该订单的牙齿是否可以进行ai辅助设计
     * 必须全冠，必须是16、26、36、46中的单颗或者两颗牙齿
     */
    @Override
    public Boolean checkAiCrown(String orderId) {
        // Keeps the teeth that are full crowns and among 16, 26, 36, 46; if any tooth fails either
        // test the sizes differ and the result is false. Tooth values of full crowns are parsed
        // with Integer.valueOf, which throws for a non-numeric tooth.
        List<Integer> toothNums = Arrays.asList(16, 26, 36, 46);
        List<StyleUnit> teeth = styleUnitService.getStyleUnitByOrderId(orderId);
        //获取是否是全冠
        List<Integer> list = teeth.stream().filter(t -> t.getStyleType() == ToothEnum.TOOTH_FULL_CROWN_TYPE.code).map(t -> Integer.valueOf(t.getTooth())).filter(toothNums::contains).toList();
        if (list.size() != teeth.size()) {
            return false;
        }
        // One qualifying tooth is allowed; no teeth, or three or more, fall through to false.
        if (list.size() == 1) {
            return true;
        }
        // Two teeth pass unless they are 16 with 46 or 26 with 36, checked in both orders; for
        // example 16 and 26 give true, 46 and 16 give false.
        if (list.size() == 2) {
            int t1 = list.get(0);
            int t2 = list.get(1);
            switch (t1) {
                case 16:
                    return t2 != 46;
                case 26:
                    return t2 != 36;
                case 36:
                    return t2 != 26;
                case 46:
                    return t2 != 16;
                default:
            }
        }
        return false;
    }

    @Override
    public List<String> getBackupTask(Integer count) {
        // Selects distinct ids of non-deleted orders whose backupStatus is 1, the value every edit
        // and backupChange call sets.
        Criteria criteria = Criteria.where("isDelete").is(Boolean.FALSE)
                .and("backupStatus").is(1);
        Query query = new Query();
        query.addCriteria(criteria);
        query.fields().include("id");
        return mongoTemplate.findDistinct(query, "id", Order.class, String.class);
    }

    @Override
    public void backupSuccess(String orderId) {
        // Status 2 moves the order out of the backup queue until the next change sets it back to
        // 1.
        lambdaUpdate()
                .set(Order::getBackupStatus, 2)
                .eq(Order::getId, orderId)
                .update();
    }

    @Override
    public void backupFailed(String orderId, Exception e) {
        // Status 3 also leaves the queue, and the exception is stored in the backup error log.
        lambdaUpdate()
                .set(Order::getBackupStatus, 3)
                .eq(Order::getId, orderId)
                .update();
        backupErrorLogRepository.saveError(orderId, e);
    }

    @Override
    public void backupChange(String orderId) {
        // Sets backupStatus back to 1 so the next getBackupTask call picks the order up again.
        lambdaUpdate()
                .set(Order::getBackupStatus, 1)
                .eq(Order::getId, orderId)
                .update();
    }

    @Override
    public void backupChange(Collection<String> orderIds) {
        lambdaUpdate()
                .set(Order::getBackupStatus, 1)
                .in(Order::getId, orderIds)
                .update();
    }

    @Override
    public void backupChangeByCustomerId(String customerId) {
        lambdaUpdate()
                .set(Order::getBackupStatus, 1)
                .eq(Order::getCustomerId, customerId)
                .update();
    }

    @Override
    public void setAllOrderBackupOn() {
        // Re-queues every non-deleted order for backup in one update.
        lambdaUpdate()
                .set(Order::getBackupStatus, 1)
                .eq(Order::getIsDelete, Boolean.FALSE)
                .update();
    }

    @Override
    public List<MaterialGroupDto> usedMaterialGroup(OrderQueryReq filter) {
        // Uses the same filter as the order list, so buildOrderQuery also rewrites the caller's
        // filter here.
        Query query = buildOrderQuery(filter, false);
        query.with(Sort.by(Sort.Order.desc("gmtCreate")));
        //取前 5000 条
        query.limit(5000);
        // The order ids lead to the user material ids used by their style units, which are then
        // grouped by material.
        List<String> orderIds = mongoTemplate.findDistinct(query, "_id", Order.class, String.class);
        //获取这些单子使用到的 userMaterialIds
        List<String> userMaterialIds = styleUnitService.getUsedUserMaterialIds(orderIds);
        return materialService.getMaterialGroupByUserMaterialIds(userMaterialIds);
    }

    /**
     * 获取订单的退回工序列表
     */
    @Override
    public List<OrderBackTechDto> getOrderBackTechList(String orderId) {
        // getById is used, so a soft-deleted order is also accepted.
        Order order = getById(orderId);
        if (order == null) {
            throw GlobalException.except(StateCode.ORDER_NOT_EXISTS);
        }
        // Each tech offers the finish records of the steps before it, for example PROCESSED or
        // FINISH look for cam, CAD and scan finishes; any other tech returns an empty list.
        List<String> opts = new ArrayList<>();
        //当前已完成，已加工:加工完成、cad完成、扫描完成
        if ((TechEnum.FINISH.code.equals(order.getTech()) || TechEnum.PROCESSED.code.equals(order.getTech()))) {
            opts = Arrays.asList(OrderOptType.ORDER_CAM_FINISH.code, OrderOptType.CAD_FINISH.code, OrderOptType.SCAN_FINISH.code);
        } else if (TechEnum.PROCESSING.code.equals(order.getTech())) {
            //当前加工中：cad完成、扫描完成
            opts = Arrays.asList(OrderOptType.CAD_FINISH.code, OrderOptType.SCAN_FINISH.code);
        } else if (TechEnum.DESIGN.code.equals(order.getTech())) {
            //当前设计中：扫描完成
            opts = Collections.singletonList(OrderOptType.SCAN_FINISH.code);
        }
        //从 order_operation 表中，获取操作类型
        if (opts.isEmpty()) {
            return Collections.emptyList();
        }
        // 获取订单操作记录
        List<OrderOperation> orderOperationList = orderOperationService.getByOrderIdAndOpts(orderId, opts);
        if (CollectionUtils.isEmpty(orderOperationList)) {
            // A finished order with none of those records still offers going back to scan, with no
            // operator data.
            if (TechEnum.FINISH.code.equals(order.getTech())) {
                return Collections.singletonList(buildOrderBackTechDto(TechEnum.SCAN.code, null, null, null, null));
            }
            return Collections.emptyList();
        }
        Set<String> staffIds = orderOperationList.stream().map(OrderOperation::getStaffId).collect(Collectors.toSet());
        Map<String, Staff> staffMap = staffService.getIdMap(staffIds);
        //按照操作时间排列，最新的在前
        orderOperationList.sort(Comparator.comparingLong(OrderOperation::getSortTime).reversed());
        boolean scanTech = false;
        boolean designTech = false;
        boolean processingTech = false;
        List<OrderBackTechDto> list = new ArrayList<>();
        for (OrderOperation operation : orderOperationList) {
            String logo = null;
            String name = null;
            Staff staff = staffMap.get(operation.getStaffId());
            if (staff != null) {
                logo = staff.getLogo();
                name = staff.getStaffName();
            }
            if (OrderOptType.SCAN_FINISH.code.equals(operation.getOperateType()) && !scanTech) {
                scanTech = true;
                list.add(buildOrderBackTechDto(TechEnum.SCAN.code, operation.getId(), operation.getStaffId(), name, logo));
            } else if (OrderOptType.CAD_FINISH.code.equals(operation.getOperateType()) && !designTech) {
                designTech = true;
                list.add(buildOrderBackTechDto(TechEnum.DESIGN.code, operation.getId(), operation.getStaffId(), name, logo));
            } else if (OrderOptType.ORDER_CAM_FINISH.code.equals(operation.getOperateType()) && !processingTech) {
                processingTech = true;
                // The processing entry carries only the operation id and no staff data.
                list.add(buildOrderBackTechDto(TechEnum.PROCESSING.code, operation.getId(), null, null, null));
            }
        }
        return list;
    }

    @Override
    public OrderTechGoBackWarningRes techGoBackWarning(OrderTechGoBackReq req) {
        OrderTechGoBackWarningRes res = new OrderTechGoBackWarningRes();
        // techGoBackHandle validates the request and writes the scan and cad status resets before
        // running this callback, so the warning check also performs those writes.
        techGoBackHandle(req, (order, currentTech, targetTech) -> {
            // Walks every step from the current one down to the target, both included, by sort
            // value.
            for (int sort = currentTech.sort; sort >= targetTech.sort; sort--) {
                TechEnum techEnum = TechEnum.getBySort(sort);
                if (techEnum == TechEnum.PROCESSING || techEnum == TechEnum.PROCESSED) {
                    List<OrderCamNcFile> ncFileList = orderCamNcFileService.getByOrderId(req.getOrderId());
                    // Nc files that are not marked not-specified and not COMPLETED are checked
                    // against the CAM queue; the first step that finds any queued cam sets
                    // NC_IN_QUEUE with the nc details and ends the walk.
                    Set<String> camIds = ncFileList.stream().filter(nc -> !nc.getIsNotSpecified()).filter(nc -> nc.getNcStatus() != NCStatusEnum.COMPLETED.code).map(OrderCamNcFile::getCamId).collect(Collectors.toSet());
                    List<CamQueue> camQueueList = camQueueService.getByCamIds(camIds);
                    if (!CollectionUtils.isEmpty(camQueueList)) {
                        res.setWarning(TechGoBackWarning.NC_IN_QUEUE);
                        res.setNcList(getOrderTechGoBackWarnings(ncFileList));
                        break;
                    }
                }
            }
        });
        return res;
    }

    @Override
    public void techGoBack(OrderTechGoBackReq req) {
        techGoBackHandle(req, (order, currentTech, targetTech) -> {
            // Each step between target and current, inclusive, undoes its own output: DESIGN
            // soft-deletes the CAD models and PROCESSING resets them for redo.
            for (int sort = currentTech.sort; sort >= targetTech.sort; sort--) {
                TechEnum techEnum = TechEnum.getBySort(sort);
                if (techEnum == TechEnum.DESIGN) {
                    //处理模型
                    orderModelService.logicDeleteCadModel(req.getOrderId());
                } else if (techEnum == TechEnum.PROCESSING) {
                    orderModelService.resetCadModelRedo(req.getOrderId());
                }
            }
        });
        // Going back to scan or design records the staff who last finished that step, so the order
        // is returned to them; other targets record no staff.
        if (TechEnum.SCAN.code.equals(req.getTech()) || TechEnum.DESIGN.code.equals(req.getTech())) {
            String opt = TechEnum.SCAN.code.equals(req.getTech()) ? OrderOptType.SCAN_FINISH.code : OrderOptType.CAD_FINISH.code;
            //查询上次完成当前工序的记录
            OrderOperation record = orderOperationService.getLastFinishTech(req.getOrderId(), opt);
            if (record != null) {
                orderExtRepository.saveOrUpdateGoBack(req.getOrderId(), req.getTech(), record.getStaffId());
            } else {
                orderExtRepository.saveOrUpdateGoBack(req.getOrderId(), req.getTech(), null);
                log.warn("订单退回到了一个没有操作记录的工序, req: {}", req);
            }
        } else {
            orderExtRepository.saveOrUpdateGoBack(req.getOrderId(), req.getTech(), null);
        }
        // The order is read before the tech update so the go-back record gets the old tech as well
        // as the new one.
        Order order = getById(req.getOrderId());
        updateOrderTech(req.getOrderId(), req.getTech());//更新工序
        orderOperationService.recordGoBack(req.getOrderId(), order.getTech(), req.getTech(), req.getGoBackReason());
    }

    @Override
    public void updateAiCrownDeductionQuantity(String id, Integer teethCount) {
        lambdaUpdate()
                .set(Order::getAiCrownDeductionQuantity, teethCount)
                .eq(Order::getId, id)
                .update();
    }

    private Query buildGlobalSearchQuery(GlobalSearchReq req) {
        // Pattern.quote makes the trimmed keyword a literal substring, so a dot in the keyword
        // matches only a dot. The regex has no options, so matching is case-sensitive.
        String keyword = StringUtils.hasText(req.getKeyword())
                ? Pattern.quote(req.getKeyword().trim())
                : req.getKeyword();
        Query query = new Query();
        Criteria criteria = new Criteria();
        List<Criteria> criteriaList = new ArrayList<>();
        // allFlag searches all five fields; otherwise only fields whose flag is true are searched,
        // and any one matching field is enough.
        if (Boolean.TRUE.equals(req.getAllFlag())) {
            criteriaList.add(Criteria.where("boxNum").regex(keyword));
            criteriaList.add(Criteria.where("customerName").regex(keyword));
            criteriaList.add(Criteria.where("labOrderNum").regex(keyword));
            criteriaList.add(Criteria.where("patientName").regex(keyword));
            criteriaList.add(Criteria.where("labMemo").regex(keyword));
        } else {
            if (Boolean.TRUE.equals(req.getBoxNumFlag())) {
                criteriaList.add(Criteria.where("boxNum").regex(keyword));
            }
            if (Boolean.TRUE.equals(req.getCustomerNameFlag())) {
                criteriaList.add(Criteria.where("customerName").regex(keyword));
            }
            if (Boolean.TRUE.equals(req.getLabOrderNumFlag())) {
                criteriaList.add(Criteria.where("labOrderNum").regex(keyword));
            }
            if (Boolean.TRUE.equals(req.getPatientNameFlag())) {
                criteriaList.add(Criteria.where("patientName").regex(keyword));
            }
            if (Boolean.TRUE.equals(req.getLabMemoFlag())) {
                criteriaList.add(Criteria.where("labMemo").regex(keyword));
            }
        }
        criteria.orOperator(criteriaList);
        query.addCriteria(criteria);
        return query;
    }

    private void checkAndDeleteMarinLine(String orderId, List<StyleUnit> oldList, List<StyleUnit> newList) {
        // Margin lines are deleted whenever the tooth set changes. For example old {11, 12} and
        // new {11, 21} delete them, while {11, 12} to {12, 11} keeps them, and a style change on
        // the same teeth also keeps them.
        if (oldList.size() != newList.size()) {
            orderModelService.deleteMarginLine(orderId);
            aiCrownService.deleteMarginLine(orderId);
        } else {
            Set<String> oldTeeth = oldList.stream().map(StyleUnit::getTooth).collect(Collectors.toSet());
            boolean b = newList.stream().map(StyleUnit::getTooth).anyMatch(n -> !oldTeeth.contains(n));
            if (b) {
                orderModelService.deleteMarginLine(orderId);
                aiCrownService.deleteMarginLine(orderId);
            }
        }
    }

    /**
     * 是否是 ai辅助自动设计的单子
     */
    private Boolean isAiCadDesign(String orderId) {
        //判断该订单最后一次启动 cad 的类型是否是 4号软件
        Integer lastStartCadType = startSoftwareRecordService.getLastStartCadType(orderId);
        // All three checks must pass: the last CAD start type is 4, the AI crown status code is 4,
        // and the order still has at least one CAD model.
        if (lastStartCadType == null || lastStartCadType != 4) {
            return false;
        }
        //判断该订单是否处于 ai辅助设计中
        OnlineAiCadStatusRes status = aiCrownService.getStatus(orderId);
        if (status == null || status.getStatusCode() != 4) {
            return false;
        }
        //查询该订单是否有 cad 模型，有的话才返回true
        List<OrderModel> cadModels = orderModelService.getCadModel(orderId);
        return !cadModels.isEmpty();
    }

    /**
     * Holds the warning codes placed in OrderTechGoBackWarningRes; NC_IN_QUEUE is the only one set
     * by this class.
     */
    private static class TechGoBackWarning {

        static final int NC_IN_QUEUE = 1;
    }

    private List<OrderTechGoBackWarningDto> getOrderTechGoBackWarnings(List<OrderCamNcFile> ncFileList) {
        // Applies the same filter as the warning check, so the reported nc files are the
        // unfinished, specified ones.
        List<OrderCamNcFile> ncFiles = ncFileList.stream().filter(nc -> !nc.getIsNotSpecified()).filter(nc -> nc.getNcStatus() != NCStatusEnum.COMPLETED.code).collect(Collectors.toList());
        Set<String> equipmentIds = ncFiles.stream().map(OrderCamNcFile::getEquipmentId).collect(Collectors.toSet());
        Map<String, String> equipmentMap = equipmentService.getEquipmentMap(equipmentIds);
        Set<String> camIds = ncFiles.stream().map(OrderCamNcFile::getCamId).collect(Collectors.toSet());
        List<OrderCam> orderCams = orderCamService.getByIds(camIds);
        // Equipment names and cams are loaded once for all nc files, then each nc file gets one
        // warning row.
        Map<String, OrderCam> orderCamMap = orderCams.stream().collect(Collectors.toMap(OrderCam::getId, t -> t));
        List<OrderTechGoBackWarningDto> ncList = new ArrayList<>();
        for (OrderCamNcFile ncFile : ncFiles) {
            OrderTechGoBackWarningDto orderTechGoBackWarningDto = new OrderTechGoBackWarningDto();
            orderTechGoBackWarningDto.setEquipmentId(ncFile.getEquipmentId());
            orderTechGoBackWarningDto.setEquipmentName(equipmentMap.get(ncFile.getEquipmentId()));
            orderTechGoBackWarningDto.setCamId(ncFile.getCamId());
            OrderCam orderCam = orderCamMap.get(ncFile.getCamId());
            orderTechGoBackWarningDto.setCamName(orderCam.getCamName());
            var strategyMachineConfig = strategyMachineConfigRepository.getById(orderCam.getStrategyMachineId());
            // The silo is shown only when the cam's strategy machine config has the one type this
            // code compares against; otherwise it stays null.
            orderTechGoBackWarningDto.setSilo(strategyMachineConfig.getType().equals("P53DC") ? orderCam.getSilo() : null);
            orderTechGoBackWarningDto.setNcId(ncFile.getId());
            orderTechGoBackWarningDto.setNcName(ncFile.getName());
            ncList.add(orderTechGoBackWarningDto);
        }
        return ncList;
    }

    private void techGoBackHandle(OrderTechGoBackReq req, TechGoBackFunction function) {
        // Shared validation for techGoBackWarning and techGoBack, run before their callbacks.
        Order order = getById(req.getOrderId());
        if (order == null) {
            throw GlobalException.except(StateCode.ORDER_NOT_EXISTS);
        }
        TechEnum targetTech = TechEnum.getByCode(req.getTech());
        TechEnum currentTech = TechEnum.getByCode(order.getTech());
        assert targetTech != null;
        assert currentTech != null;
        // The target must come strictly before the current step; for example going from DESIGN to
        // DESIGN or forward to FINISH fails with INVALID_TECH_GO_BACK.
        if (targetTech.sort >= currentTech.sort) {
            throw GlobalException.except(StateCode.INVALID_TECH_GO_BACK);
        }
        // Only an order created at scan and sent back to scan has its scan status reset; every
        // other go-back resets just the cad status, leaving scan status untouched.
        if (targetTech == TechEnum.SCAN && Objects.equals(order.getCreateTech(), TechEnum.SCAN.code)) {
            //退回到扫描
            orderRepository.orderBackUpdateScanStatus(req.getOrderId(), 0, 0);
        } else {
            //只更改cad，和工序无联系
            orderRepository.updateCadStatus(req.getOrderId(), 0);
        }
        if (targetTech == TechEnum.DESIGN) {
            //退回到设计，重置 cad 状态
            orderRepository.updateCadStatus(req.getOrderId(), 0);
        }
        // The callback gets the order as loaded before these status writes.
        function.execute(order, currentTech, targetTech);
    }

    /**
     * Callback type that lets the warning check and the actual go-back share the validation and
     * status resets in techGoBackHandle.
     */
    @FunctionalInterface
    private interface TechGoBackFunction {
        void execute(Order order, TechEnum currentTech, TechEnum targetTech);
    }

    private OrderBackTechDto buildOrderBackTechDto(String tech, String optId, String staffId, String staffName, String staffLogo) {
        OrderBackTechDto backTechDto = new OrderBackTechDto();
        backTechDto.setTech(tech);
        backTechDto.setOptId(optId);
        backTechDto.setStaffId(staffId);
        backTechDto.setStaffName(staffName);
        backTechDto.setStaffLogo(staffLogo);
        return backTechDto;
    }

    /**
     * Collects the distinct non-null material ids of the units; null or empty input returns an
     * empty list without a lookup.
     */
    private List<UserMaterial> getUserMaterialByUnit(List<StyleUnit> unitList) {
        if (CollectionUtils.isEmpty(unitList)) {
            return Collections.emptyList();
        }
        Set<String> ids = unitList.stream().map(StyleUnit::getUserMaterialId).filter(Objects::nonNull).collect(Collectors.toSet());
        return userMaterialService.getByIds(ids);
    }

    /**
     * 获取设计、模型使用的工艺耗材
     */
    private List<UserMaterial> getUserMaterialByUnitModel(List<StyleUnit> unitList, List<OrderModel> modelList) {
        // Unions the material ids of style units and models, so a material used by both is loaded
        // once; with no ids nothing is queried.
        Set<String> ids = new HashSet<>();
        if (!CollectionUtils.isEmpty(unitList)) {
            Set<String> idsByUnit = unitList.stream().map(StyleUnit::getUserMaterialId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            ids.addAll(idsByUnit);
        }
        if (!CollectionUtils.isEmpty(modelList)) {
            Set<String> idsByModels = modelList.stream().map(OrderModel::getUserMaterialId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            ids.addAll(idsByModels);
        }
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        return userMaterialService.getByIds(ids);
    }

    private PageResult<OrderItemRes> getOrderList(PageQuery<OrderQueryReq> pageQuery, boolean isDelete) {
        // Content is copied to OrderItemRes and enriched, while page number, size, total and page
        // count are taken unchanged from the Mongo page.
        Query query = buildOrderQuery(pageQuery.getFilter(), isDelete);
        PageResult<Order> page = mongoHelper.pageQuery(query, pageQuery.getSort(), Order.class, pageQuery.getSize(), pageQuery.getCurrent());
        List<OrderItemRes> list = BeanCopierUtil.copyList(page.getContentData(), OrderItemRes.class);
        fillOrderInfo(list);
        return new PageResult<>(page.getPageNum(), page.getPageSize(), page.getTotalSize(), page.getTotalPages(), list);
    }

    private Query buildOrderQuery(OrderQueryReq filter, boolean isDelete) {
        Query query = new Query();
        Criteria mainCriteria = new Criteria();
        // tech conditions are kept in their own Criteria so they can be either combined with or
        // or-ed against the expatriating id condition below.
        Criteria techCriteria = new Criteria();
        //fix 工序查询
        fixOrderQueryReq(filter);
        if (!CollectionUtils.isEmpty(filter.getTechList())) {
            techCriteria.and("tech").in(filter.getTechList());
        }
        if (StringUtils.hasText(filter.getCustomerName())) {
            // Customer name and lab order number are matched as literal substrings through
            // Pattern.quote.
            mainCriteria.and("customerName").regex(Pattern.quote(filter.getCustomerName()));
        }
        if (StringUtils.hasText(filter.getOrderNum())) {
            mainCriteria.and("labOrderNum").regex(Pattern.quote(filter.getOrderNum()));
        }
        if (!ObjectUtils.isEmpty(filter.getOrderTypes())) {
            mainCriteria.and("orderType").in(filter.getOrderTypes());
        }
        if (StringUtils.hasText(filter.getCreateTech())) {
            mainCriteria.and("createTech").is(filter.getCreateTech());
        }
        if (filter.getScanStatus() != null) {
            mainCriteria.and("scanStatus").is(filter.getScanStatus());
            // Asking for scanned orders with no createTech or cadStatus also excludes cadStatus
            // -1, which is how orderNum's designAll count works.
            if (filter.getScanStatus() == 1 && filter.getCreateTech() == null && filter.getCadStatus() == null) {
                mainCriteria.and("cadStatus").ne(-1);
            }
        }
        if (filter.getCadStatus() != null) {
            mainCriteria.and("cadStatus").is(filter.getCadStatus());
        }
        if (filter.getIsExpatriateOut() != null) {
            if (Boolean.TRUE.equals(filter.getIsExpatriateOut())) {
                mainCriteria.and("isExpatriateOut").is(Boolean.TRUE);
            } else {
                // is(null) matches orders where isExpatriateOut is null or absent.
                mainCriteria.and("isExpatriateOut").is(null);
            }
        }
        // null means no id restriction; an empty list is still applied as in [], which matches no
        // order.
        List<String> orderIds = getOrderIdCondition(filter);
        if (orderIds != null) {
            mainCriteria.and("id").in(orderIds);
        }
        // With techList [DESIGN] plus the expatriating marker, the result is tech DESIGN or id
        // among MAKING cuspy orders; with only the marker it is just the id condition; with real
        // techs and no marker the MAKING ids are excluded.
        if (filter.getIsExpatriating() != null) {
            List<String> expatriatingOrderIds = cuspyOrderService.getOrderIdByStatus(CuspyOrderStatusEnum.MAKING.code);
            if (CollectionUtils.isEmpty(filter.getTechList())) {
                if (filter.getIsExpatriating()) {
                    mainCriteria.andOperator(Criteria.where("id").in(expatriatingOrderIds));
                } else {
                    mainCriteria.andOperator(Criteria.where("id").nin(expatriatingOrderIds));
                }
            } else {
                // 只有当 techList 和 isExpatriating 都不为空的时候，才使用 or 查询
                if (filter.getIsExpatriating()) {
                    mainCriteria.orOperator(techCriteria, Criteria.where("id").in(expatriatingOrderIds));
                } else {
                    mainCriteria.andOperator(techCriteria, Criteria.where("id").nin(expatriatingOrderIds));
                }
            }
        } else {
            mainCriteria.andOperator(techCriteria);
        }
        // Deleted lists filter on deletion time, other lists on creation time, and only when both
        // ends are given.
        String timeField = Boolean.TRUE.equals(isDelete) ? "gmtDelete" : "gmtCreate";
        if (filter.getTimeStart() != null && filter.getTimeEnd() != null) {
            mainCriteria.and(timeField).gte(filter.getTimeStart()).lte(filter.getTimeEnd());
        }
        if (StringUtils.hasText(filter.getId())) {
            mainCriteria.and("_id").is(filter.getId());
        }
        mainCriteria.and("isDelete").is(isDelete);
        // ne(false) keeps orders whose isSyncComplete is true or absent, hiding only those still
        // marked false.
        mainCriteria.and("isSyncComplete").ne(Boolean.FALSE);
        query.addCriteria(mainCriteria);
        return query;
    }

    private void fixOrderQueryReq(OrderQueryReq filter) {
        // With no tech list the expatriating condition is switched off entirely.
        if (CollectionUtils.isEmpty(filter.getTechList())) {
            filter.setIsExpatriating(null);
            return;
        }
        List<String> origianlTechList = filter.getTechList();
        List<String> fixedTechList = new ArrayList<>(origianlTechList);
        //去除非法的工序
        fixedTechList = fixedTechList.stream().filter(t -> TechEnum.getByCode(t) != null).collect(Collectors.toList());
        filter.setTechList(fixedTechList);
        // isExpatriating becomes true when the raw list contained the marker and false otherwise,
        // and false makes buildOrderQuery exclude orders in expatriating.
        filter.setIsExpatriating(origianlTechList.contains("expatriating"));
    }

    /**
     * 获取订单id的限制条件
     */
    private List<String> getOrderIdCondition(OrderQueryReq filter) {
        //是否可以启用根据 order_id 的查询
        boolean enableOrderIdCondition = false;
        // Each active condition adds one candidate id list, and the lists are intersected; a
        // condition with no candidates returns an empty list at once so the query matches nothing.
        List<List<String>> list = new ArrayList<>();
        if (Boolean.TRUE.equals(filter.getIsMyTask())) {
            enableOrderIdCondition = true;
            List<String> orderIds = orderOperationService.getOrderIdByStaffId(SecurityContext.getStaffId());
            if (CollectionUtils.isEmpty(orderIds)) {
                return Collections.emptyList();
            }
            list.add(orderIds);
        }
        if (Boolean.FALSE.equals(filter.getIsMyTask())) {
            enableOrderIdCondition = true;
            List<String> myTaskOderIds = orderOperationService.getOrderIdByStaffId(SecurityContext.getStaffId());
            // Not-my-task covers every order id not among the current staff's operated orders,
            // loaded with only the id field and regardless of deletion or sync state.
            List<String> notMyTaskOrderIds = lambdaQuery().nin(Order::getId, myTaskOderIds)
                    .projectDisplay(Order::getId)
                    .list()
                    .stream()
                    .map(Order::getId)
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(notMyTaskOrderIds)) {
                return Collections.emptyList();
            }
            list.add(notMyTaskOrderIds);
        }
        if (!CollectionUtils.isEmpty(filter.getMaterials())) {
            enableOrderIdCondition = true;
            List<String> materialIds = new ArrayList<>();
            // Material ids from every material spec are pooled, and orders using any of them are
            // candidates.
            for (OrderQueryMaterialDto material : filter.getMaterials()) {
                List<String> ids = userMaterialService.getIds(material.getMaterial(), material.getBrands(), material.getCategories());
                materialIds.addAll(ids);
            }
            List<String> orderIds = styleUnitService.getOrderIdByUserMaterialIds(materialIds);
            if (CollectionUtils.isEmpty(orderIds)) {
                return Collections.emptyList();
            }
            list.add(orderIds);
        }
        if (!enableOrderIdCondition) {
            return null;
        }
        if (list.size() == 1) {
            return list.getFirst();
        }
        List<String> result = list.getFirst();
        // retainAll narrows the first list in place; for example my-task [a, b, c] and material
        // [b, d] give [b], and an empty intersection stops early with an empty list.
        for (int i = 1; i < list.size(); i++) {
            List<String> current = list.get(i);
            result.retainAll(current);
            if (result.isEmpty()) {
                return Collections.emptyList();
            }
        }
        return result;

    }


    /**
     * Each step below runs one batched lookup for the whole page instead of one per order.
     */
    private void fillOrderInfo(List<OrderItemRes> list) {
        setStyleUnitInfo(list);
        setOperateStaffLogo(list);
        setExpatriateOrderInfo(list);
        //封装口扫信息
        setScannerInfo(list);
        //封装 cad 信息
        setCadInfo(list);
        //自动编程信息填充
        setAutoCamInfo(list);
        //封装退回信息
        setGoBackInfo(list);
        //封装工序实际执行人员信息
        setTechOperateStaff(list);
    }

    private void setTechOperateStaff(List<OrderItemRes> list) {
        // Per order, operations are grouped by type and the newest SCAN_START and CAD_START
        // records name who actually performed scan and design.
        Set<String> orderIds = list.stream().map(Order::getId).collect(Collectors.toSet());
        // 根据 orderIds 从 order_operation 表获取订单操作记录列表
        List<OrderOperation> orderOperationList = orderOperationRepository.getListByOrderIds(orderIds);
        if (CollectionUtils.isEmpty(orderOperationList)) {
            return;
        }
        // 根据 orderId 将 order_operation 表数据分类
        Map<String, List<OrderOperation>> operationMap = orderOperationList.stream()
                .collect(Collectors.groupingBy(OrderOperation::getOrderId));
        // 根据 staffIds 从 staff 表获取员工信息
        Set<String> staffIds = orderOperationList.stream().map(OrderOperation::getStaffId).filter(StringUtils::hasText).collect(Collectors.toSet());
        List<Staff> staffList = staffService.getByIds(staffIds);
        Map<String, Staff> staffMap = staffList.stream().collect(Collectors.toMap(Staff::getId, t -> t));
        // 封装工序员工信息
        for (OrderItemRes item : list) {
            List<OrderOperation> orderOperations = operationMap.get(item.getId());
            if (orderOperations == null) {
                continue;
            }
            Map<String, List<OrderOperation>> operationTypeMap = orderOperations.stream()
                    .collect(Collectors.groupingBy(OrderOperation::getOperateType));
            // 扫描实际执行人
            List<OrderOperation> orderScanOperations = operationTypeMap.get(OrderOptType.SCAN_START.code);
            if (orderScanOperations != null) {
                // 将 operation 按照排序时间从大到小排序
                orderScanOperations.sort(Comparator.comparingLong(OrderOperation::getSortTime).reversed());
                Staff staff = staffMap.get(orderScanOperations.get(0).getStaffId());
                item.setScanOperationStaffJobNumber(staff != null ? staff.getJobNumber() : null);
                item.setScanOperationStaffName(staff != null ? staff.getStaffName() : orderScanOperations.get(0).getStaffName());
                item.setScanOperationStaffLogo(staff != null ? staff.getLogo() : null);
            }
            // 设计实际执行人
            List<OrderOperation> orderCadOperations = operationTypeMap.get(OrderOptType.CAD_START.code);
            if (orderCadOperations != null) {
                orderCadOperations.sort(Comparator.comparingLong(OrderOperation::getSortTime).reversed());
                Staff staff = staffMap.get(orderCadOperations.get(0).getStaffId());
                item.setCadOperationStaffJobNumber(staff != null ? staff.getJobNumber() : null);
                item.setCadOperationStaffName(staff != null ? staff.getStaffName() : orderCadOperations.get(0).getStaffName());
                item.setCadOperationStaffLogo(staff != null ? staff.getLogo() : null);
            }
        }
    }

    private void setGoBackInfo(List<OrderItemRes> list) {
        Set<String> orderIds = list.stream().map(Order::getId).collect(Collectors.toSet());
        // Orders with a go-back ext record get its flag and the returned-to staff name; others get
        // false. Collectors.toMap needs at most one ext per order and throws IllegalStateException
        // on a duplicate order id.
        List<OrderExt> orderExtList = orderExtRepository.getGoBackOrderExtList(orderIds);
        if (CollectionUtils.isEmpty(orderExtList)) {
            return;
        }
        Set<String> staffIds = orderExtList.stream().map(OrderExt::getGoBackStaffId).filter(StringUtils::hasText).collect(Collectors.toSet());
        List<Staff> staffList = staffService.getByIds(staffIds);
        Map<String, OrderExt> extMap = orderExtList.stream().collect(Collectors.toMap(OrderExt::getOrderId, e -> e));
        Map<String, String> staffMap = staffList.stream().collect(Collectors.toMap(Staff::getId, Staff::getStaffName));
        for (OrderItemRes item : list) {
            OrderExt orderExt = extMap.get(item.getId());
            if (orderExt != null) {
                item.setIsGoBack(orderExt.getIsGoBack());
                item.setGoBackStaffName(staffMap.get(orderExt.getGoBackStaffId()));
            } else {
                item.setIsGoBack(Boolean.FALSE);
            }
        }
    }

    private void setAutoCamInfo(List<OrderItemRes> list) {
        //这个订单，是否有模型可以自动加工
        List<String> orderIds = list.stream().map(Order::getId).collect(Collectors.toList());
        Map<String, Boolean> map = orderAutoCamService.orderAutoCamsToBeConfirmed(orderIds);
        for (OrderItemRes itemRes : list) {
            // An order missing from the map, or mapped to null, shows false.
            itemRes.setAutoCamToBeConfirmed(Boolean.TRUE.equals(map.get(itemRes.getId())));
        }
    }

    private void setCadInfo(List<OrderItemRes> list) {
        List<String> orderIds = list.stream().map(Order::getId).collect(Collectors.toList());
        List<OrderCad> cadList = orderCadService.getByOrderIds(orderIds);
        if (CollectionUtils.isEmpty(cadList)) {
            return;
        }
        Set<String> staffIds = new HashSet<>();
        // Only cad records with a last designer are kept; their staff ids are gathered in the same
        // pass for one staff lookup.
        List<OrderCadDto> cadInfoList = cadList.stream().filter(cad -> cad.getLastDesignStaffId() != null).map(cad -> {
            OrderCadDto info = new OrderCadDto();
            info.setOrderId(cad.getOrderId());
            info.setStaffId(cad.getLastDesignStaffId());
            staffIds.add(cad.getLastDesignStaffId());
            return info;
        }).collect(Collectors.toList());
        Map<String, Staff> staffMap = staffService.getIdMap(staffIds);
        Map<String, OrderCadDto> cadMap = cadInfoList.stream().collect(Collectors.toMap(OrderCadDto::getOrderId, c -> c));
        for (OrderItemRes item : list) {
            OrderCadDto cadInfo = cadMap.get(item.getId());
            if (cadInfo == null) {
                continue;
            }
            Staff staff = staffMap.get(cadInfo.getStaffId());
            // An order whose designer is no longer in the staff table gets no CAD info at all.
            if (staff == null) {
                continue;
            }
            cadInfo.setDesignerName(staff.getStaffName());
            cadInfo.setDesignerLogo(staff.getLogo());
            item.setOrderCadInfo(cadInfo);
        }
    }


    private void setScannerInfo(List<OrderItemRes> list) {
        List<String> orderIds = list.stream().map(Order::getId).collect(Collectors.toList());
        List<OrderScanner> scannerList = orderScannerService.getByOrderIds(orderIds);
        // Collectors.toMap needs one scanner record per order and throws IllegalStateException on
        // a duplicate order id.
        Map<String, OrderScanner> orderIdScannerMap = scannerList.stream().collect(Collectors.toMap(OrderScanner::getOrderId, s -> s));
        for (OrderItemRes item : list) {
            OrderScanner orderScanner = orderIdScannerMap.get(item.getId());
            if (orderScanner == null) {
                //没有口扫记录
                continue;
            }
            OrderScannerDto scannerInfo = BeanCopierUtil.copy(orderScanner, OrderScannerDto.class);
            item.setScannerInfo(scannerInfo);
            //数据的一些兼容
            if (scannerInfo.getUploadStatus() == null) {
                scannerInfo.setUploadStatus(2);
            }
            if (scannerInfo.getUploadSource() == null) {
                scannerInfo.setUploadSource(1);
            }
            //是否是纯预扫，是扫描item的布尔表达
            boolean isPurePreScan = orderScanner.getScanItem() != null && orderScanner.getScanItem().intValue() == 0;
            scannerInfo.setIsPurePreScan(isPurePreScan);
            //预扫主机id
            scannerInfo.setPreScanHostId(orderScanner.getPreScanHostId());
            //是否完成过预扫
            scannerInfo.setHasPreScanned(Boolean.TRUE.equals(orderScanner.getHasPreScanned()));
        }
    }

    private void setExpatriateOrderInfo(List<OrderItemRes> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        Set<String> orderIds = list.stream().map(Order::getId).collect(Collectors.toSet());
        // 查询正在外采中的订单列表
        List<CuspyOrder> cuspyOrderList = cuspyOrderService.getExpatriatingByOrderIds(orderIds);
        // Only orders currently in expatriating get a cuspy summary; the map needs one such cuspy
        // order per order id.
        Map<String, CuspyOrder> orderIdCuspyMap = cuspyOrderList.stream().collect(Collectors.toMap(CuspyOrder::getOrderId, c -> c));
        for (OrderItemRes res : list) {
            CuspyOrder cuspyOrder = orderIdCuspyMap.get(res.getId());
            if (cuspyOrder != null) {
                CuspyOrderItemRes item = new CuspyOrderItemRes();
                item.setCuspyOrderId(cuspyOrder.getId());
                item.setCuspyOrderStatus(cuspyOrder.getCuspyOrderStatus());
                item.setGmtCreate(cuspyOrder.getGmtCreate());
                res.setCuspyOrder(item);
            }
        }
    }

    private void setOperateStaffLogo(List<OrderItemRes> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // Only orders with an operator id are looked up; a staff id not found leaves the logo
        // unset.
        List<String> staffIds = list.stream().map(Order::getOperationStaffId).filter(Objects::nonNull).collect(Collectors.toList());
        Map<String, Staff> staffMap = staffService.getIdMap(new ArrayList<>(staffIds));
        for (OrderItemRes itemRes : list) {
            if (StringUtils.hasText(itemRes.getOperationStaffId())) {
                Optional.ofNullable(staffMap.get(itemRes.getOperationStaffId())).ifPresent(s -> itemRes.setOperationStaffLogo(s.getLogo()));
            }
        }
    }

    private void setStyleUnitInfo(List<OrderItemRes> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<String> orderIds = list.stream().map(Order::getId).collect(Collectors.toList());
        List<StyleUnit> unitList = styleUnitService.getListByOrderIds(orderIds);
        // Units are grouped by order, and orders without units keep a null tooth list.
        Map<String, List<StyleUnit>> map = unitList.stream().collect(Collectors.groupingBy(StyleUnit::getOrderId));
        for (OrderItemRes item : list) {
            List<StyleUnit> unit = map.get(item.getId());
            if (unit == null) {
                continue;
            }
            List<SimpleOrderStyleUnitItemRes> toothList = unit
                    .stream()
                    .map(SimpleOrderStyleUnitItemRes::new)
                    .collect(Collectors.toList());
            item.setToothList(toothList);
        }
    }

    private List<String> getOrderNums(List<String> orderIds) {
        // Distinct order numbers of the given ids, deleted or not, used to remove backups by
        // number.
        Query query = Query.query(Criteria.where("_id").in(orderIds));
        query.fields().include("orderNum");
        return mongoTemplate.findDistinct(query, "orderNum", Order.class, String.class);
    }

    private OrderDetailExportDto getExport(Order order) {
        // Gathers every related document of one order into a single bundle, with materials taken
        // from both style units and models.
        List<OrderFile> orderFileList = orderFileService.getOrderFile(order.getId());
        List<StyleUnit> unitList = styleUnitService.getStyleUnitByOrderId(order.getId());
        List<OrderModel> modelList = orderModelService.getByOrderIdForLocalExport(order.getId());
        List<StartSoftwareRecord> recordList = startSoftwareRecordService.getByOrderId(order.getId());
        List<UserMaterial> userMaterialList = getUserMaterialByUnitModel(unitList, modelList);

        OrderScanner scanner = orderScannerService.getScannerByOrderId(order.getId());
        OrderCad cad = orderCadService.getByOrderId(order.getId());

        OrderDetailExportDto detail = new OrderDetailExportDto();
        detail.setOrder(order);
        detail.setOrderFileList(orderFileList);
        detail.setStyleUnitList(unitList);
        detail.setOrderModelList(modelList);
        detail.setStartSoftwareRecordList(recordList);
        detail.setUserMaterialList(userMaterialList);
        detail.setOrderScanner(scanner);
        detail.setOrderCad(cad);
        return detail;
    }

    /**
     * 根据模型 id 集合，获取需要自动完成的订单列表
     */
    private List<String> getNeedFinishByModelIds(Collection<String> modelIdList) {
        if (CollectionUtils.isEmpty(modelIdList)) {
            return Collections.emptyList();
        }
        // Model ids lead to their orders, and each order's CAD models are then checked together.
        List<OrderModel> modelList = orderModelService.getByIds(modelIdList);
        if (CollectionUtils.isEmpty(modelList)) {
            return Collections.emptyList();
        }
        Set<String> orderIds = modelList.stream().map(OrderModel::getOrderId).collect(Collectors.toSet());
        List<OrderModel> cadModelList = orderModelService.getCadModelByOrderIds(orderIds);
        Map<String, List<OrderModel>> orderIdMap = cadModelList.stream().collect(Collectors.groupingBy(OrderModel::getOrderId));
        //判断这些订单的所有cad模型 cnc 是否已经都确认完成了
        List<String> needFinishOrderIdList = new ArrayList<>();
        // An order qualifies only when every CAD model has cncStatus 2; equals on the constant
        // also copes with a null cncStatus. Orders with no CAD models are absent from the map and
        // never qualify.
        Integer finishCncStatus = 2;
        for (Map.Entry<String, List<OrderModel>> entry : orderIdMap.entrySet()) {
            List<OrderModel> cncFinished = entry.getValue().stream().filter(m -> finishCncStatus.equals(m.getCncStatus())).toList();
            if (cncFinished.size() == entry.getValue().size()) {
                needFinishOrderIdList.add(entry.getKey());
            }
        }
        return needFinishOrderIdList;
    }

}
