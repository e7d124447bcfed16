/*
 * Routes work-order HTTP requests under /order to the order, operation, style-unit, model and
 * intraoral-authorization services, wrapping each result in R.success. Most methods make a single
 * call. Two combine calls: orderFinish moves an order to TechEnum.FINISH and then clears its
 * go-back state in OrderExtRepository, and orderFolder resolves a folder from field selectors and
 * falls back to a workspace path. Deprecated endpoints built on BaseOrderDto and AttachOrderDto
 * sit beside the OrderDetailDto ones. Some ids arrive as path variables and others as bare query
 * parameters, which Spring binds by name and leaves null when absent.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.AttachOrderDto;
import com.prinono.dentalstation.entity.dto.BaseOrderDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.MaterialGroupDto;
import com.prinono.dentalstation.entity.dto.OrderBackTechDto;
import com.prinono.dentalstation.entity.dto.OrderDetailDto;
import com.prinono.dentalstation.entity.dto.OrderModelDto;
import com.prinono.dentalstation.entity.dto.StyleUnitDto;
import com.prinono.dentalstation.entity.dto.UserMaterialDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.enums.TechEnum;
import com.prinono.dentalstation.entity.request.AllModelDownloadReq;
import com.prinono.dentalstation.entity.request.CheckLabOrderNumReq;
import com.prinono.dentalstation.entity.request.GlobalSearchReq;
import com.prinono.dentalstation.entity.request.ModelDownloadReq;
import com.prinono.dentalstation.entity.request.OrderMaterialReq;
import com.prinono.dentalstation.entity.request.OrderPathReq;
import com.prinono.dentalstation.entity.request.OrderQueryReq;
import com.prinono.dentalstation.entity.request.OrderTechGoBackReq;
import com.prinono.dentalstation.entity.request.RealDeleteOrderReq;
import com.prinono.dentalstation.entity.response.CheckIntraoralDecryptRes;
import com.prinono.dentalstation.entity.response.ModelExportResp;
import com.prinono.dentalstation.entity.response.OrderItemRes;
import com.prinono.dentalstation.entity.response.OrderNumResp;
import com.prinono.dentalstation.entity.response.OrderOptItemResp;
import com.prinono.dentalstation.entity.response.OrderTechGoBackWarningRes;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.repository.OrderExtRepository;
import com.prinono.dentalstation.service.IntraoralDeviceAuthService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderOperationService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.StyleUnitService;
import com.prinono.dentalstation.util.FieldSelectorUtils;
import com.prinono.dentalstation.util.PathUtil;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 工单控制器
 */
@RestController
@RequestMapping("/order")
public class OrderController {

    @Autowired
    private OrderService orderService;
    @Autowired
    private OrderOperationService orderOperationService;
    @Autowired
    private StyleUnitService styleUnitService;
    @Autowired
    private OrderModelService orderModelService;
    @Autowired
    private OrderExtRepository orderExtRepository;
    @Autowired
    private IntraoralDeviceAuthService intraoralDeviceAuthService;

    /**
     * 保存工单（弃用）
     */
    @Deprecated
    @PostMapping("/saveBaseOrder")
    public R<String> saveBaseOrder(@RequestBody BaseOrderDto baseOrderDto) {
        // Of the deprecated writes, this is the only one that passes the service's String back to
        // the client.
        return R.success(orderService.saveBaseOrder(baseOrderDto));
    }

    /**
     * 更新工单（弃用）
     */
    @Deprecated
    @PostMapping("/updateBaseOrder")
    public R<String> updateBaseOrder(@RequestBody BaseOrderDto baseOrderDto) {
        // Typed R<String>, yet it replies with R.success() carrying no value and ignores anything
        // the service might produce.
        orderService.updateBaseOrder(baseOrderDto);
        return R.success();
    }

    /**
     * 获取工单（弃用）
     */
    @Deprecated
    @GetMapping("/getBaseOrder/{orderId}")
    public R<BaseOrderDto> getBaseOrder(@PathVariable("orderId") String orderId) {
        return R.success(orderService.getBaseOrder(orderId));
    }

    /**
     * 创建工单款式单位覆盖式保存（弃用）
     */
    @Deprecated
    @PostMapping("/coverSaveStyleUnit")
    public R<Void> coverSaveStyleUnit(@RequestBody AttachOrderDto attachOrderDto) {
        // The whole AttachOrderDto goes to coverSave; this method neither reads nor checks any of
        // its fields.
        styleUnitService.coverSave(attachOrderDto);
        return R.success();
    }

    /**
     * 查询款式单位列表（弃用）
     */
    @Deprecated
    @GetMapping("/getStyleUnitList/{orderId}")
    public R<List<StyleUnitDto>> getStyleUnitList(@PathVariable("orderId") String orderId) {
        // Reads the style units by order id through StyleUnitService, the read side of
        // coverSaveStyleUnit.
        return R.success(styleUnitService.getStyleUnitDtoByOrderId(orderId));
    }

    /**
     * 保存工单
     */
    @PostMapping("/saveOrder")
    public R<String> saveOrder(@RequestBody OrderDetailDto dto) {
        // saveOrder and updateOrder both reply with the String the service returns, unlike the
        // deprecated updateBaseOrder.
        return R.success(orderService.saveOrder(dto));
    }

    /**
     * 修改工单
     */
    @PostMapping("/updateOrder")
    public R<String> updateOrder(@RequestBody OrderDetailDto dto) {
        // Takes the same OrderDetailDto type that detail returns, so a client can edit a detail
        // response and send it back.
        return R.success(orderService.updateOrder(dto));
    }

    /**
     * 工单详情
     */
    @GetMapping("/detail/{orderId}")
    public R<OrderDetailDto> detail(@PathVariable("orderId") String orderId) {
        return R.success(orderService.getOrderDetail(orderId));
    }

    /**
     * 工单操作记录
     */
    @GetMapping("/optList/{orderId}")
    public R<List<OrderOptItemResp>> orderOperationList(@PathVariable("orderId") String orderId) {
        return R.success(orderOperationService.getOrderOperationList(orderId));
    }

    /**
     * 是否所有软件都可以使用
     */
    @GetMapping("/softwareReady/{orderId}")
    public R<List<String>> softwareReady(@PathVariable("orderId") String orderId) {
        return R.success(orderService.softwareReady(orderId));
    }

    /**
     * 工单列表
     */
    @PostMapping("/orderList")
    public R<List<OrderItemRes>> orderList(@RequestBody PageQuery<OrderQueryReq> pageQuery) {
        // PageQuery wraps OrderQueryReq with paging; deletedOrderList uses the same wrapper, while
        // orderNum and usedMaterialGroup take the bare OrderQueryReq.
        return R.success(orderService.getOrderList(pageQuery));
    }

    /**
     * 查询工单列表根据ID
     */
    @PostMapping("/orderListByIds")
    public R<List<OrderItemRes>> orderByIds(@RequestBody List<String> orderIds) {
        // The body is a JSON array of order ids, and no paging is applied at this layer.
        return R.success(orderService.getOrderListByIds(orderIds));
    }

    /**
     * 已删除工单列表
     */
    @PostMapping("/deletedOrderList")
    public R<List<OrderItemRes>> deletedOrderList(@RequestBody PageQuery<OrderQueryReq> pageQuery) {
        return R.success(orderService.getDeletedOrderList(pageQuery));
    }

    /**
     * 全局搜索
     */
    @PostMapping("/globalSearch")
    public R<List<Order>> globalSearch(@RequestBody GlobalSearchReq req) {
        // globalSearch and globalSearchPage share GlobalSearchReq, and the paged form wraps it in
        // PageQuery; both return Order entities rather than OrderItemRes.
        return R.success(orderService.globalSearch(req));
    }


    /**
     * 全局搜索-分页
     */
    @PostMapping("/globalSearchPage")
    public R<List<Order>> globalSearchPage(@RequestBody PageQuery<GlobalSearchReq> pageQuery) {
        return R.success(orderService.globalSearchPage(pageQuery));
    }

    /**
     * 查询工单所有模型
     */
    @GetMapping("/orderModelList/{orderId}")
    public R<List<OrderModelDto>> orderModelList(@PathVariable("orderId") String orderId) {
        // The model list comes from OrderModelService, not OrderService.
        return R.success(orderModelService.getDistinctOrderListByOrderId(orderId));
    }

    /**
     * 查询当前工单可以退回的工艺
     */
    @GetMapping("/goBackTechList/{orderId}")
    public R<List<String>> goBackTechList(@PathVariable("orderId") String orderId) {
        // Tech steps come back as strings; the go-back endpoints further down take their step
        // inside OrderTechGoBackReq.
        return R.success(orderService.getGoBackTechList(orderId));
    }

    /**
     * 逻辑删除工单
     */
    @DeleteMapping("/logicDelete/{orderId}")
    public R<Void> delete(@PathVariable("orderId") String orderId) {
        // Only logicDelete is called here; realDelete and realDeleteAndDeleteLocal use separate
        // service methods.
        orderService.logicDelete(orderId);
        return R.success();
    }

    /**
     * 物理删除工单并删除备份
     */
    @DeleteMapping("/realDelete/{orderId}")
    public R<Void> realDelete(@PathVariable("orderId") String orderId) {
        // Single-id form; the batch form below takes a JSON array body and calls the list overload
        // of realDeleteAndDeleteBackup.
        orderService.realDeleteAndDeleteBackup(orderId);
        return R.success();
    }

    /**
     * 批量物理删除工单并删除备份
     */
    @DeleteMapping("/readDelete")
    public R<Void> realDelete(@RequestBody List<String> orderIds) {
        // Shares the Java name realDelete with the path-variable version, but Spring maps each one
        // by its own path, so the overload never clashes.
        orderService.realDeleteAndDeleteBackup(orderIds);
        return R.success();
    }

    /**
     * 物理删除工单并删除本地文件夹
     */
    @DeleteMapping("/realDeleteAndDeleteLocal")
    public R<List<String>> realDeleteAndDeleteLocal(@RequestBody RealDeleteOrderReq req) {
        // Unlike the other deletes, it returns the list of strings the service builds from
        // RealDeleteOrderReq.
        return R.success(orderService.realDeleteAndDeleteLocal(req));
    }

    /**
     * 恢复已删除工单
     */
    @GetMapping("/recover/{orderId}")
    public R<Void> recover(@PathVariable("orderId") String orderId) {
        // GET with a path id and POST with a JSON array share the path /recover, and the HTTP
        // method chooses the single or batch service overload.
        orderService.recover(orderId);
        return R.success();
    }

    /**
     * 批量恢复已删除工单
     */
    @PostMapping("/recover")
    public R<Void> recover(@RequestBody List<String> orderIds) {
        orderService.recover(orderIds);
        return R.success();
    }

    /**
     * 工单完成
     */
    @GetMapping("/orderFinish")
    public R<Void> orderFinish(String orderId) {
        // orderId is a bare query parameter, so if it is missing, updateOrderTech receives null.
        // The tech is set to TechEnum.FINISH.code first and clearGoBack runs second; the two are
        // separate calls, so if the first one throws, the go-back state is left as it was.
        orderService.updateOrderTech(orderId, TechEnum.FINISH.code);
        orderExtRepository.clearGoBack(orderId);
        return R.success();
    }

    /**
     * 工单目录
     */
    @PostMapping("/orderFolder")
    public R<String> orderFolder(@RequestBody OrderPathReq req) {
        // The order is loaded once and reused for the field-selector path and for the lab order
        // number in the fallback.
        Order order = orderService.getOrderById(req.getOrderId());
        String orderFolderPath = FieldSelectorUtils.getOrderFolderPath(req.getList(), order);
        // requireNonNullElseGet calls PathUtil.orderPath only when the selector path is null, and
        // if that fallback also yields null, Objects throws NullPointerException. For example, a
        // null selector result with workspace W for order O gives PathUtil.orderPath(W, O's id,
        // O's labOrderNum).
        return R.success(Objects.requireNonNullElseGet(orderFolderPath, () -> PathUtil.orderPath(req.getWorkspace(), req.getOrderId(), order.getLabOrderNum())));
    }

    /**
     * 所有模型
     */
    @PostMapping("/allModelDownload")
    public R<List<LocalFileDto>> allModelDownload(@RequestBody AllModelDownloadReq req) {
        return R.success(orderModelService.allModelDownload(req));
    }

    /**
     * 下载模型
     */
    @PostMapping("/modelDownload")
    public R<List<LocalFileDto>> modelDownload(@RequestBody ModelDownloadReq req) {
        // modelDownload and modelDownloads take the same ModelDownloadReq and differ only in the
        // service method they call; both return LocalFileDto lists, as allModelDownload does.
        return R.success(orderModelService.modelDownload(req));
    }

    /**
     * 下载多个模型
     */
    @PostMapping("/modelDownloads")
    public R<List<LocalFileDto>> modelDownloads(@RequestBody ModelDownloadReq req) {
        return R.success(orderModelService.modelDownloads(req));
    }

    @PostMapping("/modelExport")
    public R<ModelExportResp> modelExport(@RequestBody ModelDownloadReq req) {
        // Uses the same ModelDownloadReq as the downloads but returns a single ModelExportResp
        // instead of a file list.
        return R.success(orderModelService.modelExport(req));
    }

    /**
     * 工单总数统计
     */
    @PostMapping("/orderNum")
    public R<OrderNumResp> orderNum(@RequestBody OrderQueryReq req) {
        // Counts take the bare OrderQueryReq rather than a PageQuery.
        return R.success(orderService.orderNum(req));
    }

    /**
     * 校验工单号
     */
    @PostMapping("/checkLabOrderNum")
    public R<Boolean> checkLabOrderNum(@RequestBody CheckLabOrderNumReq req) {
        // The Boolean comes straight from the service; this method adds no check of its own.
        return R.success(orderService.checkLabOrderNum(req));
    }


    /**
     * 判断是否有原始扫描文件
     */
    @GetMapping("/hasScanFile/{orderId}")
    public R<Boolean> hasScanFile(@PathVariable("orderId") String orderId) {
        // The scan-file check is answered by OrderModelService, not OrderService.
        return R.success(orderModelService.hasScanFile(orderId));
    }


    /**
     * 工单与材料关系列表
     */
    @PostMapping("/orderMaterialList")
    public R<List<UserMaterialDto>> orderMaterialList(@RequestBody OrderMaterialReq req) {
        return R.success(orderService.getOrderMaterialList(req));
    }

    /**
     * 已使用的客户列表
     */
    @GetMapping("/usedCustomerList")
    public R<List<String>> usedCustomerList() {
        return R.success(orderService.usedCustomerList());
    }

    /**
     * 检查AI修形已完成的工单返回true
     */
    @GetMapping("/checkAiCrown/{orderId}")
    public R<Boolean> checkAiCrown(@PathVariable("orderId") String orderId) {
        return R.success(orderService.checkAiCrown(orderId));
    }

    @PostMapping("/usedMaterialGroup")
    public R<List<MaterialGroupDto>> usedMaterialGroup(@RequestBody OrderQueryReq req) {
        // Reuses OrderQueryReq as its filter, the same type orderNum takes.
        return R.success(orderService.usedMaterialGroup(req));
    }

    @GetMapping("/orderBackTechList")
    public R<List<OrderBackTechDto>> orderBackTechList(String orderId) {
        // Here orderId is a query parameter rather than a path variable as in goBackTechList, so a
        // missing value arrives as null.
        return R.success(orderService.getOrderBackTechList(orderId));
    }

    /**
     * 工单回退警告
     */
    @PostMapping("/orderTechGoBackWarning")
    public R<OrderTechGoBackWarningRes> orderTechGoBackWarning(@RequestBody OrderTechGoBackReq req) {
        // The warning and the go-back take the same OrderTechGoBackReq, so a client can fetch the
        // warning and then send the same request; this controller does not enforce that order.
        return R.success(orderService.techGoBackWarning(req));
    }

    /**
     * 工单回退
     */
    @PostMapping("/orderTechGoBack")
    public R<Void> orderTechGoBack(@RequestBody OrderTechGoBackReq req) {
        orderService.techGoBack(req);
        return R.success();
    }

    /**
     * 解密验证
     */
    @GetMapping("/checkDecryptStatus")
    public R<CheckIntraoralDecryptRes> decryptIntraoralModel(String orderId) {
        // Both intraoral endpoints take bare query parameters. checkDecryptStatus returns a status
        // object, while applyDevice returns nothing.
        return R.success(intraoralDeviceAuthService.checkDecryptStatus(orderId));
    }
    /**
     * 口内设备申请解密
     */
    @GetMapping("/applyIntraoral")
    public R<Void> applyIntraoralModel(String sn) {
        // sn goes to applyDevice unchanged, and a missing parameter reaches it as null.
        intraoralDeviceAuthService.applyDevice(sn);
        return R.success();
    }

}
