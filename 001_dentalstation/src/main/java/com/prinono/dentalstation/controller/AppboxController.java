/*
 * Exposes the /appbox HTTP endpoints, each a thin pass-through to the injected AppboxService.
 * Request bodies are bound from JSON, path variables or query parameters and handed on unchanged,
 * except where a request object is unpacked into orderId and filename first. Value-returning calls
 * wrap the service result in R.success. Upload, delete and similar calls return an empty
 * R.success() once the service returns. No endpoint keeps state between calls. Only the software
 * lookup carries @NoRequireLogin.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.SoftWareDetailDto;
import com.prinono.dentalstation.entity.request.AppboxStartDownloadReq;
import com.prinono.dentalstation.entity.request.AppboxStartMEDownloadReq;
import com.prinono.dentalstation.entity.request.GenBaseModelUploadReq;
import com.prinono.dentalstation.entity.request.GenMarginLineReq;
import com.prinono.dentalstation.entity.request.GenMarginLineRes;
import com.prinono.dentalstation.entity.request.GetGenBaseModelCloudPathReq;
import com.prinono.dentalstation.entity.request.GetGumModelCloudPathReq;
import com.prinono.dentalstation.entity.request.GumModelUploadReq;
import com.prinono.dentalstation.entity.request.StartMEReq;
import com.prinono.dentalstation.entity.request.StartMarginLineDownloadReq;
import com.prinono.dentalstation.entity.request.StartMarginLineReq;
import com.prinono.dentalstation.entity.request.StartUpViewerReq;
import com.prinono.dentalstation.entity.request.UploadMarginLineReq;
import com.prinono.dentalstation.entity.response.AppboxStartMEDownloadRes;
import com.prinono.dentalstation.entity.response.AppboxStartMERepairDownloadRes;
import com.prinono.dentalstation.entity.response.AppboxStartMESplitDownloadRes;
import com.prinono.dentalstation.entity.response.StartMERes;
import com.prinono.dentalstation.entity.response.StartMarginLineRes;
import com.prinono.dentalstation.entity.response.StartUpViewerRes;
import com.prinono.dentalstation.frame.annotation.NoRequireLogin;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.AppboxService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/appbox")
public class AppboxController {

    /**
     * The single collaborator. Every handler in this controller delegates to it, so any behaviour
     * change belongs in the service, not here.
     */
    @Autowired
    private AppboxService appboxService;

    @PostMapping("/startME")
    public R<StartMERes> startME(@RequestBody StartMEReq req) {
        return R.success(appboxService.startME(req));
    }

    /**
     * The mapped path and the service method are the names clients and callers depend on. The Java
     * method name itself is not part of the HTTP contract.
     */
    @PostMapping("/startMEDownload")
    public R<List<LocalFileDto>> statMEDownload(@RequestBody AppboxStartDownloadReq req) {
        return R.success(appboxService.startMeDownload(req));
    }

    /**
     * This endpoint and the repair and split download endpoints below all take the same
     * AppboxStartMEDownloadReq. They differ only in the service method called and in the response
     * type returned.
     */
    @PostMapping("/startMEDownloadV2")
    public R<AppboxStartMEDownloadRes> startMEDownloadV2(@RequestBody AppboxStartMEDownloadReq req) {
        return R.success(appboxService.startMEDownloadV2(req));
    }

    @PostMapping("/startMERepairDownload")
    public R<AppboxStartMERepairDownloadRes> startMERepairDownload(@RequestBody AppboxStartMEDownloadReq req) {
        return R.success(appboxService.startMERepairDownload(req));
    }

    @PostMapping("/startMESplitDownload")
    public R<AppboxStartMESplitDownloadRes> startMESplitDownload(@RequestBody AppboxStartMEDownloadReq req) {
        return R.success(appboxService.startMESplitDownload(req));
    }

    @PostMapping("/startUpViewer")
    public R<StartUpViewerRes> startUpViewer(@RequestBody StartUpViewerReq req) {
        return R.success(appboxService.startUpViewer(req));
    }

    /**
     * This handler and the three after it share the margin-line name. Each has its own request
     * type and calls a different service method.
     */
    @PostMapping("/startMarginLine")
    public R<StartMarginLineRes> startMarginLine(@RequestBody StartMarginLineReq req) { return R.success(appboxService.startMarginLine(req)); }

    @PostMapping("/startMarginLineDownload")
    public R<List<LocalFileDto>> startMarginLineDownload(@RequestBody StartMarginLineDownloadReq req) { return R.success(appboxService.startMarginLineDownload(req)); }

    @PostMapping("/genMarginLine")
    public R<GenMarginLineRes> genMarginLine(@RequestBody GenMarginLineReq req) { return R.success(appboxService.genMarginLine(req)); }

    /**
     * Returns no payload. A caller learns the upload succeeded only from the R.success() wrapper
     * being returned, not from any data.
     */
    @PostMapping("/uploadMarginLine")
    public R<Void> uploadMarginLine(@RequestBody UploadMarginLineReq req) {
        appboxService.uploadMarginLine(req);
        return R.success();
    }

    @NoRequireLogin
    @GetMapping("/software/{productId}")
    public R<SoftWareDetailDto> software(@PathVariable("productId") Long productId) {
        return R.success(appboxService.getSoftwareInfo(productId));
    }

    /**
     * Unpacks orderId and filename from the body and passes them as two arguments. The returned
     * String is handed back as-is.
     */
    @PostMapping("/getUploadGenBaseCloudPath")
    public R<String> getUploadGenBaseCloudPath(@RequestBody GetGenBaseModelCloudPathReq req) {
        return R.success(appboxService.uploadGenBaseModelCloudPath(req.getOrderId(), req.getFilename()));
    }

    @PostMapping("/uploadGenBaseModel")
    public R<Void> uploadGenBaseModel(@RequestBody GenBaseModelUploadReq req) {
        appboxService.uploadGenBaseModel(req);
        return R.success();
    }

    /**
     * Same shape as the gen-base cloud path endpoint: the body is split into orderId and filename,
     * and the service's String result is returned.
     */
    @PostMapping("/uploadGumModelCloudPath")
    public R<String> uploadGumModelCloudPath(@RequestBody GetGumModelCloudPathReq req) {
        return R.success(appboxService.uploadGumModelCloudPath(req.getOrderId(), req.getFilename()));
    }

    @PostMapping("/uploadGumModel")
    public R<Void> uploadGumModel(@RequestBody GumModelUploadReq req) {
        appboxService.uploadGumModel(req);
        return R.success();
    }

    /**
     * orderId comes from a required query parameter rather than a body. A request without it is
     * rejected by Spring before the service is called.
     */
    @PostMapping("/deleteGumModel")
    public R<Void> deleteGumModel(@RequestParam String orderId) {
        appboxService.deleteGumModel(orderId);
        return R.success();
    }

}
