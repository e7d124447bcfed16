/*
 * Declares the service that records and reads OrderOperation entries on the mongo library's
 * generic IService. Most record methods take an order id plus details and return nothing. The read
 * methods return operation items, order ids or operations.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamErrorOptDto;
import com.prinono.dentalstation.entity.entity.mongo.OrderCamNcFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderOperation;
import com.prinono.dentalstation.entity.entity.mongo.Staff;
import com.prinono.dentalstation.entity.response.OrderOptItemResp;

import java.util.Collection;
import java.util.List;

/**
 * <p>
 * 订单操作记录 服务类
 * </p>
 */
public interface OrderOperationService extends IService<OrderOperation> {

    void recordCadStart(String orderId, String staffId);

    /**
     * Takes nine arguments, several of them same-typed strings for names, paths and md5, so
     * argument order matters.
     */
    void recordProcessing(String orderId, String autoCamModelName, String remark, String orderAutoCamId, String polyModelFileName, String modelFilePath,
            String modelFileMD5, String modelFilePath1, Boolean autoCamModelHaveModelMargin);

    void recordProcessingFail(String orderId, List<AutoCamErrorOptDto> autoCamError);

    void recordMillingFromCnc(OrderCamNcFile orderCamNcFile);

    void recordMilling(List<OrderCamNcFile> resultFilePathList);

    void recordCuspyOrder(String orderId, String staffId, String remark);

    void recordGoBack(String orderId, String staffId, String to, String reason);

    /**
     * There are four record overloads: one order id with one string, one order id with two
     * strings, a collection of ids with one string, and a Staff with ids and an operation
     * template.
     */
    void record(String orderId, String technologyLogin);

    void record(String orderId, String importDentalStation, String summary);

    void record(Collection<String> orderIds, String technologyLogin);

    void record(Staff staff, Collection<String> orderIds, String operationTemplate);

    List<OrderOptItemResp> getOrderOperationList(String id);

    void deleteByOrderId(String orderId);

    void deleteByOrderId(List<String> orderIdList);

    List<String> getOrderIdByStaffId(String technologyId);

    void recordImport(String orderId);

    void recordLocalImport(String orderId);

    void recordAutoCamNoFound(String orderId, String orderModelUniqueId);

    List<OrderOperation> getByOrderIdAndOpts(String orderId, List<String> opts);

    OrderOperation getLastFinishTech(String orderId, String operator);
}
