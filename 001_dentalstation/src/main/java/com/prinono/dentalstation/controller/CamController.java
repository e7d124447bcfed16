/*
 * Exposes the HTTP endpoints under /cam for CAM machining work: grouping and listing models
 * waiting for CAM, matching materials to equipment and silos, building and starting CAM jobs,
 * downloading model, NC and print files, and running auto-CAM batches. Each handler takes its
 * input from the query string, the URL path or a JSON body and hands it to one injected service or
 * mapper. It then wraps the result in R.success; handlers whose service returns nothing answer
 * with an empty success. The controller keeps no state of its own beyond these Spring-injected
 * collaborators. It enforces no order between calls, so any required sequence is up to the
 * services and the client.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.dao.EmbryopieceMapper;
import com.prinono.dentalstation.entity.dto.EquipmentModelDto;
import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.OrderAutoCamDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamModelDto;
import com.prinono.dentalstation.entity.dto.autocam.AutoCamPushDto;
import com.prinono.dentalstation.entity.entity.mongo.AutoCamConfig;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;
import com.prinono.dentalstation.entity.request.AddCamJigReq;
import com.prinono.dentalstation.entity.request.AddCamReq;
import com.prinono.dentalstation.entity.request.AddOrderModelForNewCam;
import com.prinono.dentalstation.entity.request.AutoCamBatchPageReq;
import com.prinono.dentalstation.entity.request.BlankSpecificationIdsReq;
import com.prinono.dentalstation.entity.request.BoxDistributionReq;
import com.prinono.dentalstation.entity.request.CadModelDownloadReq;
import com.prinono.dentalstation.entity.request.CamAndModelNumReq;
import com.prinono.dentalstation.entity.request.CamAuthReq;
import com.prinono.dentalstation.entity.request.CamEquipmentReq;
import com.prinono.dentalstation.entity.request.CamOldModelReq;
import com.prinono.dentalstation.entity.request.CamPrintDownloadReq;
import com.prinono.dentalstation.entity.request.CompletelyDeleteReq;
import com.prinono.dentalstation.entity.request.EmbryopieceReq;
import com.prinono.dentalstation.entity.request.HistoryCamPageReq;
import com.prinono.dentalstation.entity.request.JudgeCadModelMd5Req;
import com.prinono.dentalstation.entity.request.NcDownloadReq;
import com.prinono.dentalstation.entity.request.OrderCamDownloadReq;
import com.prinono.dentalstation.entity.request.OrderModelDownloadReq;
import com.prinono.dentalstation.entity.request.RecommendEmbReq;
import com.prinono.dentalstation.entity.request.SaveCadModelForNewCamReq;
import com.prinono.dentalstation.entity.request.SendNcReq;
import com.prinono.dentalstation.entity.request.StartAutoCamByCamIdReq;
import com.prinono.dentalstation.entity.request.StartCamReq;
import com.prinono.dentalstation.entity.request.StartSemiAutoCamByCamIdReq;
import com.prinono.dentalstation.entity.request.StartVirtuallyAutoCamReq;
import com.prinono.dentalstation.entity.request.ToCamPageReq;
import com.prinono.dentalstation.entity.request.UpdateAutoCamModelReq;
import com.prinono.dentalstation.entity.request.UpdateCadModelReq;
import com.prinono.dentalstation.entity.request.UpdateCadModelScreenshotsReq;
import com.prinono.dentalstation.entity.request.UpdateCamReq;
import com.prinono.dentalstation.entity.request.WavySheetDownloadReq;
import com.prinono.dentalstation.entity.response.AutoCamBatchDetailInfoResp;
import com.prinono.dentalstation.entity.response.AutoCamBatchResp;
import com.prinono.dentalstation.entity.response.BlankMaterialColorResp;
import com.prinono.dentalstation.entity.response.BlankSpecificationRes;
import com.prinono.dentalstation.entity.response.BoxDistributionResp;
import com.prinono.dentalstation.entity.response.CamAndModelNumResp;
import com.prinono.dentalstation.entity.response.CamAuthResp;
import com.prinono.dentalstation.entity.response.CamDetailResp;
import com.prinono.dentalstation.entity.response.CamDigitalModelResp;
import com.prinono.dentalstation.entity.response.CamEquipmentSilo;
import com.prinono.dentalstation.entity.response.CamOldModelRes;
import com.prinono.dentalstation.entity.response.CamTempDownloadRes;
import com.prinono.dentalstation.entity.response.ChooseEquipmentMaterialResp;
import com.prinono.dentalstation.entity.response.EmbEquipmentResp;
import com.prinono.dentalstation.entity.response.EquipmentMaterialResp;
import com.prinono.dentalstation.entity.response.HistoryUserMaterialRse;
import com.prinono.dentalstation.entity.response.ModelCamRecordItemResp;
import com.prinono.dentalstation.entity.response.ModelColorGroup;
import com.prinono.dentalstation.entity.response.ModelHeightGroup;
import com.prinono.dentalstation.entity.response.ModelMaterialGroup;
import com.prinono.dentalstation.entity.response.OrderAutoCamDetailResp;
import com.prinono.dentalstation.entity.response.OrderCamModelResp;
import com.prinono.dentalstation.entity.response.OrderCamResp;
import com.prinono.dentalstation.entity.response.SaveModelForNewCamRes;
import com.prinono.dentalstation.entity.response.StartAutoCamNewResp;
import com.prinono.dentalstation.entity.response.StartCamRes;
import com.prinono.dentalstation.frame.annotation.NoRequireLogin;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.AutoCamBatchService;
import com.prinono.dentalstation.service.AutoCamConfigService;
import com.prinono.dentalstation.service.AutoCamService;
import com.prinono.dentalstation.service.BlankService;
import com.prinono.dentalstation.service.CamToolConfigService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.OrderAutoCamService;
import com.prinono.dentalstation.service.OrderCamNcFileService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.WavySheetService;

import java.math.BigDecimal;
import java.util.List;

import javax.websocket.server.PathParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description CAM数据表控制层
 */
@RestController
@RequestMapping("/cam")
public class CamController {

    /**
     * Handles order model data: 3D and CAD file addresses, model deletion, parameter updates, MD5
     * existence checks and CAD model saves.
     */
    @Autowired
    private OrderModelService orderModelService;
    /**
     * Used for material-to-equipment matching, full-cut and half-cut equipment lists, silo lookups
     * by equipment or camId, and online status.
     */
    @Autowired
    private EquipmentService equipmentService;
    /**
     * Read only by getEmbryopieces, the one endpoint here that queries a mapper directly instead
     * of going through a service.
     */
    @Autowired
    private EmbryopieceMapper embryopieceMapper;
    /**
     * Backs most endpoints: grouping queries, CAM creation and update, start, temp downloads,
     * recommendations, history, deletion, restore, release, NC sending and finish status.
     */
    @Autowired
    private OrderCamService orderCamService;
    /**
     * Used only to resolve NC file and print file download addresses.
     */
    @Autowired
    private OrderCamNcFileService orderCamNcFileService;
    /**
     * Reads and writes the single camTool4 flag through getCamTool4 and updateCamToolConfig.
     */
    @Autowired
    private CamToolConfigService camToolConfigService;
    /**
     * Saves and returns an AutoCamConfig; neither call passes an id, so the controller treats it
     * as one configuration.
     */
    @Autowired
    private AutoCamConfigService autoCamConfigService;
    /**
     * Builds machining info by model id, loads auto-CAM models, saves batches, checks CAM
     * authorization and starts full and semi-automatic CAM runs.
     */
    @Autowired
    private AutoCamService autoCamService;
    /**
     * Serves per-order auto-CAM records: listing by order, milling confirmation, marking obsolete,
     * detail lookup and finding models that are missing.
     */
    @Autowired
    private OrderAutoCamService orderAutoCamService;
    /**
     * Serves auto-CAM batches: paged listing, detail, box distribution, deletion and the check for
     * uncompleted batches.
     */
    @Autowired
    private AutoCamBatchService autoCamBatchService;
    /**
     * Supplies machining info by blank id, the history blank page and blank specifications.
     */
    @Autowired
    private BlankService blankService;
    /**
     * Supplies wavy sheet downloads and the machining info built from a wavy sheet id and model
     * id.
     */
    @Autowired
    private WavySheetService wavySheetService;

    /***
      * @Description: 获取当前cam类型及其模型数量
      * @Param: [req]
      * @return: com.prinono.dentalstation.frame.model.R<com.prinono.dentalstation.entity.response.CamAndModelNumResp>
      */
    @PostMapping("/getCamModelNum")
    public R<CamAndModelNumResp> getCamModelNum (@RequestBody CamAndModelNumReq req){
        // The JSON body goes to the service unchanged, and the counts are wrapped as they come
        // back; this layer does no filtering or validation.
        return R.success(orderCamService.getCamModelNum(req));
    }

    /***
      * @Description: 获取待CAM模型颜色组
      * @Param: [camType]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.response.ModelColorGroup>>
      */
    @GetMapping("/getModelColorGroup")
    public R<List<ModelColorGroup>> getModelColorGroup (@PathParam("camType")Boolean camType){
        // Spring does not process the websocket @PathParam annotation, so camType is bound from
        // the request parameter of the same name. Being a boxed Boolean, it can reach the service
        // as null as well as true or false.
        return R.success(orderCamService.getModelColorGroup(camType));
    }

    /***
      * @Description: 获取待CAM模型颜色组-条件
      * @Param: [toCAMPageReq]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.response.ModelColorGroup>>
      */
    @PostMapping("/getModelColorGroupCondition")
    public R<List<ModelColorGroup>> getModelColorGroupCondition (@RequestBody ToCamPageReq toCAMPageReq){
        // This is the filtered form of the color grouping: a ToCamPageReq body replaces the single
        // camType flag.
        return R.success(orderCamService.getModelColorGroupCondition(toCAMPageReq));
    }

    /***
      * @Description: 获取待CAM模型厚度组
      * @Param: [camType]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.response.ModelHeightGroup>>
      */
    @GetMapping("/getModelHeightGroup")
    public R<List<ModelHeightGroup>> getModelHeightGroup (@PathParam("camType")Boolean camType){
        // Gets the same camType handling as the color grouping; only the service method and the
        // ModelHeightGroup element type differ.
        return R.success(orderCamService.getModelHeightGroup(camType));
    }

    /***
      * @Description: 获取待CAM模型厚度组-条件
      * @Param: [toCAMPageReq]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.response.ModelHeightGroup>>
      */
    @PostMapping("/getModelHeightGroupCondition")
    public R<List<ModelHeightGroup>> getModelHeightGroupCondition (@RequestBody ToCamPageReq toCAMPageReq){
        // Takes the same ToCamPageReq body as the other Condition endpoints, so one filter object
        // can drive the color, height and material groupings alike.
        return R.success(orderCamService.getModelHeightGroupCondition(toCAMPageReq));
    }

    /***
      * @Description: 获取待CAM模型材质组
      * @Param: [camType]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.response.ModelMaterialGroup>>
      */
    @GetMapping("/getModelMaterialGroup")
    public R<List<ModelMaterialGroup>> getModelMaterialGroup (@PathParam("camType")Boolean camType){
        // camType is bound from the query parameter of that name and forwarded as is; the material
        // groups come back as a list.
        return R.success(orderCamService.getModelMaterialGroup(camType));
    }

    /***
      * @Description: 获取待CAM模型材质组-条件
      * @Param: [toCAMPageReq]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.response.ModelMaterialGroup>>
      */
    @PostMapping("/getModelMaterialGroupCondition")
    public R<List<ModelMaterialGroup>> getModelMaterialGroupCondition (@RequestBody ToCamPageReq toCAMPageReq){
        // The filtered material grouping; the ToCamPageReq body is forwarded without change.
        return R.success(orderCamService.getModelMaterialGroupCondition(toCAMPageReq));
    }

    /***
      * @Description: cad模型获取
      * @Param: [orderId]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.response.OrderCamModelResp>>
      */
    @GetMapping("/getCadModel")
    public R<List<OrderCamModelResp>> getCadModel(@PathParam("orderId") String orderId){
        // orderId is read from the query string by parameter name, and all CAD models of that
        // order come back as OrderCamModelResp items.
        return R.success(orderCamService.getCadModel(orderId));
    }

    /***
      * @Description: 获取cam模型列表
      * @Param: [modelIds]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.response.CamDigitalModelResp>>
      */
    @PostMapping("/getModelCam")
    public R<List<CamDigitalModelResp>> getModelCam (@RequestBody List<String> modelIds){
        // The body is a bare JSON array of model ids, for example ["m1","m2"], and it is passed to
        // the service as a List<String>.
        return R.success(orderCamService.getModelCam(modelIds));
    }

    /***
    * @Description: 获取cam模型列表
    * @Param: [modelIds]
    * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.response.OrderCamModelResp>>
    */
    @PostMapping("/getModel")
    public R<List<OrderCamModelResp>> getModel (@RequestBody List<String> modelIds){
        // Takes the same id-array body as /getModelCam but returns OrderCamModelResp items instead
        // of CamDigitalModelResp.
        return R.success(orderCamService.getModel(modelIds));
    }

    /***
      * @Description: 根据材料ID获取对应的胚体列表
      * @Param: [userMaterialId]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece>>
      */
    @GetMapping ("/getEmbryopiecesByUserMaterialId")
    public R<List<SysEmbryopiece>> getEmbryopiecesByUserMaterialId(@PathParam("userMaterialId") String userMaterialId){
        // Resolved through orderCamService rather than embryopieceMapper, unlike /getEmbryopieces,
        // which filters through the mapper.
        return R.success(orderCamService.getEmbryopiecesByUserMaterialId(userMaterialId));
    }

    /*** 获取所有待CAM模型 */
    @PostMapping("/toCamModelPage")
    public R<List<CamDigitalModelResp>> toCamModelPage(@RequestBody PageQuery<ToCamPageReq> toCamPageReq){
        // The filter arrives wrapped in PageQuery<ToCamPageReq>, and the response is a bare list
        // inside R.success.
        return R.success(orderCamService.toCamModelPage(toCamPageReq));
    }

    /***
      * @Description: 根据材料智能匹配cam设备
      * @Param: [userMaterialIds]
      * @return: com.prinono.dentalstation.frame.model.R<com.prinono.dentalstation.entity.response.ChooseEquipmentMaterialResp>
      */
    @PostMapping("/chooseEquipmentMaterial")
    public R<ChooseEquipmentMaterialResp> chooseEquipmentMaterial(@RequestBody List<String> userMaterialIds){
        // Takes a JSON array of user material ids and returns one ChooseEquipmentMaterialResp for
        // the whole list, not one entry per id.
        return R.success(equipmentService.chooseEquipmentMaterial(userMaterialIds));
    }

    /***
      * @Description: 获取设备列表（获取 CAM 全切设备）
      * @Param: []
      * @return R<List<EquipmentMaterialResp>>
      */
    @GetMapping("/getEquipmentMaterials")
    public R<List<EquipmentMaterialResp>> getEquipmentMaterials(){
        // Takes no input, so the service alone decides which equipment and materials are returned.
        return R.success(equipmentService.getEquipmentMaterials());
    }

    /***
      * @Description: 获取设备列表 获取 CAM 半切设备
      * @Param: []
      * @return R<EmbEquipmentResp>
      */
    @GetMapping("/getEmbEquipment")
    public R<EmbEquipmentResp> getEmbEquipment(){
        // Returns a single EmbEquipmentResp object rather than a list, unlike the full-cut listing
        // above.
        return R.success(equipmentService.getEmbEquipment());
    }

    /***
      * @Description: 根据id获取设备和对应的料仓
      * @Param: [id]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.response.EquipmentMaterialResp>>
      */
    @GetMapping("/getEquipmentsById")
    public R<List<EquipmentMaterialResp>> getEquipmentsById(@PathParam("id") String id) {
        // id comes from the query parameter of the same name, and the matching equipment with its
        // silos comes back as a list.
        return R.success(equipmentService.getEquipmentsById(id));
    }

    /**
     * camId has no annotation, so Spring binds it from the request parameter of the same name. The
     * lookup goes to a send-NC-specific service method, separate from /getEquipmentsByCamId.
     */
    @GetMapping("/getEquipmentsByCamIdForSendNc")
    public R<List<EquipmentMaterialResp>>getEquipmentsByCamIdForSendNc(String camId) {
        return R.success(equipmentService.getEquipmentsByCamIdForSendNc(camId));
    }

    /***
      * @Description: 根据camId获取设备和对应的料仓
      * @Param: [camId]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.response.EquipmentMaterialResp>>
      */
    @GetMapping("/getEquipmentsByCamId")
    public R<List<EquipmentMaterialResp>>getEquipmentsByCamId(@PathParam("camId") String camId) {
        // This is the general camId lookup; NC sending has its own endpoint just above.
        return R.success(equipmentService.getEquipmentsByCamId(camId));
    }

    /***
      * @Description: 获取材料&设备列表
      * @Param: [camEquipmentReq]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.response.EquipmentMaterialResp>>
      */
    @PostMapping("/getEquipmentsByMaterial")
    public R<List<EquipmentMaterialResp>> getEquipmentsByMaterial(@RequestBody CamEquipmentReq camEquipmentReq) {
        // The CamEquipmentReq body carries the material filter, and the service returns the
        // equipment that matches.
        return R.success(equipmentService.getEquipmentsByMaterial(camEquipmentReq));
    }

    /***
      * @Description: 获取Cam选择的颜色列表
      * @Param: []
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.response.BlankMaterialColorResp>>
      */
    @GetMapping("/getColorList")
    public R<List<BlankMaterialColorResp>> getColorList () {
        // Takes no input; the color options come entirely from orderCamService.
        return R.success(orderCamService.getColorList());
    }

    /***
      * @Description: camPage中，获取胚体列表
      * @Param: [embryopieceReq]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece>>
      */
    @PostMapping("/getEmbryopieces")
    public R<List<SysEmbryopiece>> getEmbryopieces(@RequestBody EmbryopieceReq  embryopieceReq) {
        // EmbryopieceReq goes directly to the mapper's getByFilter, and the rows are returned as
        // SysEmbryopiece with no service-level processing in between.
        return R.success(embryopieceMapper.getByFilter(embryopieceReq));
    }

    /***
      * @Description: 获取数据中最大ID
      * @Param: []
      * @return: com.prinono.dentalstation.frame.model.R<java.lang.String>
      */
    @GetMapping("/getMaxId")
    public R<String> getMaxId() {
        // The maximum id is returned as a String, so the client receives it in whatever form the
        // service produces.
        return R.success(orderCamService.getMaxId());
    }

    /***
      * @description: 根据设备ID获取对应料仓中的CAM模型
      * @param: equipmentId 设备ID
      * @return R<List<CamEquipmentSilo>>
      */
    @GetMapping("/getSiloCamByEquipmentId")
    public R<List<CamEquipmentSilo>> getSiloCamByEquipmentId(@PathParam("equipmentId") String equipmentId) {
        // equipmentId is bound from the query parameter of that name, and the result is one
        // CamEquipmentSilo entry per silo as the service builds them.
        return R.success(orderCamService.getSiloCamByEquipmentId(equipmentId));
    }

    /***
      * @Description: 获取待CAM模型的3D模型文件地址
      * @Param: [req]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.dto.LocalFileDto>>
      */
    @PostMapping(value = "/camModelDownloadFile")
    public R<List<LocalFileDto>> camModelDownloadFile (@RequestBody OrderModelDownloadReq req) {
        // Returns LocalFileDto descriptors for the 3D files; this controller streams no file
        // content itself.
        return R.success(orderModelService.camModelDownloadFile(req));
    }

    /***
      * @Description: 获取待CAM模型的CAD模型文件地址
      * @Param: [req]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.dto.LocalFileDto>>
      */
    @PostMapping(value = "/cadModelDownload")
    public R<List<LocalFileDto>> cadModelDownload (@RequestBody CadModelDownloadReq req) {
        // This is the CAD counterpart of camModelDownloadFile and also returns LocalFileDto
        // descriptors only.
        return R.success(orderModelService.cadModelDownload(req));
    }

    /**
     * Wavy sheet files are resolved by wavySheetService.downloadById instead of orderModelService,
     * and the response is a LocalFileDto list like the model downloads.
     */
    @PostMapping(value = "/wavySheetDownload")
    public R<List<LocalFileDto>> wavySheetDownload(@RequestBody WavySheetDownloadReq req) {
        return R.success(wavySheetService.downloadById(req));
    }

    /***
      * @Description: 根据ID删除待CAM模型
      * @Param: [ids]
      * @return: com.prinono.dentalstation.frame.model.R<java.lang.Void>
      */
    @PostMapping("/deleteModelByIds")
    public R<Void> deleteModelByIds(@RequestBody List<String> ids){
        // The deletion runs before R.success is built, so if the service throws, no success
        // response is returned.
        orderModelService.deleteModelByIds(ids);
        return R.success();
    }

    /***
      * @Description: 待CAM处更新CAD模型参数
      * @Param: [req]
      * @return: R<Void>
      */
    @PostMapping("/updateCamModel")
    public R<Void> updateCamModel(@RequestBody UpdateCadModelReq req) {
        // Applies the UpdateCadModelReq parameters through the service; the client receives an
        // empty success.
        orderModelService.updateCamModel(req);
        return R.success();
    }

    /**
     * Accepts a JSON array of UpdateAutoCamModelReq, so several models are updated in one request
     * and reach the service as a single list.
     */
    @PostMapping("/updateAutoCamModel")
    public R<Void> updateAutoCamModel(@RequestBody List<UpdateAutoCamModelReq> reqs) {
        orderModelService.updateAutoCamModel(reqs);
        return R.success();
    }

    /***
      * @Description: 获取加工信息
      * @Param: [blankId]
      * @return: com.prinono.dentalstation.frame.model.R<com.prinono.dentalstation.entity.request.AddCamReq>
      */
    @GetMapping("/getAddCamReq")
    public R<AddCamReq> getAddCamReq(@PathParam("blankId") String blankId) {
        // Returns the same AddCamReq type that /addCam accepts as its body, built here from a
        // blank id.
        return R.success(blankService.getAddCamReq(blankId));
    }

    /**
     * Both values are query parameters: id is bound as an Integer and modelId as a String. This is
     * the wavy sheet source of AddCamReq, beside the blank and model sources.
     */
    @GetMapping("/getWaveAddCamReq")
    public R<AddCamReq> getWaveAddCamReq(@PathParam("id") Integer id, @PathParam("modelId") String modelId) {
        return R.success(wavySheetService.getAddCamReq(id, modelId));
    }

    /***
      * @Description: 获取加工信息
      * @Param: [modelId]
      * @return: com.prinono.dentalstation.frame.model.R<com.prinono.dentalstation.entity.request.AddCamReq>
      */
    @GetMapping("/getFullAddCamReq")
    public R<AddCamReq> getFullAddCamReq(@PathParam("modelId") String modelId) {
        // The third source of AddCamReq: autoCamService builds it from the model id alone.
        return R.success(autoCamService.getAddCamReq(modelId));
    }

    /***
      * @Description: 模型加工，用于将cad模型开料
      * @Param: [req]
      * @return: com.prinono.dentalstation.frame.model.R<java.lang.String>
      */
    @PostMapping("/addCam")
    public R<String> addCam(@RequestBody AddCamReq req) {
        // The AddCamReq body is forwarded, and the String the service returns is passed back to
        // the client inside R.success.
        return R.success(orderCamService.addCam(req));
    }

    /***
      * @Description: 添加cam加工任务夹具
      * @Param: [req]
      * @return: com.prinono.dentalstation.frame.model.R<java.lang.Void>
      */
    @PostMapping("/addCamJigs")
    public R<Void> addCamJigs(@RequestBody AddCamJigReq req) {
        // Attaches jigs through AddCamJigReq; nothing is returned beyond an empty success.
        orderCamService.addCamJigs(req);
        return R.success();
    }

    /***
      * @Description: 判断是否需要提示重新开料
      * @Param: [camId]
      * @return: com.prinono.dentalstation.frame.model.R<java.lang.Boolean>
      */
    @GetMapping("/judgeAutoCamUpdate")
    public R<Boolean> judgeAutoCamUpdate(@PathParam("camId") String camId) {
        // camId is bound from the query string, and the Boolean from the service tells the client
        // whether to prompt for re-cutting.
        return R.success(orderCamService.judgeAutoCamUpdate(camId));
    }
    /***
      * @Description: 修改CAM数据表
      * @Param: [req]
      * @return: com.prinono.dentalstation.frame.model.R<java.lang.Void>
      */
    @PostMapping("/updateCam")
    public R<Void> updateCam(@RequestBody UpdateCamReq req){
        // The UpdateCamReq body is applied by the service, and the client receives an empty
        // success.
        orderCamService.updateCam(req);
        return R.success();
    }

    /**
     * The endpoint name differs from the service method: /startCam calls
     * orderCamService.startCamInfo and returns its StartCamRes.
     */
    @PostMapping("/startCam")
    public R<StartCamRes> startCam(@RequestBody StartCamReq req){
        return R.success(orderCamService.startCamInfo(req));
    }

    /**
     * Returns a single LocalFileDto; the V2 endpoint below takes the same OrderCamDownloadReq but
     * returns CamTempDownloadRes.
     */
    @PostMapping("/camTempDownloadFile")
    public R<LocalFileDto> camTempDownloadFile(@RequestBody OrderCamDownloadReq req){
        return R.success(orderCamService.camTempDownloadFile(req));
    }

    /**
     * Has the same request body as camTempDownloadFile, with the richer CamTempDownloadRes
     * response type.
     */
    @PostMapping("/camTempDownloadFileV2")
    public R<CamTempDownloadRes> camTempDownloadFileV2(@RequestBody OrderCamDownloadReq req){
        return R.success(orderCamService.camTempDownloadFileV2(req));
    }

    /**
     * Uses the CamOldModelReq body to fetch old model data as a CamOldModelRes.
     */
    @PostMapping("/camOldModelDownload")
    public R<CamOldModelRes> camOldModelDownload(@RequestBody CamOldModelReq req){
        return R.success(orderCamService.camOldModelDownload(req));
    }

    /***
      * @Description: 推荐胚体
      * @Param: [req]
      * @return: com.prinono.dentalstation.frame.model.R<com.prinono.dentalstation.entity.response.OrderCamResp>
      */
    @PostMapping("/getRecommendEmb")
    public R<OrderCamResp> getRecommendEmb(@RequestBody RecommendEmbReq req){
        // Returns the whole OrderCamResp recommendation for the given RecommendEmbReq.
        return R.success(orderCamService.getRecommendEmb(req));
    }

    /***
      * @Description: 推荐胚体厚度
      * @Param: [req]
      * @return: com.prinono.dentalstation.frame.model.R<java.math.BigDecimal>
      */
    @PostMapping("/getRecommendHeight")
    public R<BigDecimal> getRecommendHeight(@RequestBody RecommendEmbReq req){
        // Takes the same RecommendEmbReq body as getRecommendEmb but returns only a BigDecimal
        // height.
        return R.success(orderCamService.getRecommendHeight(req));
    }

    /***
      * @Description: 最近使用的用户材料
      * @Param: []
      * @return: com.prinono.dentalstation.frame.model.R<com.prinono.dentalstation.entity.response.HistoryUserMaterialRse>
      */
    @GetMapping("/getHistoryUserMaterial")
    public R<HistoryUserMaterialRse> getHistoryUserMaterial(){
        // Takes no input; the recently used materials come back as one HistoryUserMaterialRse.
        return R.success(orderCamService.getHistoryUserMaterial());
    }

    /***
      * @Description: 历史cam记录
      * @Param: [pageQuery]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.response.OrderCamResp>>
      */
    @PostMapping("/historyCamPage")
    public R<List<OrderCamResp>> historyCamPage(@RequestBody PageQuery<HistoryCamPageReq> pageQuery) {
        // The paged history query goes to orderCamService, and its items are OrderCamResp.
        return R.success(orderCamService.historyCamPage(pageQuery));
    }

    /***
      * @Description: 历史胚体分页
      * @Param: [pageQuery]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.response.OrderCamResp>>
      */
    @PostMapping("/historyBlankPage")
    public R<List<OrderCamResp>> historyBlankPage(@RequestBody PageQuery<HistoryCamPageReq> pageQuery) {
        // Takes the same PageQuery<HistoryCamPageReq> body and returns the same OrderCamResp items
        // as historyCamPage, but blankService answers it.
        return R.success(blankService.historyBlankPage(pageQuery));
    }

    /***
      * @Description: 获取胚体对应规格
      * @Param: [req]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.response.BlankSpecificationRes>>
      */
    @PostMapping("/getSpecifications")
    public R<List<BlankSpecificationRes>> getSpecifications(@RequestBody BlankSpecificationIdsReq req) {
        // Passes the BlankSpecificationIdsReq to blankService and returns one list of
        // specifications.
        return R.success(blankService.getSpecifications(req));
    }


    /***
      * @Description: 获取cam详情
      * @Param: [camId]
      * @return: com.prinono.dentalstation.frame.model.R<com.prinono.dentalstation.entity.response.CamDetailResp>
      */
    @GetMapping("/getCamDetailById")
    public R<CamDetailResp> getCamDetailById(@PathParam("camId") String camId) {
        // camId is bound from the query string, and the full CamDetailResp comes from
        // orderCamService.
        return R.success(orderCamService.getCamDetailById(camId));
    }

    /***
     * @Description: 获取NC文件下载地址
     * @Param: [ncDownloadReq]
     * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.dto.LocalFileDto>>
     */
    @PostMapping("/ncDownloadFile")
    public R<List<LocalFileDto>> ncDownloadFile(@RequestBody NcDownloadReq ncDownloadReq){
        // Returns download descriptors for NC files from orderCamNcFileService, not the file
        // bytes.
        return R.success(orderCamNcFileService.ncDownloadFile(ncDownloadReq));
    }


    /***
      * @Description: 获取打印文件下载地址
      * @Param: [camPrintDownloadReq]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<com.prinono.dentalstation.entity.dto.LocalFileDto>>
      */
    @PostMapping("/camPrintDownloadFile")
    public R<List<LocalFileDto>> camPrintDownloadFile(@RequestBody CamPrintDownloadReq camPrintDownloadReq){
        // Returns print file descriptors, also from orderCamNcFileService.
        return R.success(orderCamNcFileService.camPrintDownloadFile(camPrintDownloadReq));
    }

    /***
      * @Description: 根据md5判断本地cad模型是否存在
      * @Param: [req]
      * @return: com.prinono.dentalstation.frame.model.R<java.lang.Boolean>
      */
    @NoRequireLogin
    @PostMapping("/judgeCamLocalModelByMd5")
    public R<Boolean> judgeCamLocalModelByMd5(@RequestBody JudgeCadModelMd5Req  req) {
        // Carries @NoRequireLogin, unlike its GET neighbour judgeCadModelByMd5; it takes the MD5
        // inside a JudgeCadModelMd5Req body.
        return R.success(orderModelService.judgeCamLocalModelByMd5(req));
    }

    @GetMapping("/judgeCadModelByMd5")
    public R<Boolean> judgeCadModelByMd5(String md5) {
        // md5 has no annotation, so it is bound from the request parameter named md5 and passed to
        // the service as a plain string.
        return R.success(orderModelService.judgeCadModelByMd5(md5));
    }

    /***
      * @Description: 本地待CAM上传cad模型接口（实际内容为新增）
      * @Param: [orderModels]
      * @return: com.prinono.dentalstation.frame.model.R<java.util.List<java.lang.String>>
      */
    @PostMapping("/saveCadModel")
    public R<List<String>> saveCadModel(@RequestBody List<OrderModel> orderModels){
        // The body is a JSON array of OrderModel entities, and the service returns a list of
        // strings.
        return R.success(orderModelService.saveCadModel(orderModels));
    }

    /**
     * This is a Java overload of saveCadModel; Spring routes by the mapped path, so the shared
     * name does not clash. It calls the service overload that takes AddOrderModelForNewCam.
     */
    @PostMapping("/saveCadModelForNewCam")
    public R<List<String>> saveCadModel(@RequestBody AddOrderModelForNewCam req) {
        return R.success(orderModelService.saveCadModel(req));
    }

    /**
     * 新待cam上传添加模型
     */
    @PostMapping("/getUploadCadModelForNewCam")
    public R<SaveModelForNewCamRes> saveCadModelForNewCam(@RequestBody SaveCadModelForNewCamReq saveCadModelForNewCamReq){
        // Mapped to /getUploadCadModelForNewCam although it is a POST that saves; clients must use
        // the mapped path, not the Java method name.
        return R.success(orderModelService.saveCadModelForNewCam(saveCadModelForNewCamReq));
    }

    /**
     * 删除cad模型
     */
    @PostMapping("/logicDeleteModel")
    public R<Void> logicDeleteModel(String modelId){
        // modelId has no annotation, so it is read from a request parameter, not from the POST
        // body.
        orderModelService.logicDeleteModel(modelId);
        return R.success();
    }

    @PostMapping("/updateCadModelScreenshots")
    public R<Void> updateCadModelScreenshots(@RequestBody UpdateCadModelScreenshotsReq  req){
        // Forwards the screenshot update body to the service; the client receives an empty
        // success.
        orderModelService.updateCadModelScreenshots(req);
        return R.success();
    }

    /**
     * 更新耗尽加工状态
     */
    @GetMapping("/updateIsExhausted")
    public R<Void> updateIsExhausted(@PathParam("id")String id, @PathParam("isExhausted")Boolean isExhausted){
        // Both id and isExhausted are query parameters, and both are forwarded to
        // updateIsExhaustedAndBlank in one call.
        orderCamService.updateIsExhaustedAndBlank(id, isExhausted);
        return R.success();
    }


    /**
     * 删除cam及对应胚体
     */
    @GetMapping("/deleteCam")
    public R<Void>deleteCam(@PathParam("id")String id){
        // The deletion runs on a GET request, with id taken from the query string.
        orderCamService.deleteCamAndBlank(id);
        return R.success();
    }

    @PostMapping("/restoreByIds")
    public R<Void> restoreByIds(@RequestBody List<String> ids){
        // Takes a JSON array of ids, which goes to restoreByIds as one list.
        orderCamService.restoreByIds(ids);
        return R.success();
    }

    @PostMapping("/completelyDelete")
    public R<List<String>> completelyDelete(@RequestBody CompletelyDeleteReq req){
        // Returns the List<String> that completelyDelete produces for the CompletelyDeleteReq.
        return R.success(orderCamService.completelyDelete(req));
    }

    /**
     * 释放加工
     */
    @GetMapping("/releaseCam")
    public R<Void> releaseCam(@PathParam("id")String id){
        // id is bound from the query string, and the release is done by
        // orderCamService.releaseCam.
        orderCamService.releaseCam(id);
        return R.success();
    }

    @GetMapping("/modelCamRecord/{modelId}")
    public R<List<ModelCamRecordItemResp>> modelCamRecord(@PathVariable("modelId") String modelId){
        // modelId comes from the URL segment: for example, /cam/modelCamRecord/abc gives modelId
        // "abc".
        return R.success(orderCamService.getModelCamRecordByModelId(modelId));
    }

    /**
     * This overloads the Java name releaseCam with a Boolean parameter but is reached only through
     * /updateCamToolConfig, where it stores the camTool4 flag.
     */
    @GetMapping("/updateCamToolConfig")
    public R<Void> releaseCam(@PathParam("camTool4")Boolean camTool4){
        camToolConfigService.updateCamToolConfig(camTool4);
        return R.success();
    }

    @GetMapping("/getCamTool4")
    public R<Boolean> getCamTool4() {
        // This is the read side of the flag written by /updateCamToolConfig.
        return R.success(camToolConfigService.getCamTool4());
    }

    @PostMapping("/saveAutoCamConfig")
    public R<Void> saveAutoCamConfig(@RequestBody AutoCamConfig autoCamConfig){
        // The body is bound directly to the AutoCamConfig entity, and the whole object is passed
        // to the service.
        autoCamConfigService.saveAutoCamConfig(autoCamConfig);
        return R.success();
    }

    @GetMapping("/getAutoCamConfig")
    public R<AutoCamConfig> getAutoCamConfig() {
        // Returns the stored AutoCamConfig without taking any parameters.
        return R.success(autoCamConfigService.getAutoCamConfig());
    }

    @GetMapping("/getEquipmentOnlineStatus")
    public R<List<EquipmentModelDto>> getEquipmentOnlineStatus() {
        // Returns the online status of each equipment as EquipmentModelDto items.
        return R.success(equipmentService.getEquipmentOnlineStatus());
    }

    @GetMapping("/getOrderAutoCamsByOrderId")
    public R<List<OrderAutoCamDto>> getOrderAutoCamsByOrderId(@RequestParam("orderId") String orderId){
        // orderId uses @RequestParam, which is required by default, so Spring rejects a request
        // without it before the service runs.
        return R.success(orderAutoCamService.getOrderAutoCamsByOrderId(orderId));
    }

    @GetMapping("/confirmMilling")
    public R<Void> confirmMilling(@RequestParam("ncId") String ncId,
                           @RequestParam("id") String id) {
        // ncId and id are both required @RequestParam values, and both are passed to
        // confirmMilling.
        orderAutoCamService.confirmMilling(ncId, id);
        return R.success();
    }

    @PostMapping("/sendNc")
    public R<Void> sendNc(@RequestBody SendNcReq req){
        // Forwards the whole SendNcReq body to orderCamService.sendNc.
        orderCamService.sendNc(req);
        return R.success();
    }

    @GetMapping("/obsolete")
    public R<Void> obsolete(@RequestParam("id") String id) {
        // The id is a required query parameter, and orderAutoCamService applies the obsolete
        // status.
        orderAutoCamService.obsolete(id);
        return R.success();
    }

    @GetMapping("/deleteAutoCamBatch")
    public R<Void> delete(@RequestParam("id") String id) {
        // The Java method is named delete, but it is reached at /deleteAutoCamBatch and removes a
        // batch by id.
        autoCamBatchService.deleteById(id);
        return R.success();
    }

    @GetMapping("/updateFinishCamStatus")
    public R<Void> updateFinishCamStatus(@RequestParam("id") String id) {
        // id is required, and the finish status is set by orderCamService.
        orderCamService.updateFinishCamStatus(id);
        return R.success();
    }

    @PostMapping("/getIsAutoCamModelId")
    public R<List<String>> isAutoCamModelId(@RequestBody List<String> modelIds) {
        // Mapped as /getIsAutoCamModelId; the id list from the body is passed through, and the
        // returned strings come from isAutoCamModelId.
        return R.success(orderModelService.isAutoCamModelId(modelIds));
    }

    @PostMapping("/autoCamBatchPage")
    public R<List<AutoCamBatchResp>> autoCamBatchPage(@RequestBody PageQuery<AutoCamBatchPageReq> pageQuery) {
        // Pages auto-CAM batches with a PageQuery<AutoCamBatchPageReq> body.
        return R.success(autoCamBatchService.autoCamBatchPage(pageQuery));
    }

    @GetMapping("/getAutoCamDetailById")
    public R<AutoCamBatchDetailInfoResp> getAutoCamDetailById(@PathParam("autoCamBatchId") String autoCamBatchId) {
        // autoCamBatchId is bound from the query parameter of that name, and the batch detail
        // comes from autoCamBatchService.
        return R.success(autoCamBatchService.getDetailById(autoCamBatchId));
    }

    @PostMapping("/getBoxDistribution")
    public R<List<BoxDistributionResp>> getBoxDistribution(@RequestBody BoxDistributionReq req) {
        // Passes the BoxDistributionReq to autoCamBatchService and returns one BoxDistributionResp
        // per entry the service yields.
        return R.success(autoCamBatchService.getBoxDistribution(req));
    }

    @GetMapping("/getAutoCamModelDetailById")
    public R<OrderAutoCamDetailResp> getAutoCamModelDetailById(@PathParam("id") String id) {
        // id is bound from the query string, and orderAutoCamService returns the per-model detail.
        return R.success(orderAutoCamService.getDetailById(id));
    }

    @PostMapping("/getNoFoundModels")
    public R<List<AutoCamModelDto>> getNoFoundModels(@RequestBody List<String> modelIds) {
        // Takes a JSON array of model ids and returns the AutoCamModelDto entries the service
        // reports as not found.
        return R.success(orderAutoCamService.getNoFoundModels(modelIds));
    }

    /***
     * @Description: 获取待装载群模型
     * @Param: [modelIds]
     * @return: com.prinono.dentalstation.frame.model.R<com.prinono.dentalstation.entity.dto.autocam.AutoCamPushDto>
     */
    @PostMapping("/getAutoModel")
    public R<AutoCamPushDto> getAutoModel(@RequestBody List<String> modelIds) {
        // The model id list is passed to autoCamService, which returns a single AutoCamPushDto.
        return R.success(autoCamService.getAutoModel(modelIds));
    }

    @PostMapping("/saveAutoCamBatch")
    public R<String> saveAutoCamBatch(@RequestBody List<String> modelIds) {
        // Saves a batch from the given model ids and returns the String the service produces.
        return R.success(autoCamService.saveAutoCamBatch(modelIds));
    }

    @PostMapping("/camAuth")
    public R<CamAuthResp> camAuth(@RequestBody CamAuthReq req) {
        // The CamAuthReq body is checked by autoCamService, and the result is returned as a
        // CamAuthResp.
        return R.success(autoCamService.camAuth(req));
    }

    @PostMapping("/startAutoCam")
    public R<List<StartAutoCamNewResp>> startAutoCam(@RequestBody StartVirtuallyAutoCamReq req){
        // Starts auto CAM from a StartVirtuallyAutoCamReq and returns one StartAutoCamNewResp per
        // item the service reports.
        return R.success(autoCamService.startAutoCam(req));
    }

    @GetMapping("/judgeUnCompleted")
    public R<Boolean> judgeUnCompleted() {
        // Takes no input and returns the Boolean from judgeUnCompleted.
        return R.success(autoCamBatchService.judgeUnCompleted());
    }

    @PostMapping("/startAutoCamByCamId")
    public R<List<StartAutoCamNewResp>> startAutoCamByCamId(@RequestBody StartAutoCamByCamIdReq req){
        // Returns the same response type as /startAutoCam but starts from a
        // StartAutoCamByCamIdReq.
        return R.success(autoCamService.startAutoCamByCamId(req));
    }

    @PostMapping("/startSemiAutoCam")
    public R<List<StartAutoCamNewResp>> startSemiAutoCam(@RequestBody StartSemiAutoCamByCamIdReq req){
        // The semi-automatic variant, which also returns a StartAutoCamNewResp list.
        return R.success(autoCamService.startSemiAutoCam(req));
    }

}
