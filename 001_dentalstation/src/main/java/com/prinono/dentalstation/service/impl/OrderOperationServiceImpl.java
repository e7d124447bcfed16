/*
 * Appends operation-history records for dental orders to MongoDB and reads them back for display.
 * Every record is built by buildNonStaff, which stamps the order id, operation type and two
 * creation times; build also adds the logged-in staff from SecurityContext. The single-order
 * record methods first call checkLastRecord, which skips a record only when its type is in
 * REDUPLICATE_CHECK and it matches the newest record of the same order and staff.
 * getOrderOperationList copies records into response objects and fills staff logo,
 * design-parameter name and equipment name from the staff, design-param and equipment services.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamErrorOptDto;
import com.prinono.dentalstation.entity.entity.mongo.CncOptRecord;
import com.prinono.dentalstation.entity.entity.mongo.DesignParam;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.OrderOperation;
import com.prinono.dentalstation.entity.entity.mongo.Staff;
import com.prinono.dentalstation.entity.enums.OrderOptType;
import com.prinono.dentalstation.entity.response.OrderOptItemResp;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.frame.model.StaffModel;
import com.prinono.dentalstation.service.CncOptRecordService;
import com.prinono.dentalstation.service.DesignParamService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.StaffService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class OrderOperationServiceImpl extends ServiceImpl<OrderOperation> implements OrderOperationService {

    /**
     * 需要进行重复操作检测的操作类型
     */
    private final Set<String> REDUPLICATE_CHECK = new HashSet<>();

    @Autowired
    private StaffService staffService;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private DesignParamService designParamService;

    @Autowired
    private CncOptRecordService cncOptRecordService;

    @Autowired
    private EquipmentService equipmentService;

    /**
     * Only these four start-type operations are deduplicated; every other type is always saved by
     * the single-order record methods.
     */
    @PostConstruct
    public void init() {
        REDUPLICATE_CHECK.add(OrderOptType.SCAN_START.code);
        REDUPLICATE_CHECK.add(OrderOptType.CAD_START.code);
        REDUPLICATE_CHECK.add(OrderOptType.ME_DIE_SPLIT_START.code);
        REDUPLICATE_CHECK.add(OrderOptType.ME_REPAIR_START.code);
    }

    @Override
    public void recordCadStart(String orderId, String designParamId) {
        OrderOperation lastOperation = checkLastRecord(orderId, SecurityContext.getStaffId(), OrderOptType.CAD_START.code);
        if (lastOperation != null && Objects.equals(designParamId, lastOperation.getDesignParamId())) {
            log.warn("重复启动cad, 忽略记录, orderId: {}, staffId: {}", orderId, SecurityContext.getStaffId());
            return;
        }
        OrderOperation orderOperation = build(orderId, OrderOptType.CAD_START.code);
        orderOperation.setDesignParamId(designParamId);
        this.save(orderOperation);
    }

    @Override
    public void recordProcessing(String orderId, String tooth, String ncFile, String ncId, String camId, String camBatch, String equipmentId, String equipmentName, Boolean isAutoCam) {
        OrderOperation orderOperation = build(orderId, OrderOptType.ORDER_CAM_FINISH.code);
        orderOperation.setTooth(tooth);
        orderOperation.setNcFile(ncFile);
        orderOperation.setNcId(ncId);
        orderOperation.setCamId(camId);
        orderOperation.setCamBatch(camBatch);
        orderOperation.setEquipmentId(equipmentId);
        orderOperation.setEquipmentName(equipmentName);
        orderOperation.setIsAutoCam(isAutoCam);
        this.save(orderOperation);
    }

    @Override
    public void recordProcessingFail(String orderId, List<AutoCamErrorOptDto> autoCamErrorOpts) {
        OrderOperation orderOperation = build(orderId, OrderOptType.ORDER_CAM_FAIL.code);
        orderOperation.setIsAutoCam(Boolean.TRUE);
        orderOperation.setAutoCamErrorOpts(autoCamErrorOpts);
        this.save(orderOperation);
    }

    @Override
    public void recordMillingFromCnc(OrderCamNcFile ncFile) {
        if (ncFile.getModelIdList() == null) {
            return;
        }
        // Groups the file's models by order, so one CNC file covering several orders writes one
        // milling record per order.
        Map<String, List<OrderModel>> orderIdMap = orderModelService.getOrderIdMap(ncFile.getModelIdList());
        CncOptRecord cncOptRecord = cncOptRecordService.getByNcFileId(ncFile.getId());
        Staff staff = null;
        if (cncOptRecord != null) {
            staff = staffService.getById(cncOptRecord.getStaffId());
        }

        for (Map.Entry<String, List<OrderModel>> entry : orderIdMap.entrySet()) {
            String orderId = entry.getKey();
            // Teeth of all models of one order are joined with commas, e.g. models with teeth 11
            // and 12 give "11,12".
            String tooth = entry.getValue().stream().map(OrderModel::getTooth).collect(Collectors.joining(","));
            if (staff == null) {
                staff = staffService.getById("1");
            }

            recordMilling(staff, orderId, tooth);
        }
    }

    @Override
    public void recordMilling(List<OrderCamNcFile> ncFileList) {
        List<String> modelIds = ncFileList.stream().map(OrderCamNcFile::getModelIdList).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(modelIds)) {
            return;
        }
        Map<String, List<OrderModel>> orderIdMap = orderModelService.getOrderIdMap(modelIds);
        for (Map.Entry<String, List<OrderModel>> entry : orderIdMap.entrySet()) {
            String orderId = entry.getKey();
            String tooth = entry.getValue().stream().map(OrderModel::getTooth).collect(Collectors.joining(","));
            recordMilling(orderId, tooth);
        }
    }

    @Override
    public void recordCuspyOrder(String orderId, String optType, String cuspyOrderId) {
        // Staff fields are filled only when a staff is logged in, so this also works for calls
        // without a user session.
        OrderOperation orderOperation = buildNonStaff(orderId, optType);
        orderOperation.setCuspyOrderId(cuspyOrderId);
        StaffModel staff = SecurityContext.getStaffOrNull();
        if (staff != null) {
            orderOperation.setStaffId(staff.getId());
            orderOperation.setStaffName(staff.getStaffName());
            orderOperation.setJobNumber(staff.getJobNumber());
        }
        this.save(orderOperation);
    }

    @Override
    public void recordGoBack(String orderId, String fromTech, String toTech, String reason) {
        OrderOperation operation = build(orderId, OrderOptType.TECH_GO_BACK.code);
        operation.setGoBackFromTech(fromTech);
        operation.setGoBackToTech(toTech);
        operation.setGoBackReason(reason);
        save(operation);
    }

    /**
     * Takes the staff explicitly instead of from SecurityContext, for milling reported by a
     * machine rather than a logged-in user.
     */
    private void recordMilling(Staff staff, String orderId, String tooth) {
        OrderOperation orderOperation = buildNonStaff(orderId, OrderOptType.ORDER_CNC_FINISH.code);
        orderOperation.setTooth(tooth);
        orderOperation.setStaffId(staff.getId());
        orderOperation.setStaffName(staff.getStaffName());
        orderOperation.setJobNumber(staff.getJobNumber());
        this.save(orderOperation);
    }

    private void recordMilling(String orderId, String tooth) {
        OrderOperation orderOperation = build(orderId, OrderOptType.ORDER_CNC_FINISH.code);
        orderOperation.setTooth(tooth);
        this.save(orderOperation);
    }

    @Override
    public void record(String orderId, String optType) {
        // Checks duplicates against the newest record of this order by the current staff; types
        // outside REDUPLICATE_CHECK pass straight through.
        if (checkLastRecord(orderId, SecurityContext.getStaffId(), optType) != null) {
            log.warn("重复的操作记录, 跳过记录, orderId: {}, staffId: {}, optType: {}", orderId, SecurityContext.getStaffId(), optType);
            return;
        }
        OrderOperation orderOperation = build(orderId, optType);
        this.save(orderOperation);
    }

    @Override
    public void record(String orderId, String optType, String staffId) {
        // Deduplicates against the given staff rather than the logged-in one. If the staff id is
        // not found, the record keeps the id but has no name or job number.
        if (checkLastRecord(orderId, staffId, optType) != null) {
            log.warn("重复的操作记录, 跳过记录, orderId: {}, staffId: {}, optType: {}", orderId, staffId, optType);
            return;
        }
        OrderOperation orderOperation = buildNonStaff(orderId, optType);
        orderOperation.setStaffId(staffId);
        Staff staff = staffService.getById(staffId);
        if (staff != null) {
            orderOperation.setStaffName(staff.getStaffName());
            orderOperation.setJobNumber(staff.getJobNumber());
        }
        this.save(orderOperation);
    }

    @Override
    public void record(Collection<String> orderIds, String optType) {
        List<OrderOperation> list = orderIds.stream().map(id -> build(id, optType)).collect(Collectors.toList());
        this.saveBatch(list);
    }

    @Override
    public void record(Staff staff, Collection<String> orderIds, String optType) {
        List<OrderOperation> list = orderIds.stream().map(id -> {
            OrderOperation op = buildNonStaff(id, optType);
            op.setStaffId(staff.getId());
            op.setStaffName(staff.getStaffName());
            op.setJobNumber(staff.getJobNumber());
            return op;
        }).collect(Collectors.toList());
        this.saveBatch(list);
    }

    @Override
    public List<OrderOptItemResp> getOrderOperationList(String orderId) {
        // Newest first by gmtCreate; sortTime (milliseconds) breaks ties between records with the
        // same gmtCreate.
        List<OrderOperation> list = lambdaQuery().eq(OrderOperation::getOrderId, orderId)
                .orderByDesc(OrderOperation::getGmtCreate).orderByDesc(OrderOperation::getSortTime).list();
        if (ObjectUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        // The enrichment steps below rely on OrderOptItemResp being a subtype of OrderOperation,
        // since they read its fields through OrderOperation getters.
        List<OrderOptItemResp> result = BeanCopierUtil.copyList(list, OrderOptItemResp.class);
        // 设置操作人logo
        setOperationStaffLogo(result);
        // 设置设计参数
        setDesignParam(result);
        // 设置设备名称
        setEquipmentName(result);
        return result;
    }

    @Override
    public void deleteByOrderId(String orderId) {
        // Removes every operation record of the order, not just one.
        Query query = Query.query(Criteria.where("orderId").is(orderId));
        this.mongoTemplate.remove(query, OrderOperation.class);
    }

    @Override
    public void deleteByOrderId(List<String> orderIds) {
        Query query = Query.query(Criteria.where("orderId").in(orderIds));
        mongoTemplate.remove(query, OrderOperation.class);
    }

    @Override
    public List<String> getOrderIdByStaffId(String staffId) {
        // Projects only orderId; an order appears once per matching record, so the list can hold
        // duplicates.
        return lambdaQuery().eq(OrderOperation::getStaffId, staffId).projectDisplay(OrderOperation::getOrderId)
                .list().stream().map(OrderOperation::getOrderId).collect(Collectors.toList());
    }

    @Override
    public void recordImport(String orderId) {
        // Stores the client's remote address but no staff fields.
        OrderOperation orderOperation = buildNonStaff(orderId, OrderOptType.ORDER_IMPORT.code);
        orderOperation.setImportIp(SecurityContext.getRequest().getRemoteAddr());
        save(orderOperation);
    }

    @Override
    public void recordLocalImport(String orderId) {
        OrderOperation orderOperation = build(orderId, OrderOptType.LOCAL_ORDER_IMPORT.code);
        save(orderOperation);
    }

    @Override
    public void recordAutoCamNoFound(String orderId, String tooth) {
        OrderOperation orderOperation = build(orderId, OrderOptType.AUTOCAM_NOT_FOUND_TRAY.code);
        orderOperation.setTooth(tooth);
        orderOperation.setIsAutoCam(Boolean.TRUE);
        save(orderOperation);
    }

    @Override
    public List<OrderOperation> getByOrderIdAndOpts(String orderId, List<String> opts) {
        return lambdaQuery().eq(OrderOperation::getOrderId, orderId)
                .in(OrderOperation::getOperateType, opts)
                .list();
    }

    @Override
    public OrderOperation getLastFinishTech(String orderId, String optType) {
        List<OrderOperation> list = lambdaQuery().eq(OrderOperation::getOrderId, orderId)
                .eq(OrderOperation::getOperateType, optType)
                .orderByDesc(OrderOperation::getSortTime)
                .list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 判断上个操作记录的操作类型是否和当前的一致，如果一致，则不保存
     */
    private OrderOperation checkLastRecord(String orderId, String staffId, String opt) {
        if (!REDUPLICATE_CHECK.contains(opt)) {
            return null;
        }
        // Only the single newest record of this order and staff is compared, so an older same-type
        // record does not block a new one once another type came in between.
        OrderOperation orderOperation = lastOperation(orderId, staffId);
        if (orderOperation != null) {
            if (Objects.equals(opt, orderOperation.getOperateType())) {
                return orderOperation;
            }
        }
        return null;
    }

    /**
     * Fetches page 1 of size 1 with the same ordering as getOrderOperationList, i.e. the newest
     * record of this order by this staff, or null when there is none.
     */
    private OrderOperation lastOperation(String orderId, String staffId) {
        PageResult<OrderOperation> page = lambdaQuery()
                .eq(OrderOperation::getOrderId, orderId)
                .eq(OrderOperation::getStaffId, staffId)
                .orderByDesc(OrderOperation::getGmtCreate)
                .orderByDesc(OrderOperation::getSortTime)
                .page(1, 1);
        return page.getTotalSize() == 0 ? null : page.getContentData().get(0);
    }


    /**
     * Records made here carry the logged-in staff, so callers without a user session use
     * buildNonStaff instead.
     */
    private OrderOperation build(String orderId, String optType) {
        OrderOperation orderOperation = buildNonStaff(orderId, optType);
        orderOperation.setStaffId(SecurityContext.getStaffId());
        orderOperation.setStaffName(SecurityContext.getStaffName());
        orderOperation.setJobNumber(SecurityContext.getJobNumber());
        return orderOperation;
    }

    private OrderOperation buildNonStaff(String orderId, String optType) {
        OrderOperation orderOperation = new OrderOperation();
        orderOperation.setOrderId(orderId);
        orderOperation.setOperateType(optType);
        // gmtCreate comes from DateUtil while sortTime is the raw millisecond clock; the read
        // queries sort on both.
        orderOperation.setGmtCreate(DateUtil.nowByStamp());
        orderOperation.setSortTime(System.currentTimeMillis());
        return orderOperation;
    }

    private void setOperationStaffLogo(List<OrderOptItemResp> list) {
        // Looks up all staff in one call by job number, then copies the logo only to items with a
        // non-blank job number that was found.
        List<String> jobNumbers = list.stream().map(OrderOperation::getJobNumber).collect(Collectors.toList());

        Map<String, Staff> staffMap = staffService.getJobNumberMap(jobNumbers);

        for (OrderOptItemResp item : list) {
            if (StringUtils.hasText(item.getJobNumber())) {
                Optional.ofNullable(staffMap.get(item.getJobNumber()))
                        .ifPresent(s -> item.setOperationStaffLogo(s.getLogo()));
            }
        }
    }

    private void setDesignParam(List<OrderOptItemResp> list) {
        // Loads only non-null design-param ids in one call; items whose id is blank or not found
        // keep no design-parameter name.
        List<String> paramIds = list.stream().map(OrderOperation::getDesignParamId).filter(Objects::nonNull).collect(Collectors.toList());
        Map<String, DesignParam> designParamMap = designParamService.getIdMap(paramIds);
        for (OrderOptItemResp item : list) {
            if (StringUtils.hasText(item.getDesignParamId())) {
                Optional.ofNullable(designParamMap.get(item.getDesignParamId())).ifPresent(s -> item.setDesignParamName(s.getDesignParamName()));
            }
        }
    }

    private void setEquipmentName(List<OrderOptItemResp> list) {
        // Distinct non-null equipment ids are loaded in one call; if none are found the method
        // returns without changing any item.
        Set<String> equipmentIds = list.stream().map(OrderOperation::getEquipmentId).filter(Objects::nonNull).collect(Collectors.toSet());
        List<Equipment> equipmentList = equipmentService.getByIds(equipmentIds);
        if (CollectionUtils.isEmpty(equipmentList)) {
            return;
        }
        Map<String, String> idNameMap = equipmentList.stream().collect(Collectors.toMap(Equipment::getId, Equipment::getName));
        for (OrderOptItemResp item : list) {
            // Only ids that parse as non-negative ints are looked up, e.g. "12" is looked up while
            // "abc" or "-1" are skipped; a blank looked-up name also leaves the item unchanged.
            if (StringUtils.hasText(item.getEquipmentId()) && isNonNegativeInt(item.getEquipmentId())) {
                String equipmentName = idNameMap.get(item.getEquipmentId());
                if (StringUtils.hasText(equipmentName)) {
                    item.setEquipmentName(equipmentName);
                }
            }
        }
    }

    /**
     * Any text Integer.parseInt rejects gives false, including numbers outside int range such as
     * "3000000000".
     */
    private boolean isNonNegativeInt(String value) {
        try {
            return Integer.parseInt(value) >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
