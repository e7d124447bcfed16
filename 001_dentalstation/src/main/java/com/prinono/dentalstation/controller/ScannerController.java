/*
 * Handles scanning for an order under /scanner, passing each request to OrderScannerService and
 * wrapping the reply in R. The endpoints cover desktop scanning (init by order id, output path,
 * start), intraoral scanning (init by order id, start), scanner calibration, and uploading or
 * downloading scan models. The controller keeps no state and enforces no call order, so any
 * sequence among init, path and start is left to the service and its callers.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.ExeStartDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.request.DownloadScanModelReq;
import com.prinono.dentalstation.entity.request.ScanOutputReq;
import com.prinono.dentalstation.entity.request.StartIntraoralReq;
import com.prinono.dentalstation.entity.request.StartScannerCalibrateReq;
import com.prinono.dentalstation.entity.request.StartScannerReq;
import com.prinono.dentalstation.entity.request.UploadScanModelReq;
import com.prinono.dentalstation.entity.response.ScanInitRes;
import com.prinono.dentalstation.entity.response.ScanIntraoralInitRes;
import com.prinono.dentalstation.entity.response.ScanOutputRes;
import com.prinono.dentalstation.entity.response.StartScannerRes;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.OrderScannerService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 扫描控制器
 */
@RestController
@RequestMapping("/scanner")
public class ScannerController {

    @Autowired
    private OrderScannerService orderScannerService;

    /**
     * 扫描请求初始化
     */
    @GetMapping("/scannerInit/{orderId}")
    public R<ScanInitRes> scannerInit(@PathVariable("orderId") String orderId) {
        // Both init endpoints take the order id from the path, while the path, start, calibration
        // and model endpoints take request bodies.
        return R.success(orderScannerService.getScannerInit(orderId));
    }

    /**
     * 扫描输出路径
     */
    @PostMapping("/localScanOutputPath")
    public R<ScanOutputRes> localScanOutputPath(@RequestBody ScanOutputReq req) {
        return R.success(orderScannerService.getLocalScanOutputPath(req));
    }

    /**
     * 启动扫描
     */
    @PostMapping("/startScanner")
    public R<StartScannerRes> startScanner(@RequestBody StartScannerReq req) {
        // Desktop and intraoral starts both reply with StartScannerRes, so clients read one
        // response shape for either device.
        return R.success(orderScannerService.startScanner(req));
    }

    /**
     * 口内扫描初始化
     */
    @GetMapping("/scanIntraoralInit/{orderId}")
    public R<ScanIntraoralInitRes> scanIntraoralInit(@PathVariable("orderId") String orderId) {
        return R.success(orderScannerService.scanIntraoralInit(orderId));
    }

    /**
     * 启动口内扫描
     */
    @PostMapping("/startIntraoralScanner")
    public R<StartScannerRes> startIntraoralScanner(@RequestBody StartIntraoralReq req) {
        return R.success(orderScannerService.startIntraoral(req));
    }

    /**
     * 开始扫描仪校准
     */
    @PostMapping("/startScannerCalibrate")
    public R<ExeStartDto> startScannerCalibrate(@RequestBody StartScannerCalibrateReq req) {
        // Calibration returns ExeStartDto instead of StartScannerRes, unlike the two scan starts.
        return R.success(orderScannerService.startScannerCalibrate(req));
    }


    /**
     * 上传扫描模型
     */
    @PostMapping("/uploadScanModel")
    public R<Void> uploadScanModel(@RequestBody UploadScanModelReq req) {
        // Upload replies with an empty success once uploadScanModel returns without throwing.
        orderScannerService.uploadScanModel(req);
        return R.success();
    }

    /**
     * 下载扫描模型
     */
    @PostMapping("/downloadScanModel")
    public R<List<LocalFileDto>> downloadScanModel(@RequestBody DownloadScanModelReq req) {
        // Returns the LocalFileDto list from the service, the same type the order model downloads
        // return.
        return R.success(orderScannerService.downloadScanModel(req));
    }


}
