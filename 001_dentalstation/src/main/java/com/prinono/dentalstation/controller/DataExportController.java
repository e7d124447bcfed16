/*
 * Order export and import endpoints. The first group lists exportable orders, runs an export and
 * can stop it through DataExportService. The second moves CAM orders out and in through
 * OrderCamService. The third does a local export and import of single orders, uploads files for
 * that import, and builds a per-order EXO export. Several calls form pairs that exchange the same
 * type: localExport returns the OrderDetailExportDto that localImport accepts, and importCamOrder
 * returns the ImportCamOrderRes that updateImportOrder accepts. All state between calls, such as a
 * running export, lives in the services.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.DataExportDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.LocalImportUploadFileDto;
import com.prinono.dentalstation.entity.dto.OrderDetailExportDto;
import com.prinono.dentalstation.entity.request.ExecuteExportReq;
import com.prinono.dentalstation.entity.request.ExportCamOrderReq;
import com.prinono.dentalstation.entity.request.ImportCamOrderReq;
import com.prinono.dentalstation.entity.request.OrderExportQueryReq;
import com.prinono.dentalstation.entity.response.ExoExportRes;
import com.prinono.dentalstation.entity.response.ExportCamOrderRes;
import com.prinono.dentalstation.entity.response.ImportCamOrderRes;
import com.prinono.dentalstation.entity.response.OrderExportInfoRes;
import com.prinono.dentalstation.entity.response.OrderExportRes;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.DataExportService;
import com.prinono.dentalstation.service.OrderCamService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/export")
public class DataExportController {
    @Autowired
    private DataExportService dataExportService;
    @Autowired
    private OrderCamService orderCamService;

    @PostMapping("/orderExportList")
    public R<List<OrderExportRes>> orderExportList(@RequestBody OrderExportQueryReq req) {
        return R.success(dataExportService.getOrderExportList(req));
    }

    @PostMapping("/orderExportListByOrderNums")
    public R<List<OrderExportRes>> orderExportListByOrderNums(@RequestBody List<String> orderNums) {
        return R.success(dataExportService.orderExportListByOrderNums(orderNums));
    }

    @GetMapping("/orderExportInfo")
    public R<OrderExportInfoRes> orderExportInfo() {
        return R.success(dataExportService.getOrderExportInfo());
    }

    @PostMapping("/executeExport")
    public R<DataExportDto> executeExport(@RequestBody ExecuteExportReq req) {
        // Starts the export described by req and returns the DataExportDto the service builds for
        // it.
        return R.success(dataExportService.executeExport(req));
    }

    @GetMapping("/stopExport")
    public R<Boolean> stopExport() {
        // Delegates to orderImportStop and returns its Boolean as is; this handler does not
        // interpret it.
        return R.success(dataExportService.orderImportStop());
    }

    @PostMapping("/exportCamOrder")
    public R<ExportCamOrderRes> exportCamOrder(@RequestBody ExportCamOrderReq req) {
        // CAM order export is handled by OrderCamService, not DataExportService.
        return R.success(orderCamService.exportCamOrder(req));
    }

    @PostMapping("/importCamOrder")
    public R<ImportCamOrderRes> importCamOrder(@RequestBody ImportCamOrderReq req) {
        // The ImportCamOrderRes returned here is the type that updateImportOrder later takes as
        // its body.
        return R.success(orderCamService.importCamOrder(req));
    }

    @PostMapping("/updateImportOrder")
    public R<Void> updateImportOrder(@RequestBody ImportCamOrderRes req) {
        // Accepts a response type as its request body, so a client can send back, possibly edited,
        // the result it got from importCamOrder.
        orderCamService.updateImportOrder(req);
        return R.success();
    }

    @GetMapping("/localExport/{orderId}")
    public R<OrderDetailExportDto> localExport(@PathVariable String orderId) {
        // The returned OrderDetailExportDto is the same type that localImport below, and
        // /dataQuery/orderExport, accept.
        return R.success(dataExportService.getLocalExportInfo(orderId));
    }

    @PostMapping("/localImport")
    public R<String> localImport(@RequestBody OrderDetailExportDto req) {
        // Returns the String the service produces for the imported order.
        return R.success(dataExportService.importLocalOrder(req));
    }

    @PostMapping("/localImportUpload")
    public R<List<LocalFileDto>> localImportUpload(@RequestBody List<LocalImportUploadFileDto> files) {
        // Takes a batch of upload descriptors in one request and returns one list of LocalFileDto
        // built by the service.
        return R.success(dataExportService.localImportUploadTask(files));
    }

    @GetMapping("/exoExport/{orderId}")
    public R<ExoExportRes> exoExport(@PathVariable String orderId) {
        // Uses a path id like localExport but returns an ExoExportRes instead of the full order
        // detail.
        return R.success(dataExportService.getExoExportInfo(orderId));
    }

}
