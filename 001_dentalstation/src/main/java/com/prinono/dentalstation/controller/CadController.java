/*
 * Exposes the /cad endpoints and routes each one to one of five injected services. OrderCadService
 * handles starting CAD variants, path lookups, flags, AI CAD preview and confirmation, and the
 * model uploads. OrderModelService supplies model downloads and integrated denture models.
 * DesignParamService stores and pages design parameters. AiCrownService drives online AI CAD, and
 * WavySheetService serves wavy-sheet downloads. Every handler is a pass-through: results are
 * wrapped in R.success, and operations without a result return an empty R.success().
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.DentureCadModelUploadPathDto;
import com.prinono.dentalstation.entity.dto.DesignParamDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.entity.mongo.DesignParam;
import com.prinono.dentalstation.entity.entity.mongo.OrderCad;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.request.DentureCadModelSaveReq;
import com.prinono.dentalstation.entity.request.DentureCadPathReq;
import com.prinono.dentalstation.entity.request.DentureCadUploadTaskReq;
import com.prinono.dentalstation.entity.request.DesignParamPageReq;
import com.prinono.dentalstation.entity.request.ModelDownloadForAiCadReq;
import com.prinono.dentalstation.entity.request.ModelDownloadForCadReq;
import com.prinono.dentalstation.entity.request.OnlineAiCadStartReq;
import com.prinono.dentalstation.entity.request.ShapingModelPathReq;
import com.prinono.dentalstation.entity.request.StartAiCadReq;
import com.prinono.dentalstation.entity.request.StartCadCamReq;
import com.prinono.dentalstation.entity.request.StartCadReq;
import com.prinono.dentalstation.entity.request.StartDentureCadReq;
import com.prinono.dentalstation.entity.request.UpdateIntegratedModelReq;
import com.prinono.dentalstation.entity.request.UploadCadModelReq;
import com.prinono.dentalstation.entity.request.WavySheetDownloadReq;
import com.prinono.dentalstation.entity.response.AiCadRecordRes;
import com.prinono.dentalstation.entity.response.CadFlagStatusRes;
import com.prinono.dentalstation.entity.response.CadTypeSupportRes;
import com.prinono.dentalstation.entity.response.DentureCadIntegratedModelRes;
import com.prinono.dentalstation.entity.response.LastStartCadDetailRes;
import com.prinono.dentalstation.entity.response.OnlineAiCadParameterRes;
import com.prinono.dentalstation.entity.response.OnlineAiCadStatusRes;
import com.prinono.dentalstation.entity.response.ShapingModelPathRes;
import com.prinono.dentalstation.entity.response.StartAiCadRes;
import com.prinono.dentalstation.entity.response.StartCadCamRes;
import com.prinono.dentalstation.entity.response.StartCadRes;
import com.prinono.dentalstation.entity.response.StartDentureCadRes;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.AiCrownService;
import com.prinono.dentalstation.service.DesignParamService;
import com.prinono.dentalstation.service.OrderCadService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.WavySheetService;

import java.util.List;

import javax.websocket.server.PathParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/cad")
public class CadController {

    /**
     * Handles most endpoints: every CAD start, path, flag and status call, plus AI CAD preview and
     * confirmation and the model upload calls.
     */
    @Autowired
    private OrderCadService orderCadService;

    /**
     * Used for the model download endpoints and for reading and updating integrated denture
     * models.
     */
    @Autowired
    private OrderModelService orderModelService;

    /**
     * Backs the save, delete, detail and page endpoints for design parameters.
     */
    @Autowired
    private DesignParamService designParamService;

    /**
     * Backs only the three online AI CAD endpoints, which fetch parameters, start a run and read
     * its status.
     */
    @Autowired
    private AiCrownService aiCrownService;

    @Autowired
    private WavySheetService wavySheetService;

    /**
     * This handler and the next three start the different CAD variants. Each has its own request
     * and response type but goes to the same OrderCadService.
     */
    @PostMapping("/startCad")
    public R<StartCadRes> startCad(@RequestBody StartCadReq req) {
        return R.success(orderCadService.startCad(req));
    }

    @PostMapping("/startCadCam")
    public R<StartCadCamRes> startCadCam(@RequestBody StartCadCamReq req) {
        return R.success(orderCadService.startCadCam(req));
    }

    @PostMapping("/startAiCad")
    public R<StartAiCadRes> startAiCad(@RequestBody StartAiCadReq req) {
        return R.success(orderCadService.startAiCad(req));
    }

    @PostMapping("/startDentureCad")
    public R<StartDentureCadRes> startDentureCad(@RequestBody StartDentureCadReq req) {
        return R.success(orderCadService.startDentureCad(req));
    }

    /**
     * The three path endpoints share DentureCadPathReq and each returns a single String built by
     * OrderCadService.
     */
    @PostMapping("/getDentureCadPath")
    public R<String> getDentureCadPath(@RequestBody DentureCadPathReq req) {
        return R.success(orderCadService.getDentureCadPath(req));
    }

    @PostMapping("/getDentureCadTempPath")
    public R<String> getDentureCadTempPath(@RequestBody DentureCadPathReq req) {
        return R.success(orderCadService.getDentureCadTempPath(req));
    }

    @PostMapping("/getUpCadTempPath")
    public R<String> getUpCadTempPath(@RequestBody DentureCadPathReq req) {
        return R.success(orderCadService.getUpCadTempPath(req));
    }

    @GetMapping("/cadTypeSupport/{orderId}")
    public R<CadTypeSupportRes> cadTypeSupport(@PathVariable("orderId") String orderId) {
        return R.success(orderCadService.getCadTypeSupport(orderId));
    }

    @Deprecated
    @GetMapping("/lastStartCadType/{orderId}")
    public R<Integer> lastStartCadType(@PathVariable("orderId") String orderId) {
        return R.success(orderCadService.lastStartCadType(orderId));
    }

    @GetMapping("/lastStartCadDetail/{orderId}")
    public R<LastStartCadDetailRes> lastStartCadDetail(@PathVariable("orderId") String orderId) {
        return R.success(orderCadService.lastStartCadDetail(orderId));
    }

    @Deprecated
    @GetMapping("/judgeCadCam/{orderId}")
    public R<Boolean> judgeCadCam(@PathVariable("orderId") String orderId) {
        return R.success(orderCadService.judgeCadCam(orderId));
    }

    /**
     * Model downloads return a list of LocalFileDto built by OrderModelService, not by
     * OrderCadService.
     */
    @PostMapping("/modelDownload")
    public R<List<LocalFileDto>> modelDownload(@RequestBody ModelDownloadForCadReq req) {
        return R.success(orderModelService.getOrderModelForCad(req));
    }

    @PostMapping("/wavySheetDownload")
    public R<List<LocalFileDto>> wavySheetDownload(@RequestBody WavySheetDownloadReq req) { return R.success(wavySheetService.download(req)); }

    /**
     * The two AI CAD download endpoints take the same ModelDownloadForAiCadReq. They differ only
     * in the service method called, one for AI CAD and one for the edit variant.
     */
    @PostMapping("/modelDownloadForAiCad")
    public R<List<LocalFileDto>> modelDownloadForAiCad(@RequestBody ModelDownloadForAiCadReq req) {
        return R.success(orderModelService.getOrderModelForAiCad(req));
    }

    @PostMapping("/modelDownloadForAiCadEdit")
    public R<List<LocalFileDto>> modelDownloadForAiCadEdit(@RequestBody ModelDownloadForAiCadReq req) {
        return R.success(orderModelService.getOrderModelForAiCadEdit(req));
    }

    @Deprecated
    @GetMapping("/getScanSourceFlag/{orderId}")
    public R<Boolean> getScanSourceFlag(@PathVariable("orderId") String orderId) {
        return R.success(orderCadService.getScanSourceFlag(orderId));
    }

    @GetMapping("/getCadFlagStatus/{orderId}")
    public R<CadFlagStatusRes> getCadFlagStatus(@PathVariable("orderId") String orderId) {
        return R.success(orderCadService.getCadFlagStatus(orderId));
    }

    /**
     * State-changing call mapped as GET. It forwards orderId to updateOrderCadResetStatus and
     * returns no data.
     */
    @GetMapping("/updateOrderCadResetStatus")
    public R<Void> updateOrderCadResetStatus(@PathParam("orderId") String orderId) {
        orderCadService.updateOrderCadResetStatus(orderId);
        return R.success();
    }

    /**
     * Returns the stored OrderCad entity for the order directly, with no DTO mapping in between.
     */
    @GetMapping("/cadDetail/{orderId}")
    public R<OrderCad> cadDetail(@PathVariable("orderId") String orderId) {
        return R.success(orderCadService.getByOrderId(orderId));
    }

    @GetMapping("/aiCadPreview/{orderId}")
    public R<List<OrderModel>> aiCadPreview(@PathVariable("orderId") String orderId) {
        return R.success(orderCadService.getAiCadPreviewModels(orderId));
    }

    /**
     * Mapped as GET even though it triggers the confirmation step in OrderCadService. It returns
     * no data.
     */
    @GetMapping("/aiCadConfirm/{orderId}")
    public R<Void> aliCadConfirm(@PathVariable("orderId") String orderId) {
        orderCadService.aiCadConfirm(orderId);
        return R.success();
    }

    /**
     * Takes no order id. The service decides which pending AI CAD record to report.
     */
    @GetMapping("/aiCadPendingRecord")
    public R<AiCadRecordRes> aiCadPendingRecord() {
        return R.success(orderCadService.getAiCadPendingRecord());
    }

    /**
     * Uses PATCH with the orderId in the path. The error-status reset itself happens in the
     * service.
     */
    @PatchMapping("/resetAiCadError/{orderId}")
    public R<Void> resetAiCadError(@PathVariable("orderId") String orderId) {
        orderCadService.resetAiCadErrorStatus(orderId);
        return R.success();
    }

    /**
     * The request body binds straight to the DesignParam entity, and the service's result is
     * returned as the response.
     */
    @PostMapping("/saveDesignParam")
    public R<DesignParam> saveDesignParam(@RequestBody DesignParam designParam) {
        return R.success(designParamService.saveDesignParam(designParam));
    }

    /**
     * Deletion goes through GET with a required id query parameter.
     */
    @GetMapping("/deleteDesignParamById")
    public R<Void> deleteDesignParamById(@RequestParam("id") String id) {
        designParamService.deleteDesignParamById(id);
        return R.success();
    }

    /**
     * Unlike pageDesignParam, which returns raw DesignParam entities, this returns a
     * DesignParamDto for one id.
     */
    @GetMapping("/getDesignParamById")
    public R<DesignParamDto> getDesignParamById(@RequestParam("id") String id) {
        return R.success(designParamService.getDesignParamInfoById(id));
    }

    @PostMapping("/pageDesignParam")
    public R<List<DesignParam>> pageDesignParam(@RequestBody PageQuery<DesignParamPageReq> pageQuery) {
        return R.success(designParamService.page(pageQuery));
    }

    @GetMapping("/getOnlineAiCadParameter")
    public R<OnlineAiCadParameterRes> getOnlineAiCadParameter(@RequestParam("orderId") String orderId) {
        return R.success(aiCrownService.getParameter(orderId));
    }

    /**
     * Returns no data. The order's online AI CAD state is exposed separately by
     * getOnlineAiCadStatus.
     */
    @PostMapping("/startOnlineAiCad")
    public R<Void> startOnlineAiCad(@RequestBody OnlineAiCadStartReq req) {
        aiCrownService.startAiCrown(req);
        return R.success();
    }

    @GetMapping("/getOnlineAiCadStatus")
    public R<OnlineAiCadStatusRes> getOnlineAiCadStatus(@RequestParam("orderId") String orderId) {
        return R.success(aiCrownService.getStatus(orderId));
    }

    /**
     * The request and the result both pass through unchanged: ShapingModelPathReq in,
     * ShapingModelPathRes out.
     */
    @PostMapping("/getShapingModelPath")
    public R<ShapingModelPathRes> getShapingModelPath(@RequestBody ShapingModelPathReq req) {
        return R.success(orderCadService.getShapingModelPath(req));
    }

    @PostMapping("/uploadCadModel")
    public R<Void> uploadCadModel(@RequestBody UploadCadModelReq req) {
        orderCadService.uploadCadModel(req);
        return R.success();
    }

    /**
     * Returns a list of upload path DTOs for the task in the request. saveDentureCadModel below is
     * the matching save call on the same service.
     */
    @PostMapping("getDentureCadModelUploadPath")
    public R<List<DentureCadModelUploadPathDto>> getDentureCadModelUploadPath(@RequestBody DentureCadUploadTaskReq req) {
        return R.success(orderCadService.getDentureCadUploadPath(req));
    }

    @PostMapping("saveDentureCadModel")
    public R<Void> saveDentureCadModel(@RequestBody DentureCadModelSaveReq req) {
        orderCadService.saveDentureCadModel(req);
        return R.success();
    }

    /**
     * orderId is a required query parameter. The list of integrated models comes from
     * OrderModelService.
     */
    @GetMapping("getDentureCadIntegratedModel")
    public R<List<DentureCadIntegratedModelRes>> getDentureCadIntegratedModel(@RequestParam String orderId) {
        return R.success(orderModelService.getDentureCadIntegratedModel(orderId));
    }

    /**
     * Takes a JSON array of update requests and hands the whole list to OrderModelService in one
     * call. An empty array is passed through as an empty list.
     */
    @PostMapping("UpdateIntegratedModels")
    public R<Void> UpdateIntegratedModels(@RequestBody List<UpdateIntegratedModelReq> reqs) {
        orderModelService.UpdateIntegratedModels(reqs);
        return R.success();
    }


}
