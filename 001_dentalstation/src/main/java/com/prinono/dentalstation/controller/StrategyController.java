/*
 * REST endpoints under /strategy for processing-strategy packages, bound machine types, strategy
 * editing, encrypted strategy files and a set of /rpc lookups. Almost every handler passes its
 * request straight to StrategyService; the processing-medium list is the one exception and goes to
 * StrategyMwService. The handlers keep no state and add no logic beyond choosing which service
 * overload to call and with what fixed arguments. Results, or nothing for the void handlers, are
 * wrapped with R.success. No handler catches anything, so a failing service call leaves the
 * handler before R.success is reached.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyConfigDto;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineMw;
import com.prinono.dentalstation.entity.request.AddNewEncryptionStrategyFileReq;
import com.prinono.dentalstation.entity.request.AddStrategyReq;
import com.prinono.dentalstation.entity.request.ExportStrategyReq;
import com.prinono.dentalstation.entity.request.GetMachineInfoReq;
import com.prinono.dentalstation.entity.request.JudgeMachineNameReq;
import com.prinono.dentalstation.entity.request.StartCamDownloadStrategyReq;
import com.prinono.dentalstation.entity.request.StrategyDownloadReq;
import com.prinono.dentalstation.entity.request.StrategyEditorReq;
import com.prinono.dentalstation.entity.request.StrategyListRpcReq;
import com.prinono.dentalstation.entity.request.StrategyLocalDownloadReq;
import com.prinono.dentalstation.entity.request.UpdateStrategyEditorReq;
import com.prinono.dentalstation.entity.request.UpdateStrategyFileMd5Req;
import com.prinono.dentalstation.entity.request.UpdateStrategyReq;
import com.prinono.dentalstation.entity.response.MachineInfoRes;
import com.prinono.dentalstation.entity.response.StrategyDownloadResp;
import com.prinono.dentalstation.entity.response.StrategyEditorResp;
import com.prinono.dentalstation.entity.response.StrategyMachineDownloadResp;
import com.prinono.dentalstation.entity.response.StrategyMachineResp;
import com.prinono.dentalstation.entity.response.StrategyMachineShapeMaterialResp;
import com.prinono.dentalstation.entity.response.StrategyResp;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.StrategyMwService;
import com.prinono.dentalstation.service.StrategyService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/strategy")
public class StrategyController {

    /**
     * Both services are injected by field, so they must exist as Spring beans when the controller
     * is created; the controller only reads them and never reassigns them.
     */
    @Autowired
    private StrategyService strategyService;
    @Autowired
    private StrategyMwService strategyMwService;

    /**
     * 添加策略包
     */
    @PostMapping("/addStrategy")
    public R<Void> addStrategy(@RequestBody AddStrategyReq addStrategyReq) {
        // The handler returns R.success() with no data, so a rejected package can only reach the
        // caller as the service call ending abnormally; the same holds for every void handler
        // here.
        strategyService.addStrategy(addStrategyReq);
        return R.success();
    }

    /**
     * 判断标配加工策略是否有更新
     */
    @GetMapping("/judgeIsUpdateStrategyConfig")
    public R<Boolean> judgeIsUpdateStrategyConfig() {
        return R.success(strategyService.judgeIsUpdateStrategyConfig());
    }

    /**
     * 加工策略列表
     */
    @GetMapping("/getList")
    public R<List<StrategyResp>> getList() {
        return R.success(strategyService.getList());
    }

    /**
     * 策略列表 根据嵌体型号和材料
     */
    @GetMapping("/getListByShapeAndMaterial")
    public R<List<StrategyMachineShapeMaterialResp>> getList(Integer embTypeCode, String materialName) {
        // Both query values are unannotated simple types, so Spring binds them by parameter name
        // and passes null when either is absent. The third argument is fixed at 0, here and in
        // getListForNewCam.
        return R.success(strategyService.getList(embTypeCode, materialName, 0));
    }

    /**
     * 获取当前绑定机型的list列表
     */
    @GetMapping("/getListForNewCam")
    public R<List<StrategyMachineShapeMaterialResp>> getListForNewCam() {
        // This calls the same service overload as getListByShapeAndMaterial with both filters
        // null. It therefore gives the same call as that route sent with no query values.
        return R.success(strategyService.getList(null, null, 0));
    }

    /**
     * 根据id查看加工策略包的详情
     */
    @GetMapping("/detailByMachineId")
    public R<StrategyResp> detailByMachineId(Integer machineId) {
        // machineId is an optional query value; when it is missing, the service receives null.
        return R.success(strategyService.detailByMachineId(machineId));
    }


    /**
     * 更新策略包
     */
    @PostMapping("/updateStrategy")
    public R<Void> updateStrategy(@RequestBody UpdateStrategyReq updateStrategyReq) {
        strategyService.updateStrategy(updateStrategyReq);
        return R.success();
    }

    /**
     * 判断机型名称是否可用
     */
    @PostMapping("/judgeMachineName")
    public R<Boolean> judgeMachineName(@RequestBody JudgeMachineNameReq judgeMachineNameReq) {
        return R.success(strategyService.judgeMachineName(judgeMachineNameReq));
    }

    /**
     * 根据机型id删除加工策略包
     */
    @PostMapping("/deleteByMachineId")
    public R<Void> deleteByMachineId(Integer machineId) {
        // Although the route is POST, machineId is read as a request parameter rather than from
        // the body, and it arrives as null when absent.
        strategyService.deleteByMachineId(machineId);
        return R.success();
    }

    /**
     * 获取绑定机型的列表
     */
    @GetMapping("/getStrategyMachineList")
    public R<List<StrategyMachineResp>> getStrategyMachineList() {
        return R.success(strategyService.getStrategyMachineList());
    }

    /**
     * 检查机型名称已存在
     */
    @GetMapping("/checkMachineVersion")
    public R<Void> checkMachineVersion(@RequestParam String type) {
        // type is required, so Spring rejects a request without it before the service runs. Since
        // no data is returned, the service can only answer through whether it returns normally.
        strategyService.checkMachineVersion(type);
        return R.success();
    }

    /**
     * 从客户端进行加工策略包下载
     */
    @PostMapping("/camStrategyDownloadFiles")
    public R<List<LocalFileDto>> camStrategyDownloadFiles(@RequestBody StartCamDownloadStrategyReq startCamDownloadStrategyReq) {
        return R.success(strategyService.camStrategyDownloadFiles(startCamDownloadStrategyReq));
    }

    /**
     * 按机型进行加工策略包下载
     */
    @PostMapping("/strategyDownloadByMachineId")
    public R<List<LocalFileDto>> strategyDownloadByMachineId(@RequestBody StrategyLocalDownloadReq strategyLocalDownloadReq) {
        return R.success(strategyService.strategyDownloadByMachineId(strategyLocalDownloadReq));
    }

    /**
     * web端的加工策略包导出
     */
    @PostMapping("/exportStrategy")
    public R<List<LocalFileDto>> exportStrategy(@RequestBody ExportStrategyReq exportStrategyReq) {
        // Export, the import check and the import save all bind the same ExportStrategyReq type,
        // so a field change there affects all three routes.
        return R.success(strategyService.exportStrategy(exportStrategyReq));
    }

    /**
     * 导入判断
     */
    @PostMapping("/importStrategyUpload")
    public R<List<LocalFileDto>> importStrategyUpload(@RequestBody ExportStrategyReq exportStrategyReq) {
        return R.success(strategyService.importStrategyUpload(exportStrategyReq));
    }


    /**
     * 用于确定导入加工策略包之后的保存
     */
    @PostMapping("/saveImportStrategy")
    public R<Void> saveImportStrategy(@RequestBody ExportStrategyReq exportStrategyReq) {
        strategyService.saveImportStrategy(exportStrategyReq);
        return R.success();
    }

    /**
     * 网页端进行if与p1s参数编辑回显
     */
    @PostMapping("/strategyEditor")
    public R<StrategyEditorResp> strategyEditor(@RequestBody StrategyEditorReq strategyEditorReq) {
        return R.success(strategyService.strategyEditor(strategyEditorReq));
    }

    /**
     * 网页端隐藏字段的修改
     */
    @PostMapping("/updateStrategyEditor")
    public R<Void> updateStrategyEditor(@RequestBody UpdateStrategyEditorReq updateStrategyEditorReq) {
        strategyService.updateStrategyEditor(updateStrategyEditorReq);
        return R.success();
    }


    /**
     * 通过类型获取参数
     */
    @GetMapping("/getListByType")
    public R<List<StrategyMachineConfig>> getListByType(@RequestParam String type) {
        return R.success(strategyService.getListByType(type));
    }

    /**
     * 通过类型获取参数
     */
    @GetMapping("/getListByTypeAndSubModel")
    public R<List<StrategyMachineConfig>> getListByType(@RequestParam String type, @RequestParam String subModel) {
        // This handler shares the Java name getListByType with the one above but neither its route
        // nor its service call. Here both type and subModel are required, and they go to
        // getListByTypeAndSubModel.
        return R.success(strategyService.getListByTypeAndSubModel(type, subModel));
    }

    /**
     * 获取strategy的所有材料
     */
    @GetMapping("/getAllMaterials")
    public R<List<String>> getAllMaterials() {
        return R.success(strategyService.getAllMaterials());
    }

    /**
     * 获取所有修复体
     */
    @GetMapping("/getAllRepairs")
    public R<List<String>> getAllRepairs() {
        return R.success(strategyService.getAllRepairs());
    }

    /**
     * 判断是否有新的加密策略
     */
    @PostMapping("/judgeNewEncryptionStrategy")
    public R<List<StrategyDownloadResp>> judgeNewEncryptionStrategy(@RequestBody StrategyDownloadReq reqS) {
        // StrategyDownloadReq is also the body of the two /rpc download routes further down, so
        // all three routes bind the same fields.
        return R.success(strategyService.judgeNewEncryptionStrategy(reqS));
    }

    /**
     * 添加新的加密策略文件
     */
    @PostMapping("/addNewEncryptionStrategyFile")
    public R<Void> addNewEncryptionStrategyFile(@RequestBody List<AddNewEncryptionStrategyFileReq> reqs) {
        // The whole list is passed through in one call; an empty JSON array reaches the service as
        // an empty list.
        strategyService.addNewEncryptionStrategyFile(reqs);
        return R.success();
    }

    /**
     * 请求设备接口获取策略判断是否可以使用
     */
    @PostMapping("/getMachineInfo")
    public R<MachineInfoRes> getMachineInfo(@RequestBody GetMachineInfoReq machineInfoReq) {
        return R.success(strategyService.getMachineInfo(machineInfoReq));
    }

    /**
     * Like addNewEncryptionStrategyFile, this takes a JSON array of requests in one call and
     * returns no data.
     */
    @PostMapping("/updateStrategyFileMd5")
    public R<Void> updateStrategyFileMd5(@RequestBody List<UpdateStrategyFileMd5Req> reqs) {
        strategyService.updateStrategyFileMd5(reqs);
        return R.success();
    }

    @GetMapping("/getSameJigIds")
    public R<List<Integer>> getSameJigIds(@RequestParam Integer jigId) {
        // jigId is a required query value, so a request without it never reaches the service.
        return R.success(strategyService.getSameJigIds(jigId));
    }


    /**
     * Routes under /rpc live in this controller and use the same R.success wrapping, so their
     * callers get the same response envelope as the web routes.
     */
    @GetMapping("/rpc/getStrategyMachineInfo")
    public R<List<StrategyMachineResp>> getStrategyMachineInfo() {
        return R.success(strategyService.getStrategyMachineInfo());
    }
    @PostMapping("/rpc/getStrategyListByMachineId")
    public R<List<StrategyConfigDto>> getStrategyListByMachineId(@RequestBody StrategyListRpcReq req) {
        return R.success(strategyService.getStrategyListByMachineId(req));
    }

    @GetMapping("/rpc/getStrategyListByDownloadCode")
    public R<List<StrategyConfigDto>> getStrategyListByDownloadCode(String downloadCode) {
        // downloadCode has no annotation and is therefore optional; a missing code reaches the
        // service as null.
        return R.success(strategyService.getStrategyListByDownloadCode(downloadCode));
    }

    @PostMapping("/rpc/getStrategyDownloads")
    public R<List<StrategyDownloadResp>> getStrategyDownloads(@RequestBody StrategyDownloadReq req) {
        // This route calls getStrategyDownloadsNew rather than a method named after the route, so
        // that is the method to change for this route's behaviour.
        return R.success(strategyService.getStrategyDownloadsNew(req));
    }

    @PostMapping("/rpc/getStrategyMachineDownloads")
    public R<StrategyMachineDownloadResp> getStrategyMachineDownloads(@RequestBody StrategyDownloadReq req) {
        return R.success(strategyService.getStrategyMachineDownloads(req));
    }

    /**
     * 加工媒介列表
     */
    @GetMapping("/getStrategyMachineMws")
    public R<List<StrategyMachineMw>> getStrategyMachineMws() {
        // This is the only handler that uses StrategyMwService.
        return R.success(strategyMwService.getStrategyMachineMws());
    }

}
