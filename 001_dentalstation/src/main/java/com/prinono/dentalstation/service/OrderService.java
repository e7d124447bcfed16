/*
 * Declares the order service on the mongo library's generic IService. It covers saving and reading
 * base and detailed orders, paged and global searches, technician assignment and go-back, logical
 * and real deletion with recovery, export queries, and backup bookkeeping. Several operations take
 * either one id or a collection, and saveOrder and updateOrder both return a String.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.dto.BaseOrderDto;
import com.prinono.dentalstation.entity.dto.MaterialGroupDto;
import com.prinono.dentalstation.entity.dto.OrderBackTechDto;
import com.prinono.dentalstation.entity.dto.OrderDetailDto;
import com.prinono.dentalstation.entity.dto.OrderDetailExportDto;
import com.prinono.dentalstation.entity.dto.OrderExportDto;
import com.prinono.dentalstation.entity.dto.UserMaterialDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.request.CheckLabOrderNumReq;
import com.prinono.dentalstation.entity.request.GlobalSearchReq;
import com.prinono.dentalstation.entity.request.OrderExportReq;
import com.prinono.dentalstation.entity.request.OrderMaterialReq;
import com.prinono.dentalstation.entity.request.OrderQueryReq;
import com.prinono.dentalstation.entity.request.OrderTechGoBackReq;
import com.prinono.dentalstation.entity.request.RealDeleteOrderReq;
import com.prinono.dentalstation.entity.response.OrderItemRes;
import com.prinono.dentalstation.entity.response.OrderNumResp;
import com.prinono.dentalstation.entity.response.OrderTechGoBackWarningRes;
import com.prinono.dentalstation.frame.model.PageQuery;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * 订单 服务类
 * </p>
 */
public interface OrderService extends IService<Order> {

    /**
     * Base orders go in and come out as BaseOrderDto, while getOrderById returns the Order entity
     * itself.
     */
    String saveBaseOrder(BaseOrderDto baseOrderDto);

    BaseOrderDto getBaseOrder(String s);

    Order getOrderById(String id);

    List<Order> getOrderByIds(Collection<String> strings);

    void updateBaseOrder(BaseOrderDto baseOrderDto);

    List<String> softwareReady(String orderId);

    PageResult<OrderItemRes> getOrderList(PageQuery<OrderQueryReq> pageQuery);

    List<OrderItemRes> getOrderListByIds(List<String> orderIds);

    PageResult<OrderItemRes> getDeletedOrderList(PageQuery<OrderQueryReq> pageQuery);

    /**
     * There are three updateOrderTech overloads: one taking a technology code, one taking a tech
     * id with a confirming tech id, and one taking a list of order ids and returning a list of
     * strings.
     */
    void updateOrderTech(String orderId, String technologyCode);

    void updateOrderTech(String orderId, String techId, String confirmTechId);

    void batchUpdateOrderTech(Collection<String> ids, String techId);

    List<String> updateOrderTech(List<String> orderIds);

    List<String> getGoBackTechList(String orderId);

    void updateOperateStaff(String id);

    void updateOperateStaff(Collection<String> ids);

    void updateOrderType(String id, Integer orderType);

    /**
     * Deletion comes in levels. logicDelete takes one id, realDelete takes one id or a list, the
     * AndDeleteBackup forms take the same inputs, and realDeleteAndDeleteLocal takes a request and
     * returns a list of strings.
     */
    void logicDelete(String id);

    void realDelete(String id);

    void realDeleteAndDeleteBackup(String id);

    void realDelete(List<String> idList);

    void realDeleteAndDeleteBackup(List<String> idList);

    List<String> realDeleteAndDeleteLocal(RealDeleteOrderReq realDeleteOrderReq);

    /**
     * recover mirrors the single-id and list forms of deletion.
     */
    void recover(String s);

    void recover(List<String> idList);

    List<Order> globalSearch(GlobalSearchReq globalSearchReq);

    PageResult<Order> globalSearchPage(PageQuery<GlobalSearchReq> pageQuery);

    OrderNumResp orderNum(OrderQueryReq orderQueryReq);

    String saveOrder(OrderDetailDto orderDetailDto);

    String updateOrder(OrderDetailDto orderDetailDto);

    OrderDetailDto getOrderDetail(String id);

    void updateOrderDownload(List<String> orderIds, Boolean isDownload);

    void updateCustomerNameByCustomerId(String customerId, String customerName);

    Boolean checkLabOrderNum(CheckLabOrderNumReq orderLabNumReq);

    /**
     * The CNC variant also takes the order id alongside the model ids.
     */
    void autoFinishByModelIds(Collection<String> modelIds);

    void autoFinishByModelIdsFromCnc(String orderId, Collection<String> modelIds);

    List<OrderExportDto> getOrderExportList(OrderExportReq orderExportReq);

    List<OrderExportDto> orderExportListByOrderNums(List<String> orderNums);

    /**
     * Returns a Set, so a value repeated in the input collection can appear at most once in the
     * result.
     */
    Set<String> filterOrderNums(Collection<String> collection);

    OrderDetailExportDto getOrderExportDetail(String dentalOrderId);

    OrderDetailExportDto getOrderExportDetailById(String id);

    Order getByOrderNum(String orderNum);

    void updateOrderSyncComplete(String id);

    void updateOrderExpatriate(String s);

    List<UserMaterialDto> getOrderMaterialList(OrderMaterialReq orderMaterialReq);

    List<Order> getByOrderDentalOrderIds(Collection<Integer> dentalOrderIds);

    void addUpdentalScanPathRecord(String orderId, String updentalScanPath);

    List<String> usedCustomerList();

    Boolean checkAiCrown(String orderId);

    /**
     * getBackupTask takes an Integer count and returns a list of strings. backupSuccess and
     * backupFailed each take one order id, and the failure call also carries the Exception.
     */
    List<String> getBackupTask(Integer count);

    void backupSuccess(String orderId);

    void backupFailed(String orderId, Exception e);

    /**
     * backupChange works on one order id or on a collection, and backupChangeByCustomerId works by
     * customer id.
     */
    void backupChange(String orderId);

    void backupChange(Collection<String> orderIds);

    void backupChangeByCustomerId(String customerId);

    void setAllOrderBackupOn();

    List<MaterialGroupDto> usedMaterialGroup(OrderQueryReq search);

    List<OrderBackTechDto> getOrderBackTechList(String orderId);

    /**
     * The warning call and the go-back call take the same OrderTechGoBackReq, so one request
     * object can feed both.
     */
    OrderTechGoBackWarningRes techGoBackWarning(OrderTechGoBackReq orderTechGoBackReq);

    void techGoBack(OrderTechGoBackReq orderTechGoBackReq);

    void updateAiCrownDeductionQuantity(String orderId, Integer aiCrownDeductionQuantity);
}
