/*
 * Exposes the cloud-side CAM HTTP API under /cloudServer/cloud. Each handler hands its request to
 * one of the injected services, or straight to the embryopiece mapper, and wraps the result in
 * R.success. The controller keeps no state of its own, so work and persistence happen in the
 * services and calls need no fixed order. Most routes sit under /cam; the /cadcam routes are
 * lookups, the /aiCad routes push status to clients, and updateFinishCamStatus sits at the root.
 * Only getStartCamParam changes its input, decrypting an encrypted payload into a StartCamReq
 * first, and cncSuspend answers without calling any service.
 */
package com.prinono.dentalstation.controller;

import com.alibaba.fastjson.JSON;
import com.prinono.dentalstation.dao.EmbryopieceMapper;
import com.prinono.dentalstation.entity.dto.AddModelCamCloudDto;
import com.prinono.dentalstation.entity.dto.CamModelSortDto;
import com.prinono.dentalstation.entity.dto.ColorDto;
import com.prinono.dentalstation.entity.dto.LocalFileCamCloudDto;
import com.prinono.dentalstation.entity.dto.MinioStsDto;
import com.prinono.dentalstation.entity.dto.StartCamParamDto;
import com.prinono.dentalstation.entity.dto.UserMaterialCloudDto;
import com.prinono.dentalstation.entity.entity.mongo.MaterialClass;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;
import com.prinono.dentalstation.entity.request.AutoCamNcProgressReq;
import com.prinono.dentalstation.entity.request.ChangeCamCollectReq;
import com.prinono.dentalstation.entity.request.CloudUpdateCamOrderReq;
import com.prinono.dentalstation.entity.request.CncSuspendReq;
import com.prinono.dentalstation.entity.request.DeleteCamCollectReq;
import com.prinono.dentalstation.entity.request.EncryptionReq;
import com.prinono.dentalstation.entity.request.StartCamReq;
import com.prinono.dentalstation.entity.request.ToCamPageCloudReq;
import com.prinono.dentalstation.entity.request.ToCamPageReq;
import com.prinono.dentalstation.entity.request.UpdateCamCloudReq;
import com.prinono.dentalstation.entity.request.UpdateCamInfoReq;
import com.prinono.dentalstation.entity.request.UpdateCamStyleTypeReq;
import com.prinono.dentalstation.entity.request.UpdateDesignModelReq;
import com.prinono.dentalstation.entity.request.UserMaterialPageReq;
import com.prinono.dentalstation.entity.response.CadCamEmbResp;
import com.prinono.dentalstation.entity.response.CamCloudEquipmentRes;
import com.prinono.dentalstation.entity.response.CamDigitalModelCloudResp;
import com.prinono.dentalstation.entity.response.CncSuspendResp;
import com.prinono.dentalstation.entity.response.EquipmentsForCadCamRes;
import com.prinono.dentalstation.entity.response.ModelColorGroup;
import com.prinono.dentalstation.entity.response.ModelHeightGroup;
import com.prinono.dentalstation.entity.response.ModelMaterialGroup;
import com.prinono.dentalstation.entity.response.StartCadRes;
import com.prinono.dentalstation.entity.response.StrategyMachineShapeMaterialResp;
import com.prinono.dentalstation.entity.response.SysFinishMaterial;
import com.prinono.dentalstation.entity.response.SysStandardRes;
import com.prinono.dentalstation.frame.annotation.NoRequireLogin;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.service.CloudService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.MaterialService;
import com.prinono.dentalstation.service.OrderCadService;
import com.prinono.dentalstation.service.OrderCamDetailService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.StrategyService;
import com.prinono.dentalstation.util.CryptoUtil;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 云服务-cam接口
 * </p>
 */
@Slf4j
@RestController
@RequestMapping("/cloudServer/cloud")
@NoRequireLogin
public class CamCloudController {

    @Autowired
    private CloudService cloudService;

    @Autowired
    private EquipmentService equipmentService;

    /**
     * Used only by getSysEmbryopieces, which reads through the mapper with no service in between.
     */
    @Autowired
    private EmbryopieceMapper embryopieceMapper;


    @Autowired
    private OrderCamService orderCamService;

    @Autowired
    private OrderCadService orderCadService;

    @Autowired
    private OrderModelService orderModelService;

    @Autowired
    private MaterialService materialService;

    @Autowired
    private StrategyService strategyService;

    @Autowired
    private OrderCamDetailService orderCamDetailService;

    /**
     * 获取提交批次id
     *
     * @return
     */
    @GetMapping("/cam/getNcBatchId")
    public R<Long> getNcBatchId() {
        // CloudService produces the id on every call; nothing here caches or checks it.
        return R.success(cloudService.getNcBatchId());
    }

    /**
     * 获取材料颜色列表   cad  cam 都能用   通用接口
     *
     * @return
     */
    @GetMapping("/cam/colorList")
    public R<List<ColorDto>> colorList() {
        return R.success(cloudService.getColors());
    }

    /**
     * 获取材料类型列表   cad  cam 都能用  通用接口
     *
     * @return
     */
    @GetMapping("/cam/materialList")
    public R<List<MaterialClass>> materialClassList() {
        return R.success(materialService.materialClassList());
    }

    /**
     * 获取材料列表   cad  cam 都能用  通用接口
     *
     * @return
     */
    @PostMapping("/cam/userMaterialPage")
    public R<List<UserMaterialCloudDto>> userMaterialPage(@RequestBody PageQuery<UserMaterialPageReq> req) {
        // The whole PageQuery, filter and paging fields together, is forwarded unchanged, and the
        // declared result is a plain list.
        return R.success(cloudService.userMaterialPage(req));
    }

    /**
     * 获取智能推荐机器列表  cad  cam 都能用  通用接口
     *
     * @return
     */
    @GetMapping("/cam/getStrategyMachineList")
    public R<List<StrategyMachineShapeMaterialResp>> getStrategyMachineList() {
        // The arguments are fixed at null, null and 1, so a caller cannot narrow the list through
        // this endpoint.
        return R.success(strategyService.getList(null, null, 1));
    }

    /**
     * 更新数字模型信息
     *
     * @param req
     * @return
     */
    @PostMapping("/cam/updateCamCloud")
    public R<Void> updateCamCloud(@RequestBody UpdateCamCloudReq req) {
        // Success is returned only once the service call returns; if it throws, R.success is never
        // reached and the exception leaves the handler.
        cloudService.updateCamCloud(req);
        return R.success();
    }

    /**
     * 删除数字模型
     *
     * @param req
     * @return
     */
    @PostMapping("/cam/deleteCamCollet")
    public R<Void> deleteCamCollet(@RequestBody DeleteCamCollectReq req) {
        // Same pattern as updateCamCloud: a void service call followed by an empty success.
        cloudService.deleteCamCollet(req);
        return R.success();
    }

    /**
     * 返工功能恢复数字模型
     *
     * @param req
     * @return
     */
    @PostMapping("/cam/changeCamCollect")
    public R<Void> changeCamCollect(@RequestBody ChangeCamCollectReq req) {
        // The request is passed as is; any checks on which models may be restored happen inside
        // CloudService.
        cloudService.changeCamCollect(req);
        return R.success();
    }


    /**
     * 颜色分拣条件分页
     *
     * @param req
     * @return
     */
    @PostMapping("/cam/getModelColorGroupCondition")
    public R<List<ModelColorGroup>> getModelColorGroupCondition(@RequestBody ToCamPageReq req) {
        // The three grouping endpoints share the ToCamPageReq body and differ only in which
        // OrderCamService grouping method they call.
        return R.success(orderCamService.getModelColorGroupCondition(req));
    }

    /**
     * 牙弓分拣条件分页
     *
     * @param req
     * @return
     */
    @PostMapping("/cam/getModelHeightGroupCondition")
    public R<List<ModelHeightGroup>> getModelHeightGroupCondition(@RequestBody ToCamPageReq req) {
        return R.success(orderCamService.getModelHeightGroupCondition(req));
    }

    /**
     * 材质分拣条件分页
     *
     * @param req
     * @return
     */
    @PostMapping("/cam/getModelMaterialGroupCondition")
    public R<List<ModelMaterialGroup>> getModelMaterialGroupCondition(@RequestBody ToCamPageReq req) {
        return R.success(orderCamService.getModelMaterialGroupCondition(req));
    }

    /**
     * 获取数字模型列表
     *
     * @param pageQuery
     * @return
     */
    @PostMapping("/cam/toCamModelPage")
    public R<List<CamDigitalModelCloudResp>> toCamModelPage(@RequestBody PageQuery<ToCamPageCloudReq> pageQuery) {
        // Unlike the grouping endpoints, this one takes a PageQuery of the cloud request type and
        // goes to CloudService rather than OrderCamService.
        return R.success(cloudService.toCamModelCloudPage(pageQuery));
    }


    /**
     * 下载数字模型列表
     *
     * @param modelIds
     * @return
     */
    @PostMapping("/cam/cadModelDownload")
    public R<List<LocalFileCamCloudDto>> cadModelDownload(@RequestBody List<String> modelIds) {
        // The body is a JSON array of model id strings, passed on unchanged, so an empty array
        // reaches the service as an empty list.
        return R.success(cloudService.cadModelDownload(modelIds));
    }

    /**
     * 添加扫描数字模型信息
     *
     * @param req
     * @return
     */
    @PostMapping("/cam/addDesignModelByCam")
    public R<AddModelCamCloudDto> addDesignModelByCam(@RequestBody AddModelCamCloudDto req) {
        // The same DTO type serves as request and response; the response holds whatever object the
        // service returns.
        return R.success(cloudService.addDesignModelByCam(req));
    }

    /**
     * 更新数字模型信息
     *
     * @param req
     * @return
     */
    @PostMapping("/cam/updateDesignModel")
    public R<Void> updateDesignModel(@RequestBody List<UpdateDesignModelReq> req) {
        // Takes a list, so several models are updated in one call.
        cloudService.updateDesignModel(req);
        return R.success();
    }

    /**
     * 扫描初始化云端配置
     *
     * @return
     */
    @GetMapping("/cam/getCamMinioStsDto")
    public R<MinioStsDto> getCamMinioStsDto() {
        return R.success(cloudService.getCamMinioStsDto());
    }

    /**
     * 获取cam状态
     *
     * @param modelId
     * @return
     */
    @GetMapping("/cam/getModelCamStatus")
    public R<Integer> getCamStatus(String modelId) {
        // With no annotation, Spring binds modelId from the query parameter of the same name, and
        // it is null when absent.
        return R.success(orderModelService.getCamStatus(modelId));
    }

    /**
     * 根据MD5判断模型存在不存在
     *
     * @param md5
     * @return
     */
    @GetMapping("/cam/judgeCadModelByMd5")
    public R<Boolean> judgeCadModelByMd5(String md5) {
        // md5 is bound from the query string the same way and is not required.
        return R.success(orderModelService.judgeCadModelByMd5(md5));
    }

    /**
     * 根据MD5和camId判断模型存在
     *
     * @param md5
     * @return
     */
    @GetMapping("/cam/judgeCadModelByMd5AndCamId")
    public R<Boolean> judgeCadModelByMd5AndCamId(String md5, String camId) {
        // Both md5 and camId are optional query parameters, and either may reach the service as
        // null.
        return R.success(orderModelService.judgeCadModelByMd5AndCamId(md5, camId));
    }

    /**
     * 更新模型风格
     *
     * @param req
     * @return
     */
    @PostMapping("/cam/updateCamStyleType")
    public R<Void> updateCamStyleType(@RequestBody List<UpdateCamStyleTypeReq> req) {
        // Batch update: every element of the list goes to the service in one call.
        orderModelService.updateCamStyleType(req);
        return R.success();
    }

    /**
     * 设置数字模型所在订单
     *
     * @param req
     * @return
     */
    @PostMapping("/cam/updateCamOrder")
    public R<Void> updateCamOrder(@RequestBody CloudUpdateCamOrderReq req) {
        cloudService.updateCamOrder(req);
        return R.success();
    }

    /**
     * 获取CAM材料顺序列表
     *
     * @param req
     * @return
     */
    @PostMapping("/cam/getCamModelSort")
    public R<CamModelSortDto> getCamModelSort(@RequestBody CamModelSortDto req) {
        // The CamModelSortDto type is used for both request and response.
        return R.success(orderCamDetailService.getCamModelSort(req));
    }

    /**
     * 获取CAM开始生产参数
     *
     * @param encryptionReq
     * @return
     */
    @PostMapping("/cam/getStartCamParam")
    public R<StartCamParamDto> getStartCamParam(@RequestBody EncryptionReq encryptionReq) {
        // The body carries only the encrypted text, so it must be decrypted before it can be
        // parsed. The second argument to decrypt comes from SecurityContext.getLocalIP(). If the
        // decrypted text does not parse as a StartCamReq, fastjson throws and the service is never
        // called.
        StartCamReq req = JSON.parseObject(CryptoUtil.decrypt(encryptionReq.getEncryption(), SecurityContext.getLocalIP()), StartCamReq.class);
        StartCamParamDto dto = cloudService.getStartCamParam(req);
        // Logs the parameters at info level as JSON before sending them back.
        log.info("getStartCamParam,{}",JSON.toJSON(dto));
        return R.success(dto);
    }

    /**
     * 获取设备信息
     */
    @GetMapping("/cam/getEquipmentMaterials")
    public R<CamCloudEquipmentRes> getEquipmentMaterials(@RequestParam("camId") String camId) {
        // camId is required; if it is missing, Spring rejects the request before the service runs.
        return R.success(equipmentService.getEquipmentMaterialsByCam(camId));
    }

    /**
     * 获取系统材料规格列表
     */
    @GetMapping("/cam/getSysEmbryopieces")
    public R<List<SysEmbryopiece>> getSysEmbryopieces() {
        // Returns every row the mapper yields, with no filtering or paging.
        return R.success(embryopieceMapper.getAll());
    }

    /**
     * 修改相关信息
     */
    @PostMapping("/cam/updateCamInfo")
    public R<StartCadRes> updateCamInfo(@RequestBody UpdateCamInfoReq req) {
        // Responds with an empty success; no StartCadRes payload is filled in.
        cloudService.updateCamInfo(req);
        return R.success();
    }

    /**
     * 打孔功能 客户端默认成功
     */
    @PostMapping("/cam/cncSuspend")
    public R<CncSuspendResp> cncSuspend(@RequestBody CncSuspendReq req) {
        // The response is built without reading req or calling a service, so every call gets
        // result code 100.
        CncSuspendResp resp = new CncSuspendResp();
        resp.setResultCode(100);
        return R.success(resp);
    }

    /**
     * 获取机器列表+材料列表  客户端使用
     *
     * @param groupId 配方Id
     */
    @GetMapping("/cadcam/searchCamEquipment")
    public R<List<EquipmentsForCadCamRes>> searchCamEquipment(@RequestParam("groupId") Long groupId) {
        // groupId must be present in the query string, or Spring rejects the request; the service
        // call itself takes no arguments.
        return R.success(cloudService.searchCamEquipment());
    }

    /**
     * 获取规定配置
     *
     * @param groupId 配方Id
     */
    @GetMapping("/cadcam/getSpecificationCountByGroupId")
    public R<CadCamEmbResp> getSpecificationCountByGroupId(@RequestParam("groupId") Long groupId) {
        // Same groupId requirement as searchCamEquipment; the specification lookup takes no
        // arguments.
        return R.success(cloudService.searchSpecification());
    }

    /**
     * 获取颜色
     */
    @GetMapping("/cadcam/getcolor")
    public R<List<SysStandardRes>> getcolor() {
        return R.success(cloudService.getcolor());
    }

    /**
     * 获取光敏材料
     */
    @GetMapping("/cadcam/getFinishMaterial")
    public R<List<SysFinishMaterial>> getFinishMaterial() {
        return R.success(cloudService.getFinishMaterial());
    }


    /**
     * 加工完成之后修改数字模型cam_status
     */
    @GetMapping("/updateFinishCamStatus")
    public R<Void> updateFinishCamStatus(@RequestParam("id") String id) {
        // id is required; the finished status is set inside OrderCamService.
        orderCamService.updateFinishCamStatus(id);
        return R.success();
    }

    /**
     * 发送进度信息给 客户端
     */
    @PostMapping("/cam/getAutoCamNcProgress")
    public R<Void> getAutoCamNcProgress(@RequestBody AutoCamNcProgressReq autoCamNcProgressReq) {
        // Returns no data: the progress request goes to CloudService and the caller gets only a
        // success status.
        cloudService.getAutoCamNcProgress(autoCamNcProgressReq);
        return R.success();
    }

    /**
     * 发送 状态给  客户端
     */
    @GetMapping("/aiCad/pushAiCrownStatus")
    public R<Integer> pushAiCrownStatus(@RequestParam(value = "orderId", required = false) String orderId, @RequestParam("status") Integer status) {
        // orderId is optional, so the service may receive null; the status sent in is echoed back
        // in the response.
        orderCadService.pushAiCadStatus(orderId, status);
        return R.success(status);
    }

    /**
     * 发送 错误信息提示给  客户端
     */
    @GetMapping("/aiCad/pushErrorMsg")
    public R<Integer> pushErrorMsg(@RequestParam(value = "orderId", required = false) String orderId, @RequestParam("status") Integer status) {
        // Same contract as pushAiCrownStatus: orderId may be null, and the status is echoed back.
        orderCadService.pushErrorMsg(orderId, status);
        return R.success(status);
    }
}
