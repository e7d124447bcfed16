/*
 * Keeps auto-CAM batch documents in MongoDB: it creates a batch for a set of model ids, maintains
 * its running counters, derives its status from the OrderAutoCam records that reference it, and
 * builds list, detail and box-distribution views. A batch starts IN_PROGRESS in saveAutoCamBatch
 * and gets its expected total through updateCount(Integer, String). After that, updateFindCount
 * and updateSubtractCount move the found/new/old counters under a per-id lock and push the new
 * numbers. updateStatus and updateNoFoundModelIds settle the final status once every model is
 * accounted for. All state lives in the AutoCamBatch document, which is changed one field at a
 * time with lambdaUpdate, so readers see it between steps. Deletion only sets the DELETE status,
 * which the page query hides unless a status filter asks for it.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.dto.BoxEquipmentDistributionDto;
import com.prinono.dentalstation.entity.dto.NoRoundSpecificationDto;
import com.prinono.dentalstation.entity.dto.OrderAutoCamBatchDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamBatchDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamNoFoundModelDto;
import com.prinono.dentalstation.entity.entity.mongo.AutoCamBatch;
import com.prinono.dentalstation.entity.entity.mongo.AutoCamConfig;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.CamAutoErrorModel;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderAutoCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamJig;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.Staff;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.entity.enums.AutoCamBatchStatusEnum;
import com.prinono.dentalstation.entity.enums.AutoCamConfigEnum;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.enums.OrderAutoCamStatusEnum;
import com.prinono.dentalstation.entity.request.AutoCamBatchPageReq;
import com.prinono.dentalstation.entity.request.BoxDistributionReq;
import com.prinono.dentalstation.entity.response.AutoCamBatchDetailInfoResp;
import com.prinono.dentalstation.entity.response.AutoCamBatchResp;
import com.prinono.dentalstation.entity.response.BoxDistributionResp;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.repository.StrategyMachineConfigRepository;
import com.prinono.dentalstation.service.AutoCamBatchService;
import com.prinono.dentalstation.service.AutoCamConfigService;
import com.prinono.dentalstation.service.BlankService;
import com.prinono.dentalstation.service.MessagePushService;
import com.prinono.dentalstation.service.OrderAutoCamService;
import com.prinono.dentalstation.service.OrderCamJigService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.StaffService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DataUtils;
import com.prinono.dentalstation.util.DateUtil;
import com.prinono.dentalstation.util.MongoHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

import static java.util.Comparator.comparing;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

/**
 * Inherits getById, save, updateById, lambdaQuery and lambdaUpdate against the AutoCamBatch
 * collection; every write here goes through them, except that CamAutoErrorModel is read through
 * the raw MongoTemplate.
 */
@Service
public class AutoCamBatchServiceImpl extends ServiceImpl<AutoCamBatch> implements AutoCamBatchService {

    @Autowired
    private OrderService orderService;

    @Autowired
    private MongoHelper mongoHelper;

    @Autowired
    private StaffService staffService;

    @Autowired
    private OrderAutoCamService orderAutoCamService;

    @Autowired
    private OrderCamService orderCamService;

    @Autowired
    private MessagePushService messagePushService;

    @Autowired
    private AutoCamConfigService autoCamConfigService;

    /**
     * Used only to read CamAutoErrorModel records by orderAutoCamId in getCamAutoErrorModelMap.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private OrderCamJigService orderCamJigService;

    /**
     * Resolves each cam's strategy machine id to its config in one bulk call; every cam row needs
     * a config, because silo and machine fields are read from it without a null check.
     */
    @Autowired
    private StrategyMachineConfigRepository strategyMachineConfigRepository;

    /**
     * Called twice per cam row in getOrderAutoCamBatchDto, once for the jig name and once for the
     * blank's lot number, so its cost grows with the number of OrderAutoCam rows in a batch.
     */
    @Autowired
    private BlankService blankService;

    /**
     * Creates a batch in IN_PROGRESS status stamped with the current staff and time, and returns
     * the id that save fills in. The count fields stay null here; later methods treat a null
     * findCount, newCamCount or oldCamCount as zero on the first increment.
     */
    @Override
    public String saveAutoCamBatch(List<String> modelIds, String orderId, Integer type) {
        Order order = orderService.getById(orderId);
        AutoCamBatch autoCamBatch = new AutoCamBatch();
        autoCamBatch.setType(type);
        // The order is only copied when orderId is given; otherwise labOrderNum, boxNum and
        // customerName stay null, so filters on those fields in autoCamBatchPage never match this
        // batch.
        if (orderId != null) {
            autoCamBatch.setOrderId(order.getId());
            autoCamBatch.setLabOrderNum(order.getLabOrderNum());
            autoCamBatch.setBoxNum(order.getBoxNum());
            autoCamBatch.setCustomerName(order.getCustomerName());
            autoCamBatch.setCustomerId(order.getCustomerId());
        }
        autoCamBatch.setModelIds(modelIds);
        // lastCamTime starts equal to gmtCreate and is refreshed on each counter change; the page
        // query both filters and sorts on it.
        autoCamBatch.setLastCamTime(DateUtil.nowByStamp());
        autoCamBatch.setStaffId(SecurityContext.getStaffId());
        autoCamBatch.setStatus(AutoCamBatchStatusEnum.IN_PROGRESS.code);
        autoCamBatch.setGmtCreate(DateUtil.nowByStamp());
        save(autoCamBatch);
        return autoCamBatch.getId();
    }

    /**
     * Replaces the whole model id list. The overload further down that takes the id first removes
     * entries instead.
     */
    @Override
    public void updateModelIds(List<String> modelIds, String id) {
        lambdaUpdate().set(AutoCamBatch::getModelIds, modelIds).eq(AutoCamBatch::getId, id).update();
    }

    /**
     * Stores the expected total. judgeFindAll and messagePushBatchCount treat the batch as fully
     * found once findCount equals this value.
     */
    @Override
    public void updateCount(Integer count, String id) {
        lambdaUpdate().set(AutoCamBatch::getCount, count).eq(AutoCamBatch::getId, id).update();
    }

    @Override
    public void updateLastCamTime(String id) {
        lambdaUpdate().set(AutoCamBatch::getLastCamTime, DateUtil.nowByStamp())
                .eq(AutoCamBatch::getId, id)
                .update();
    }

    /**
     * Counts one more found model, either new or old, then refreshes lastCamTime and pushes the
     * counters. Synchronizing on the interned id string serializes concurrent calls for the same
     * batch within this JVM. Without the lock, two calls could read the same findCount and both
     * write that value plus one, losing an increment.
     */
    @Override
    public void updateFindCount(String id, Boolean isNew) {
        synchronized (id.intern()) {
            AutoCamBatch autoCamBatch = getById(id);
            updateCount(isNew, autoCamBatch);
            updateLastCamTime(id);
            // Runs after both writes so the pushed numbers come from a fresh read that already
            // includes this increment.
            messagePushBatchCount(id);
        }
    }

    /**
     * Reads the document again rather than reusing the caller's copy, because the counters were
     * just written field by field. Progress is pushed only on the call where findCount reaches
     * count; for example, with count 5 the fifth found model triggers it.
     */
    private void messagePushBatchCount(String id)  {
        AutoCamBatch autoCamBatchNew = getById(id);
        messagePushService.pushAutoCamBatchCount(id, autoCamBatchNew.getNewCamCount(),
                autoCamBatchNew.getOldCamCount(),autoCamBatchNew.getFindCount(), autoCamBatchNew.getCount());
        if (Objects.equals(autoCamBatchNew.getFindCount(), autoCamBatchNew.getCount())) {
            messagePushService.pushAutoCamProgress(id);
        }
    }

    /**
     * Undoes one old-cam find by decrementing findCount and oldCamCount under the same per-id lock
     * as updateFindCount. Both counters must already be non-null, because the subtraction unboxes
     * them.
     */
    @Override
    public void updateSubtractCount(String id) {
        synchronized (id.intern()) {
            AutoCamBatch autoCamBatch = getById(id);
            lambdaUpdate().set(AutoCamBatch::getFindCount, autoCamBatch.getFindCount() - 1)
                    .eq(AutoCamBatch::getId, autoCamBatch.getId())
                    .update();
            lambdaUpdate().set(AutoCamBatch::getOldCamCount, autoCamBatch.getOldCamCount() - 1)
                    .eq(AutoCamBatch::getId, autoCamBatch.getId())
                    .update();
            updateLastCamTime(id);
            messagePushBatchCount(id);
        }
    }

    /**
     * Each counter is written with its own update, so the three fields are never changed
     * atomically together. A null counter is treated as zero, so the first call writes 1. isNew
     * must be non-null because it is unboxed.
     */
    private void updateCount(Boolean isNew, AutoCamBatch autoCamBatch) {
        if (autoCamBatch.getFindCount() == null) {
            lambdaUpdate().set(AutoCamBatch::getFindCount, 1)
                    .eq(AutoCamBatch::getId, autoCamBatch.getId())
                    .update();
        } else {
            lambdaUpdate().set(AutoCamBatch::getFindCount, autoCamBatch.getFindCount() + 1)
                    .eq(AutoCamBatch::getId, autoCamBatch.getId())
                    .update();
        }
        if (isNew) {
            if (autoCamBatch.getNewCamCount() == null) {
                lambdaUpdate().set(AutoCamBatch::getNewCamCount, 1)
                        .eq(AutoCamBatch::getId, autoCamBatch.getId())
                        .update();
            } else {
                lambdaUpdate().set(AutoCamBatch::getNewCamCount, autoCamBatch.getNewCamCount() + 1)
                        .eq(AutoCamBatch::getId, autoCamBatch.getId())
                        .update();
            }
        }
        if (!isNew) {
            if (autoCamBatch.getOldCamCount() == null) {
                lambdaUpdate().set(AutoCamBatch::getOldCamCount, 1)
                        .eq(AutoCamBatch::getId, autoCamBatch.getId())
                        .update();
            } else {
                lambdaUpdate().set(AutoCamBatch::getOldCamCount, autoCamBatch.getOldCamCount() + 1)
                        .eq(AutoCamBatch::getId, autoCamBatch.getId())
                        .update();
            }
        }
    }

    /**
     * Also returns true when both findCount and count are still null, since Objects.equals treats
     * two nulls as equal.
     */
    @Override
    public Boolean judgeFindAll(String id) {
        AutoCamBatch autoCamBatch = getById(id);
        return Objects.equals(autoCamBatch.getFindCount(), autoCamBatch.getCount());
    }

    /**
     * The id is an OrderAutoCam id, not a batch id. The batch is reached through that record's
     * autoCamBatchId, and all sibling records are loaded to inspect their statuses. The requested
     * status only takes effect once judgeModelSize confirms that every batch model sits in some
     * OrderAutoCam or in the not-found list.
     */
    @Override
    public void updateStatus(String id, Integer status) {
        OrderAutoCam orderAutoCam = orderAutoCamService.getById(id);
        List<OrderAutoCam> orderAutoCams = orderAutoCamService.getByAutoCamBatchId(orderAutoCam.getAutoCamBatchId());
        Set<Integer> autoCamStatus = orderAutoCams.stream().map(OrderAutoCam::getStatus).collect(toSet());
        boolean judgeModelSize = judgeModelSize(orderAutoCam, orderAutoCams);
        // A TO_BE_CONFIRMED request is ignored while any sibling is still IN_PROGRESS. Once none
        // are, the outcome depends on the auto-milling config.
        if (judgeModelSize && status == AutoCamBatchStatusEnum.TO_BE_CONFIRMED.code
                && !autoCamStatus.contains(OrderAutoCamStatusEnum.IN_PROGRESS.code)) {
            updateFailOrConfirmed(orderAutoCam, orderAutoCams);
        }
        // A COMPLETED request marks the batch COMPLETED only when no sibling is in progress,
        // waiting for confirmation or failed. Otherwise the batch falls back to the
        // confirm-or-fail rule instead.
        if (judgeModelSize && status == AutoCamBatchStatusEnum.COMPLETED.code) {
            if (autoCamStatus.contains(OrderAutoCamStatusEnum.IN_PROGRESS.code)
                    || autoCamStatus.contains(OrderAutoCamStatusEnum.TO_BE_CONFIRMED.code)
                    || autoCamStatus.contains(OrderAutoCamStatusEnum.CAM_FAIL.code)) {
                updateFailOrConfirmed(orderAutoCam, orderAutoCams);
            } else {
                lambdaUpdate().set(AutoCamBatch::getStatus, AutoCamBatchStatusEnum.COMPLETED.code)
                        .eq(AutoCamBatch::getId, orderAutoCam.getAutoCamBatchId())
                        .update();
            }
        }
        // The status and progress pushes run on every call, even when no status was written above,
        // so clients always receive the current state.
        messagePushService.pushAutoCamStatus(getAutoCamBatchResp(orderAutoCam.getAutoCamBatchId()));
        if (judgeFindAll(orderAutoCam.getAutoCamBatchId())) {
            messagePushService.pushAutoCamProgress(orderAutoCam.getAutoCamBatchId());
        }
    }

    /**
     * When auto milling is configured to require confirmation, the batch always becomes
     * TO_BE_CONFIRMED. Otherwise it becomes FAIL only if every sibling OrderAutoCam is CAM_FAIL;
     * for example, 3 failed out of 3 gives FAIL, while 2 out of 3 gives TO_BE_CONFIRMED.
     */
    private void updateFailOrConfirmed(OrderAutoCam orderAutoCam, List<OrderAutoCam> orderAutoCams) {
        AutoCamConfig autoCamConfig = autoCamConfigService.getAutoCamConfig();
        if (autoCamConfig.getAutoMilling() == AutoCamConfigEnum.AUTO_MILLING_CONFIRM.getStatus()) {
            lambdaUpdate().set(AutoCamBatch::getStatus, AutoCamBatchStatusEnum.TO_BE_CONFIRMED.code)
                    .eq(AutoCamBatch::getId, orderAutoCam.getAutoCamBatchId())
                    .update();
        } else {
            Map<Integer, List<OrderAutoCam>> map = orderAutoCams.stream()
                    .collect(groupingBy(OrderAutoCam::getStatus));
            List<OrderAutoCam> orderAutoFails = map.get(OrderAutoCamStatusEnum.CAM_FAIL.code);
            // A null failure group means no sibling failed, so the batch goes to TO_BE_CONFIRMED.
            if (orderAutoFails != null && orderAutoFails.size() == orderAutoCams.size()) {
                lambdaUpdate().set(AutoCamBatch::getStatus, AutoCamBatchStatusEnum.FAIL.code)
                        .eq(AutoCamBatch::getId, orderAutoCam.getAutoCamBatchId())
                        .update();
            } else {
                lambdaUpdate().set(AutoCamBatch::getStatus, AutoCamBatchStatusEnum.TO_BE_CONFIRMED.code)
                        .eq(AutoCamBatch::getId, orderAutoCam.getAutoCamBatchId())
                        .update();
            }
        }
    }

    /**
     * Counts model ids across all OrderAutoCams of the batch plus the not-found ids, and compares
     * the total with the batch's modelIds size. For example, a 10-model batch with children
     * holding 4 and 3 models and 3 not-found ids gives 10, so the result is true. Ids are counted
     * as list entries, so a repeated id counts twice.
     */
    private Boolean judgeModelSize(OrderAutoCam orderAutoCam, List<OrderAutoCam> orderAutoCams) {
        AutoCamBatch autoCamBatch = getById(orderAutoCam.getAutoCamBatchId());
        List<String> allModelIds = new ArrayList<>();
        orderAutoCams.forEach(e -> allModelIds.addAll(e.getModelIds()));
        int noFoundSize = autoCamBatch.getNoFoundModelIds() == null ? 0 : autoCamBatch.getNoFoundModelIds().size();
        return allModelIds.size() + noFoundSize == autoCamBatch.getModelIds().size();
    }

    /**
     * Wraps the single document in a list so it can share the copy and enrichment path of the page
     * query. get(0) is valid because the list always holds exactly one element.
     */
    @NotNull
    private AutoCamBatchResp getAutoCamBatchResp(String id) {
        AutoCamBatch autoCamBatch = getById(id);
        List<AutoCamBatchResp> autoCams = BeanCopierUtil.copyList(Collections.singletonList(autoCamBatch), AutoCamBatchResp.class);
        afterQuery(autoCams);
        return autoCams.get(0);
    }

    /**
     * Builds one Criteria from the optional filters, sorts by newest lastCamTime and pages through
     * MongoHelper. The page's content is copied into response objects and enriched before being
     * returned with the original paging numbers.
     */
    @Override
    public PageResult<AutoCamBatchResp> autoCamBatchPage(PageQuery<AutoCamBatchPageReq> pageQuery) {
        Query query = new Query();
        Criteria criteria = new Criteria();
        AutoCamBatchPageReq filter = pageQuery.getFilter();
        // The time range applies only when both bounds are present; a single bound is ignored.
        if (!ObjectUtils.isEmpty(filter.getStartEnterTime()) && !ObjectUtils.isEmpty(filter.getEndEnterTime())) {
            criteria.and("lastCamTime").gte(filter.getStartEnterTime()).lte(filter.getEndEnterTime());
        }
        if (!ObjectUtils.isEmpty(filter.getLabOrderNum())) {
            // Pattern.quote makes the user text match as a literal substring, so characters such
            // as dot or plus are not treated as regex syntax.
            criteria.and("labOrderNum").regex(Pattern.quote(filter.getLabOrderNum()));
        }
        if (!ObjectUtils.isEmpty(filter.getCustomerName())) {
            criteria.and("customerName").regex(Pattern.quote(filter.getCustomerName()));
        }
        if (filter.getBoxNum() != null) {
            criteria.and("boxNum").is(filter.getBoxNum());
        }
        if (filter.getType() != null) {
            criteria.and("type").is(filter.getType());
        }
        // An explicit status list can include DELETE. Without one, soft-deleted batches are
        // excluded.
        if (!ObjectUtils.isEmpty(filter.getStatus())) {
            criteria.and("status").in(filter.getStatus());
        } else {
            criteria.and("status").ne(AutoCamBatchStatusEnum.DELETE.code);
        }
        query.addCriteria(criteria);
        query.with(Sort.by(Sort.Order.desc("lastCamTime")));
        PageResult<AutoCamBatch> page = mongoHelper.pageQuery(query,
                AutoCamBatch.class,
                pageQuery.getSize(),
                pageQuery.getCurrent());
        List<AutoCamBatchResp> autoCamBatch = BeanCopierUtil.copyList(page.getContentData(), AutoCamBatchResp.class);
        afterQuery(autoCamBatch);
        return new PageResult<>(page.getPageNum(),
                page.getPageSize(),
                page.getTotalSize(),
                page.getTotalPages(),
                autoCamBatch);
    }

    /**
     * Fills staff name, logo and per-batch counts with one staff lookup and one count query for
     * the whole list, instead of querying per row. The AutoCamBatch getter references work on the
     * response objects because the response type is a subtype of AutoCamBatch.
     */
    private void afterQuery(List<AutoCamBatchResp> autoCamBatch) {
        Set<String> staffIds = autoCamBatch.stream().map(AutoCamBatch::getStaffId).collect(toSet());
        Map<String, Staff> staffMap = staffService.getIdMap(staffIds);
        List<String> ids = autoCamBatch.stream().map(AutoCamBatch::getId).collect(toList());
        List<AutoCamBatchDto> count = orderAutoCamService.getCount(ids);
        // toMap needs at most one count entry per batch id; a duplicate key makes it throw
        // IllegalStateException.
        Map<String, AutoCamBatchDto> autoCamBatchDtoMap = count.stream()
                .collect(toMap(AutoCamBatchDto::getAutoCamBatchId, t -> t));
        for (AutoCamBatchResp camBatch : autoCamBatch) {
            // Every batch's staff must exist in the map, because name and logo are read without a
            // null check.
            Staff staff = staffMap.get(camBatch.getStaffId());
            camBatch.setStaffName(staff.getStaffName());
            camBatch.setLogo(staff.getLogo());
            AutoCamBatchDto autoCamBatchDto = autoCamBatchDtoMap.get(camBatch.getId());
            // A batch with no OrderAutoCam counts keeps the number fields it got from the copy and
            // skips the rest.
            if (autoCamBatchDto == null) {
                continue;
            }
            camBatch.setSuccessNum(autoCamBatchDto.getSuccessNum());
            int noFound = camBatch.getNoFoundModelIds() == null ? 0 : camBatch.getNoFoundModelIds().size();
            // Not-found models count as failures; for example, a failNum of 2 plus 3 not-found ids
            // shows 5.
            camBatch.setFailNum(autoCamBatchDto.getFailNum() + noFound);
            camBatch.setCompletedNum(autoCamBatchDto.getCompleted());
            camBatch.setConfirmedNum(autoCamBatchDto.getConfirmedNum());
            camBatch.setInProgressNum(autoCamBatchDto.getInProgressNum());
            camBatch.setGenerateNcNum(autoCamBatchDto.getGenerateNcNum());
            camBatch.setNotGenerateNcNum(autoCamBatchDto.getNotGenerateNcNum());
        }
    }

    /**
     * Assembles the detail view from the batch document and the per-cam rows built by
     * getOrderAutoCamBatchDtos. It flattens all NC file ids, counts the cam rows, and derives
     * progress and model totals from the rows grouped by status.
     */
    @Override
    public AutoCamBatchDetailInfoResp getDetailById(String id) {
        AutoCamBatch autoCamBatch = getById(id);
        AutoCamBatchDetailInfoResp autoCamBatchDetailInfoResp = new AutoCamBatchDetailInfoResp();
        autoCamBatchDetailInfoResp.setId(autoCamBatch.getId());
        autoCamBatchDetailInfoResp.setNoFoundModelIds(autoCamBatch.getNoFoundModelIds());
        autoCamBatchDetailInfoResp.setAutoCamNoFoundModels(autoCamBatch.getAutoCamNoFoundModels());
        // The creating staff record must exist, because its name is read directly.
        autoCamBatchDetailInfoResp.setStaffName(staffService.getById(autoCamBatch.getStaffId()).getStaffName());
        autoCamBatchDetailInfoResp.setModelNums(autoCamBatch.getModelIds().size());
        autoCamBatchDetailInfoResp.setLastCamTime(autoCamBatch.getLastCamTime());
        List<OrderAutoCamBatchDto> orderAutoCamBatchDtoList = getOrderAutoCamBatchDtos(id);
        List<String> ncFileIds = new ArrayList<>();
        for (OrderAutoCamBatchDto orderAutoCamBatchDto : orderAutoCamBatchDtoList) {
            if (ObjectUtils.isEmpty(orderAutoCamBatchDto.getNcFileIds())) {
                continue;
            }
            ncFileIds.addAll(orderAutoCamBatchDto.getNcFileIds());
        }
        autoCamBatchDetailInfoResp.setNcFileIds(ncFileIds);
        autoCamBatchDetailInfoResp.setCamNums(orderAutoCamBatchDtoList.size());
        Map<Integer, List<OrderAutoCamBatchDto>> collect = orderAutoCamBatchDtoList.stream()
                .collect(groupingBy(OrderAutoCamBatchDto::getStatus));
        // Progress is the share of the expected count that is neither in progress nor not found,
        // rounded half-up to 4 decimals. For example, count 10 with 3 rows in progress and 2
        // not-found ids gives (10 - 5) / 10 = 0.5000. A null count is taken as 1, but a stored
        // count of 0 would reach divide and throw ArithmeticException.
        if (!ObjectUtils.isEmpty(collect) && collect.get(OrderAutoCamStatusEnum.IN_PROGRESS.code) != null) {
            int count = autoCamBatch.getCount() == null ? 1 : autoCamBatch.getCount();
            BigDecimal all = new BigDecimal(count);
            int noFound = autoCamBatch.getNoFoundModelIds() == null ? 0 : autoCamBatch.getNoFoundModelIds().size();
            BigDecimal ok = new BigDecimal(count - (collect.get(OrderAutoCamStatusEnum.IN_PROGRESS.code).size() + noFound));
            BigDecimal progress = ok.divide(all, 4, RoundingMode.HALF_UP);
            BigDecimal zero = new BigDecimal("0");
            // Negative results are clamped to zero, which happens when more rows are in progress
            // than the count expects.
            autoCamBatchDetailInfoResp.setCamProgress(progress.compareTo(zero) < 0 ? zero : progress);
        }
        // Once no row is in progress, progress is 1. With no rows at all, both branches are
        // skipped and camProgress stays unset.
        if (!ObjectUtils.isEmpty(collect) && collect.get(OrderAutoCamStatusEnum.IN_PROGRESS.code) == null) {
            autoCamBatchDetailInfoResp.setCamProgress(new BigDecimal(1));
        }
        autoCamBatchDetailInfoResp.setOrderAutoCams(orderAutoCamBatchDtoList);
        setModelCount(collect, autoCamBatchDetailInfoResp, autoCamBatch);
        return autoCamBatchDetailInfoResp;
    }

    /**
     * Adds up per-row success and failure counts for rows in TO_BE_CONFIRMED, COMPLETED and
     * CAM_FAIL; IN_PROGRESS rows contribute nothing. OBSOLETE rows count all their models as
     * failed. The failure count starts from the not-found ids. For example, 1 not-found id, a
     * COMPLETED row with 3 successes and 1 failure, and an OBSOLETE row with 2 models give success
     * 3 and failed 4.
     */
    private void setModelCount(Map<Integer, List<OrderAutoCamBatchDto>> collect,
                                                              AutoCamBatchDetailInfoResp autoCamBatchDetailInfoResp, AutoCamBatch autoCamBatch) {
        int successModelCount = 0;
        int failedModelCount = autoCamBatch.getNoFoundModelIds() == null ? 0 : autoCamBatch.getNoFoundModelIds().size();
        if (!ObjectUtils.isEmpty(collect) && collect.get(OrderAutoCamStatusEnum.TO_BE_CONFIRMED.code) != null) {
            List<OrderAutoCamBatchDto> orderAutoCamBatchList = collect.get(OrderAutoCamStatusEnum.TO_BE_CONFIRMED.code);
            for (OrderAutoCamBatchDto orderAutoCamBatchDto : orderAutoCamBatchList) {
                successModelCount += orderAutoCamBatchDto.getSuccessModelCount();
                failedModelCount += orderAutoCamBatchDto.getFailedModelCount();
            }
        }
        if (!ObjectUtils.isEmpty(collect) && collect.get(OrderAutoCamStatusEnum.COMPLETED.code) != null) {
            List<OrderAutoCamBatchDto> orderAutoCamBatchList = collect.get(OrderAutoCamStatusEnum.COMPLETED.code);
            for (OrderAutoCamBatchDto orderAutoCamBatchDto : orderAutoCamBatchList) {
                successModelCount += orderAutoCamBatchDto.getSuccessModelCount();
                failedModelCount += orderAutoCamBatchDto.getFailedModelCount();
            }
        }
        if (!ObjectUtils.isEmpty(collect) && collect.get(OrderAutoCamStatusEnum.CAM_FAIL.code) != null) {
            List<OrderAutoCamBatchDto> orderAutoCamBatchList = collect.get(OrderAutoCamStatusEnum.CAM_FAIL.code);
            for (OrderAutoCamBatchDto orderAutoCamBatchDto : orderAutoCamBatchList) {
                successModelCount += orderAutoCamBatchDto.getSuccessModelCount();
                failedModelCount += orderAutoCamBatchDto.getFailedModelCount();
            }
        }
        if (!ObjectUtils.isEmpty(collect) && collect.get(OrderAutoCamStatusEnum.OBSOLETE.code) != null) {
            List<OrderAutoCamBatchDto> orderAutoCamBatchList = collect.get(OrderAutoCamStatusEnum.OBSOLETE.code);
            for (OrderAutoCamBatchDto orderAutoCamBatchDto : orderAutoCamBatchList) {
                failedModelCount += orderAutoCamBatchDto.getAllModelCount();
            }
        }
        // The total comes from the batch's own model list, not from the rows, so success plus
        // failed can be smaller while rows are still in progress.
        autoCamBatchDetailInfoResp.setAllModelCount(autoCamBatch.getModelIds().size());
        autoCamBatchDetailInfoResp.setSuccessModelCount(successModelCount);
        autoCamBatchDetailInfoResp.setFailedModelCount(failedModelCount);
    }

    /**
     * First passes the newly missing models to orderCamService with status 0. It then merges any
     * stored not-found ids into the caller's list, which must therefore be mutable and is changed
     * in place, and saves the merged list. When every batch model is missing, for example 2 stored
     * plus 3 new ids in a 5-model batch, the batch becomes FAIL and status and progress are
     * pushed.
     */
    @Override
    public void updateNoFoundModelIds(String id, List<String> noFoundModelIds) {
        orderCamService.updateModelCamStatus(noFoundModelIds, 0);
        AutoCamBatch autoCamBatch = getById(id);
        if (!ObjectUtils.isEmpty(autoCamBatch.getNoFoundModelIds())) {
            noFoundModelIds.addAll(autoCamBatch.getNoFoundModelIds());
        }
        lambdaUpdate().set(AutoCamBatch::getNoFoundModelIds, noFoundModelIds)
                .eq(AutoCamBatch::getId, id)
                .update();
        if (noFoundModelIds.size() == autoCamBatch.getModelIds().size()) {
            lambdaUpdate().set(AutoCamBatch::getStatus, AutoCamBatchStatusEnum.FAIL.code)
                    .eq(AutoCamBatch::getId, id)
                    .update();
            messagePushService.pushAutoCamStatus(getAutoCamBatchResp(id));
            messagePushService.pushAutoCamProgress(id);
        }
    }

    /**
     * Builds an entity holding only the id and the new list and passes it to updateById; how the
     * other null fields are handled depends on that inherited update.
     */
    @Override
    public void updateAutoCamNoFoundModels(String id, List<AutoCamNoFoundModelDto> AutoCamNoFoundModels) {
        AutoCamBatch autoCamBatch = new AutoCamBatch();
        autoCamBatch.setId(id);
        autoCamBatch.setAutoCamNoFoundModels(AutoCamNoFoundModels);
        updateById(autoCamBatch);
    }

    /**
     * Loads everything the rows need in bulk: error models, cams, jigs for non-round cams and
     * machine configs, each keyed into a map. It then builds one row per OrderAutoCam and sorts
     * the rows by status ascending.
     */
    @NotNull
    private List<OrderAutoCamBatchDto> getOrderAutoCamBatchDtos(String id) {
        List<OrderAutoCamBatchDto> orderAutoCamBatchDtoList = new ArrayList<>();
        List<OrderAutoCam> orderAutoCams = orderAutoCamService.getByAutoCamBatchId(id);
        Set<String> autoCamIds = orderAutoCams.stream().map(OrderAutoCam::getId).collect(toSet());
        Map<String, List<CamAutoErrorModel>> errorModelMap = getCamAutoErrorModelMap(autoCamIds);
        Set<String> camIds = orderAutoCams.stream().map(OrderAutoCam::getCamId).collect(toSet());
        List<OrderCam> orderCams = orderCamService.getByIds(camIds);
        Map<String, OrderCam> orderCamMap = orderCams.stream().collect(toMap(OrderCam::getId, t -> t));
        // Jigs are fetched only for cams that are not ROUND_CAKES, matching the branch in
        // getOrderAutoCamBatchDto that reads jigs only for those cams.
        Set<String> camIdsForJig = orderCams.stream()
                .filter(e -> e.getType() != EmbryopieceEnum.ROUND_CAKES.getCode())
                .map(OrderCam::getId)
                .collect(toSet());
        List<OrderCamJig> orderCamJigs = orderCamJigService.getByCamIds(camIdsForJig);
        Map<String, List<OrderCamJig>> camJigMap = orderCamJigs.stream()
                .collect(groupingBy(OrderCamJig::getCamId));

        Set<Integer> strategyMachineIds = orderCams.stream().map(OrderCam::getStrategyMachineId).collect(toSet());
        Map<Integer,StrategyMachineConfig> strategyMachineIdMap = strategyMachineConfigRepository.getIdMap(strategyMachineIds);

        for (OrderAutoCam orderAutoCam : orderAutoCams) {
            orderAutoCamBatchDtoList.add(getOrderAutoCamBatchDto(errorModelMap, orderCamMap, orderAutoCam,camJigMap,strategyMachineIdMap));
        }
        return orderAutoCamBatchDtoList.stream()
                .sorted(Comparator.comparing(OrderAutoCamBatchDto::getStatus))
                .collect(toList());
    }

    /**
     * The row's cam and that cam's machine config must both be present in the maps, because their
     * fields are read without null checks.
     */
    @NotNull
    private OrderAutoCamBatchDto getOrderAutoCamBatchDto(Map<String, List<CamAutoErrorModel>> errorModelMap,
                                                         Map<String, OrderCam> orderCamMap, OrderAutoCam orderAutoCam,
                                                         Map<String, List<OrderCamJig>> camJigMap,
                                                         Map<Integer, StrategyMachineConfig> strategyMachineIdMap) {
        OrderCam orderCam = orderCamMap.get(orderAutoCam.getCamId());
        OrderAutoCamBatchDto orderAutoCamBatchDto = new OrderAutoCamBatchDto();
        orderAutoCamBatchDto.setEnlargeScale(DataUtils.endZeroEnlargeScale(orderCam.getEnlargeScale()));
        orderAutoCamBatchDto.setId(orderAutoCam.getId());
        orderAutoCamBatchDto.setMaterialName(orderCam.getMaterialName());
        orderAutoCamBatchDto.setUserMaterialName(orderCam.getUserMaterialName());
        orderAutoCamBatchDto.setBrand(orderCam.getBrand());
        orderAutoCamBatchDto.setCategory(orderCam.getCategory());
        orderAutoCamBatchDto.setColorName(orderCam.getColorName());
        orderAutoCamBatchDto.setCompleteTime(orderAutoCam.getCompleteTime());
        orderAutoCamBatchDto.setStatus(orderAutoCam.getStatus());
        orderAutoCamBatchDto.setEquipmentName(orderCam.getEquipmentName());
        orderAutoCamBatchDto.setEquipmentId(orderCam.getEquipmentId());
        StrategyMachineConfig strategyMachineConfig = strategyMachineIdMap.get(orderCam.getStrategyMachineId());
        // The silo is shown only when the machine config has isBlankAuto set; otherwise it is
        // null.
        orderAutoCamBatchDto.setSilo(strategyMachineConfig.getIsBlankAuto() ? orderCam.getSilo() : null);
        orderAutoCamBatchDto.setStrategyMachineId(strategyMachineConfig.getId());
        orderAutoCamBatchDto.setStrategyMachineType(strategyMachineConfig.getType());
        orderAutoCamBatchDto.setStrategyMachineName(strategyMachineConfig.getName());
        orderAutoCamBatchDto.setJigName(blankService.getJigNameByCamId(orderAutoCam.getCamId()));
        Blank blank = blankService.getByCamId(orderAutoCam.getCamId());
        if(blank!= null){
            orderAutoCamBatchDto.setLotNumber(blank.getLotNumber());
        }
        orderAutoCamBatchDto.setModelNum(orderAutoCam.getModelIds().size());
        // Both image fields end up holding the same value: the print image when it exists,
        // otherwise the plain image.
        orderAutoCamBatchDto.setImage(orderAutoCam.getPrintImage() != null ? orderAutoCam.getPrintImage() : orderAutoCam.getImage());
        orderAutoCamBatchDto.setPrintImage(orderAutoCam.getPrintImage() == null ? orderAutoCam.getImage() : orderAutoCam.getPrintImage());
        orderAutoCamBatchDto.setSpecification(orderCam.getSpecification());
        orderAutoCamBatchDto.setType(orderCam.getType());
        List<String> specifications = new ArrayList<>();
        // Round cakes use the cam's single specification. Other types list one specification per
        // jig and take the color from the first jig, so each such cam needs at least one jig. A
        // missing map entry throws NullPointerException, and an empty list makes getFirst throw
        // NoSuchElementException.
        if (orderCam.getType() == EmbryopieceEnum.ROUND_CAKES.getCode()) {
            specifications.add(orderCam.getSpecification());
        } else {
            List<OrderCamJig> camJigs = camJigMap.get(orderAutoCam.getCamId());
            List<String> specification = camJigs.stream().map(OrderCamJig::getSpecification).toList();
            specifications.addAll(specification);
            orderAutoCamBatchDto.setColorName(camJigs.getFirst().getColorName());
            List<NoRoundSpecificationDto> list = BeanCopierUtil.copyList(camJigs, NoRoundSpecificationDto.class);
            orderAutoCamBatchDto.setNoRoundSpecifications(list);
        }
        orderAutoCamBatchDto.setSpecifications(specifications);
        orderAutoCamBatchDto.setBatch(orderCam.getBatch());
        orderAutoCamBatchDto.setNcFileId(orderAutoCam.getNcFileId());
        orderAutoCamBatchDto.setNcFileIds(orderAutoCam.getNcFileIds());
        orderAutoCamBatchDto.setCamId(orderAutoCam.getCamId());
        orderAutoCamBatchDto.setIsError(false);
        // Every model starts out counted as a success, and the checks below move some or all of
        // them to failures.
        orderAutoCamBatchDto.setAllModelCount(orderAutoCam.getModelIds().size());
        orderAutoCamBatchDto.setSuccessModelCount(orderAutoCam.getModelIds().size());
        orderAutoCamBatchDto.setFailedModelCount(0);
        // In a row that is not CAM_FAIL, each error record counts as one failed model; for
        // example, 6 models with 2 error records give success 4 and failed 2. A CAM_FAIL row
        // counts all its models as failed, so its success is 0.
        if (errorModelMap.get(orderAutoCam.getId()) != null && orderAutoCam.getStatus() != OrderAutoCamStatusEnum.CAM_FAIL.code) {
            orderAutoCamBatchDto.setIsError(true);
            orderAutoCamBatchDto.setFailedModelCount(errorModelMap.get(orderAutoCam.getId()).size());
            orderAutoCamBatchDto.setSuccessModelCount(orderAutoCamBatchDto.getSuccessModelCount() - orderAutoCamBatchDto.getFailedModelCount());
        } else if (orderAutoCam.getStatus() == OrderAutoCamStatusEnum.CAM_FAIL.code) {
            orderAutoCamBatchDto.setIsError(true);
            orderAutoCamBatchDto.setFailedModelCount(orderAutoCam.getModelIds().size());
            orderAutoCamBatchDto.setSuccessModelCount(orderAutoCamBatchDto.getSuccessModelCount() - orderAutoCamBatchDto.getFailedModelCount());
        }
        orderAutoCamBatchDto.setArea(getArea(orderCam.getArea()));
        return orderAutoCamBatchDto;
    }

    /**
     * Takes the characters at positions 2 and 3 of an input longer than 4 characters, drops a
     * leading zero and appends a percent sign. For example, "AB05C" gives "5%" and "AB10C" gives
     * "10%". Null input or input of 4 characters or fewer gives "100%".
     */
    private String getArea(String oldArea) {
        if (oldArea != null && oldArea.length() > 4) {
            String area = oldArea.substring(2, 4);
            String substring = area.substring(0, 1);
            if (substring.equals("0")) {
                return area.charAt(1) + "%";
            }
            return area + "%";
        } else {
            return "100%";
        }
    }

    /**
     * Runs a single $in query and groups by OrderAutoCam id. Ids with no error records are absent
     * from the map, and getOrderAutoCamBatchDto relies on that null to mean no errors.
     */
    @NotNull
    private Map<String, List<CamAutoErrorModel>> getCamAutoErrorModelMap(Set<String> autoCamIds) {
        Query query = new Query();
        query.addCriteria(Criteria.where("orderAutoCamId").in(autoCamIds));
        List<CamAutoErrorModel> camAutoErrorModelList = mongoTemplate.find(query, CamAutoErrorModel.class);
        return camAutoErrorModelList.stream().collect(groupingBy(CamAutoErrorModel::getOrderAutoCamId));
    }

    /**
     * List.remove(Object) drops only the first occurrence of each id, so a duplicated model id
     * keeps its other copies. The reduced list is then written back as a whole.
     */
    @Override
    public void updateModelIds(String id, List<String> deleteModelIds) {
        AutoCamBatch autoCamBatch = getById(id);
        List<String> newModelIds = autoCamBatch.getModelIds();
        deleteModelIds.forEach(newModelIds::remove);
        lambdaUpdate().set(AutoCamBatch::getModelIds, newModelIds)
                .eq(AutoCamBatch::getId, id)
                .update();
    }

    /**
     * Reads the batch again and enriches it before pushing, so the pushed view includes current
     * staff and counts.
     */
    @Override
    public void pushAutoCamStatus(String id) {
        messagePushService.pushAutoCamStatus(getAutoCamBatchResp(id));
    }

    /**
     * Returns false when any batch still blocks. It loads every batch that is not COMPLETED,
     * including soft-deleted ones. Any batch whose status is in unCompleted() blocks. A FAIL batch
     * blocks unless its not-found list is the same size as its model list. Batches in any other
     * status do not affect the result.
     */
    @Override
    public Boolean judgeUnCompleted() {
        List<AutoCamBatch> list = lambdaQuery().ne(AutoCamBatch::getStatus, AutoCamBatchStatusEnum.COMPLETED.code).list();
        if (ObjectUtils.isEmpty(list)) {
            return true;
        }
        List<AutoCamBatch> autoCamBatches = list.stream()
                .filter(e -> AutoCamBatchStatusEnum.unCompleted().contains(e.getStatus()))
                .collect(toList());
        if (!ObjectUtils.isEmpty(autoCamBatches)) {
            return false;
        }

        List<AutoCamBatch> failBatches = list.stream()
                .filter(e -> e.getStatus() == AutoCamBatchStatusEnum.FAIL.code)
                .collect(toList());
        if (ObjectUtils.isEmpty(failBatches)) {
            return true;
        }

        // A FAIL batch caused only by every model being missing does not block, for example 4
        // model ids with 4 not-found ids. A FAIL batch with no not-found list, or only some models
        // missing, does block.
        for (AutoCamBatch failBatch : failBatches) {
            if (failBatch.getNoFoundModelIds() == null) {
                return false;
            }
            if (failBatch.getModelIds().size() != failBatch.getNoFoundModelIds().size()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the status changes; the document stays in the collection and can still be listed by an
     * explicit DELETE status filter.
     */
    @Override
    public void deleteById(String id) {
        lambdaUpdate().set(AutoCamBatch::getStatus, AutoCamBatchStatusEnum.DELETE.code)
                .eq(AutoCamBatch::getId, id)
                .update();
    }

    /**
     * Works out which equipment each box's models went to. Each OrderAutoCam with models yields
     * one entry per distinct labOrderNum of its models, paired with its cam's equipment name. The
     * entries are grouped by equipment, marked where a box spans several machines, and then
     * filtered by the requested box and equipment. Each OrderAutoCam costs one model query and one
     * cam query.
     */
    @Override
    public List<BoxDistributionResp> getBoxDistribution(BoxDistributionReq req) {
        List<BoxEquipmentDistributionDto> boxEquipmentDistributions = new ArrayList<>();
        List<OrderAutoCam> orderAutoCams = orderAutoCamService.getByAutoCamBatchId(req.getAutoCamBatchId());
        for (OrderAutoCam orderAutoCam : orderAutoCams) {
            if (ObjectUtils.isEmpty(orderAutoCam.getModelIds())) {
                continue;
            }
            List<OrderModel> models = orderModelService.getByIds(orderAutoCam.getModelIds());
            // 去重模型中的盒号
            Set<String> boxNums = models.stream().map(OrderModel::getLabOrderNum).collect(toSet());
            OrderCam orderCam = orderCamService.getById(orderAutoCam.getCamId());
            for (String boxNum : boxNums) {
                BoxEquipmentDistributionDto boxEquipmentDistributionDto = new BoxEquipmentDistributionDto();
                boxEquipmentDistributionDto.setBoxNum(boxNum);
                boxEquipmentDistributionDto.setEquipmentName(orderCam.getEquipmentName());
                boxEquipmentDistributions.add(boxEquipmentDistributionDto);
            }
        }
        if (ObjectUtils.isEmpty(boxEquipmentDistributions)) {
            return new ArrayList<>();
        }
        // Null box numbers become "None" because groupingBy rejects null keys and the box filter
        // below calls equals on the box number. Equipment names get no such replacement and must
        // be non-null.
        boxEquipmentDistributions.forEach(e -> {
            if (e.getBoxNum() == null) {
                e.setBoxNum("None");
            }
        });
        Map<String, List<BoxEquipmentDistributionDto>> equipmentMap = boxEquipmentDistributions.stream()
                .collect(groupingBy(BoxEquipmentDistributionDto::getEquipmentName));
        Map<String, List<BoxEquipmentDistributionDto>> boxNumMap = boxEquipmentDistributions.stream()
                .collect(groupingBy(BoxEquipmentDistributionDto::getBoxNum));
        List<BoxDistributionResp> list = new ArrayList<>();
        for (Map.Entry<String, List<BoxEquipmentDistributionDto>> map : equipmentMap.entrySet()) {
            BoxDistributionResp boxDistributionResp = new BoxDistributionResp();
            boxDistributionResp.setEquipmentName(map.getKey());
            List<BoxEquipmentDistributionDto> equipmentDistributions = getEquipmentDistributions(map, boxNumMap);
            boxDistributionResp.setEquipments(equipmentDistributions);
            // The box filter runs after cross-equipment marking, so equipmentNames still reflects
            // every box in the batch.
            if (!ObjectUtils.isEmpty(req.getBoxNum())) {
                boxDistributionResp.setEquipments(equipmentDistributions.stream()
                        .filter(e -> e.getBoxNum().equals(req.getBoxNum()))
                        .collect(toList()));
            }
            list.add(boxDistributionResp);
        }
        if (!ObjectUtils.isEmpty(req.getEquipmentName())) {
            list = list.stream().filter(e -> e.getEquipmentName().equals(req.getEquipmentName())).collect(toList());
        }
        // Equipment left with no boxes after filtering is dropped from the result.
        return list.stream()
                .filter(e -> !ObjectUtils.isEmpty(e.getEquipments()))
                .collect(toList());
    }

    /**
     * The TreeSet keyed on box number keeps one entry per box under this equipment, even when
     * several OrderAutoCams share it, and orders the boxes ascending.
     */
    @NotNull
    private static List<BoxEquipmentDistributionDto> getEquipmentDistributions(
            Map.Entry<String, List<BoxEquipmentDistributionDto>> map,
            Map<String, List<BoxEquipmentDistributionDto>> boxNumMap) {
        Set<BoxEquipmentDistributionDto> boxEquipmentSet = new TreeSet<>(comparing(BoxEquipmentDistributionDto::getBoxNum));
        boxEquipmentSet.addAll(map.getValue());
        ArrayList<BoxEquipmentDistributionDto> boxEquipments = new ArrayList<>(boxEquipmentSet);
        // A box found under more than one machine gets the names of the other machines. For
        // example, box A on M1 and M2 shows {M2} under M1 and {M1} under M2. A box on a single
        // machine keeps equipmentNames unset.
        for (BoxEquipmentDistributionDto boxEquipment : boxEquipments) {
            List<BoxEquipmentDistributionDto> boxEquipmentDistributionDtos = boxNumMap.get(boxEquipment.getBoxNum());
            if (ObjectUtils.isEmpty(boxEquipmentDistributionDtos)) {
                continue;
            }
            Set<String> equipmentNames = boxEquipmentDistributionDtos.stream()
                    .map(BoxEquipmentDistributionDto::getEquipmentName).collect(toSet());
            if (equipmentNames.size() <= 1) {
                continue;
            }
            equipmentNames.remove(boxEquipment.getEquipmentName());
            boxEquipment.setEquipmentNames(equipmentNames);
        }
        return boxEquipments;
    }
}
