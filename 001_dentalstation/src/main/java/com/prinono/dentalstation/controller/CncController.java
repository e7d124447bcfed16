/*
 * Serves the /cnc HTTP endpoints for milling machines. Every handler makes exactly one service
 * call and wraps its outcome in R.success. Device lookup, aliasing, removal, strategy binding,
 * silo status and fault and maintenance paging go to EquipmentService. Queue ordering, charging
 * and completion marking go to CamQueueService. Machine commands, knives, cleaning, refueling and
 * auto-mill settings go to CncService, while NC file upload and history paging each have their own
 * service. The controller holds no state beyond these injected services, so any required order
 * between calls such as charge and start is enforced in the services, not here.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.EquipmentDto;
import com.prinono.dentalstation.entity.dto.EquipmentKnivesDto;
import com.prinono.dentalstation.entity.entity.mongo.AutoMillConfig;
import com.prinono.dentalstation.entity.entity.mongo.CncSiloSyncStatus;
import com.prinono.dentalstation.entity.entity.mongo.EquipmentFaultRecord;
import com.prinono.dentalstation.entity.entity.mongo.EquipmentLog;
import com.prinono.dentalstation.entity.request.BindEquipmentStrategyReq;
import com.prinono.dentalstation.entity.request.CamQueueSortReq;
import com.prinono.dentalstation.entity.request.CamQueueTopReq;
import com.prinono.dentalstation.entity.request.CncCamReq;
import com.prinono.dentalstation.entity.request.CncHistoryReq;
import com.prinono.dentalstation.entity.request.CncStartReq;
import com.prinono.dentalstation.entity.request.FaultRecordReq;
import com.prinono.dentalstation.entity.request.NcBatchCompleteReq;
import com.prinono.dentalstation.entity.request.NcUploadReq;
import com.prinono.dentalstation.entity.request.ReprocessReq;
import com.prinono.dentalstation.entity.request.SearchEquipmentReq;
import com.prinono.dentalstation.entity.request.SiloRefuelingReq;
import com.prinono.dentalstation.entity.request.SpecifiedEquipmentReq;
import com.prinono.dentalstation.entity.request.UpdateEquipmentAliasNameReq;
import com.prinono.dentalstation.entity.response.CncCamItemRes;
import com.prinono.dentalstation.entity.response.CncHistoryRes;
import com.prinono.dentalstation.entity.response.MillingQueueRes;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.CamQueueService;
import com.prinono.dentalstation.service.CncHistoryService;
import com.prinono.dentalstation.service.CncService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.OrderCamNcFileService;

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
 * 铣床相关接口
 */
@RestController
@RequestMapping("/cnc")
public class CncController {

    /**
     * Backs device queries, alias updates, removal, strategy binding, silo status, and the fault
     * and maintenance record pages.
     */
    @Autowired
    private EquipmentService equipmentService;

    /**
     * Owns the machining queue here: reading a machine's queue, sorting it, charging and
     * uncharging entries, and marking NC programs or whole batches complete.
     */
    @Autowired
    private CamQueueService camQueueService;

    /**
     * Used only by ncFilesUpload.
     */
    @Autowired
    private OrderCamNcFileService orderCamNcFileService;

    /**
     * Used only by cncHistoryList, which passes the page query through unchanged.
     */
    @Autowired
    private CncHistoryService cncHistoryService;

    /**
     * Receives the direct machine commands. Most take only an equipment ID, but start, pause and
     * reset also carry the queue entry ID and NC file ID.
     */
    @Autowired
    private CncService cncService;

    /**
     * 铣床列表信息
     */
    @GetMapping("/equipmentList")
    public R<List<EquipmentDto>> equipmentList() {
        // Returns the full list with no filter or paging; searchEquipment and
        // getEquipmentByBmModel narrow it.
        return R.success(equipmentService.getEquipmentList());
    }

    /**
     * 获取铣床信息
     *
     * @param equipmentId 铣床ID
     */
    @GetMapping("/equipment/{equipmentId}")
    public R<EquipmentDto> equipment(@PathVariable("equipmentId") String equipmentId) {
        // The path ID is handed on without any check here, and whatever the service returns for it
        // is wrapped as a success.
        return R.success(equipmentService.getEquipmentById(equipmentId));
    }

    /**
     * 从设备列表上删除设备
     *
     * @param equipmentId 铣床ID
     */
    @GetMapping("/removeEquipment/{equipmentId}")
    public R<Boolean> removeEquipment(@PathVariable("equipmentId") String equipmentId) {
        // Exposed as GET even though it changes data, and returns the boolean from removeById. The
        // separate deleteById route further down calls a different service method and returns no
        // data.
        return R.success(equipmentService.removeById(equipmentId));
    }

    /**
     * 更新铣床的别名
     */
    @PostMapping("/updateEquipmentAliasName")
    public R<Void> updateEquipmentAliasName(@RequestBody UpdateEquipmentAliasNameReq req) {
        // Only the equipment ID and the new name are read from the request; the service gets them
        // as two separate arguments.
        equipmentService.updateAliasName(req.getEquipmentId(), req.getName());
        return R.success();
    }

    /**
     * 解析铣床model搜索铣床
     *
     * @param bmModel 铣床型号
     */
    @GetMapping("/getEquipmentByBmModel")
    public R<List<EquipmentDto>> getEquipmentByBmModel(@PathParam("bmModel") String bmModel) {
        // The model string is passed on exactly as received, and the service decides how it is
        // parsed into matches.
        return R.success(equipmentService.getEquipmentByBmModel(bmModel));
    }

    /**
     * 根据条件筛选铣床
     */
    @PostMapping("/searchEquipment")
    public R<List<EquipmentDto>> searchEquipment(@RequestBody SearchEquipmentReq req) {
        // All filter criteria travel in the request body, which is passed whole to the service.
        return R.success(equipmentService.searchEquipment(req));
    }

    /**
     * Returns one machine's queue view, built by CamQueueService rather than EquipmentService.
     */
    @GetMapping("/millingInfo/{equipmentId}")
    public R<MillingQueueRes> millingInfo(@PathVariable("equipmentId") String equipmentId) {
        return R.success(camQueueService.getMillInfo(equipmentId));
    }

    /**
     * Paging and the CncHistoryReq filter arrive together in PageQuery, and the response carries
     * only the list the service returns.
     */
    @PostMapping("/cncHistoryList")
    public R<List<CncHistoryRes>> cncHistoryList(@RequestBody PageQuery<CncHistoryReq> pageQuery) {
        return R.success(cncHistoryService.getCncHistory(pageQuery));
    }

    /**
     * 上传cam和nc文件
     */
    @PostMapping("/ncFilesUpload")
    public R<Void> ncFilesUpload(@RequestBody List<NcUploadReq> reqs) {
        // The whole list goes to a single service call, and the response carries no per-item
        // result.
        orderCamNcFileService.ncFilesUpload(reqs);
        return R.success();
    }

    /**
     * cam队列排序
     */
    @PostMapping("/camQueueSort")
    public R<Void> camQueueSort(@RequestBody CamQueueSortReq req) {
        // Applies the new order directly and returns no data. checkCamQueueSort is the separate
        // route that returns the service's string verdict for a proposed move.
        camQueueService.sortCamQueue(req);
        return R.success();
    }

    /**
     * 验证cam排序是否允许
     */
    @PostMapping("/checkCamQueueSort")
    public R<String> checkCamQueueSort(@RequestBody CamQueueTopReq req) {
        // Whatever string the service returns is carried as the data of a success response, so a
        // reply that refuses the sort still arrives inside R.success.
        return R.success(camQueueService.checkCamQueueSort(req));
    }

    /**
     * 一键充电
     *
     * @param camQueueId cam排队ID
     */
    @GetMapping("/charge/{camQueueId}")
    public R<Void> charge(@PathVariable("camQueueId") String camQueueId) {
        // charge and unCharge take a queue entry ID rather than an equipment ID, so they act on
        // one queued CAM entry.
        camQueueService.charge(camQueueId);
        return R.success();
    }

    /**
     * 一键停充
     *
     * @param camQueueId cam排队ID
     */
    @GetMapping("/unCharge/{camQueueId}")
    public R<Void> unCharge(@PathVariable("camQueueId") String camQueueId) {
        camQueueService.unCharge(camQueueId);
        return R.success();
    }

    /**
     * 按照当前配置自动决定是否加工
     *
     * @param camQueueId cam排队ID
     */
    @GetMapping("/autoCharge/{camQueueId}")
    public R<Void> autoCharge(@PathVariable("camQueueId") String camQueueId) {
        // Unlike charge, this route does not itself choose to start charging; the service decides
        // from the current configuration.
        camQueueService.autoCharge(camQueueId);
        return R.success();
    }

    /**
     * 标识单个cnc加工完成
     *
     * @param ncFileId NC id
     */
    @GetMapping("/ncComplete/{ncFileId}")
    public R<Void> ncComplete(@PathVariable("ncFileId") String ncFileId) {
        // Marks one NC program by its file ID. ncBatchComplete handles several at once, and
        // camQueueComplete handles every program under one queue entry.
        camQueueService.ncComplete(ncFileId);
        return R.success();
    }

    /**
     * 标识多个cnc加工完成
     *
     * @param req 入参
     */
    @PostMapping("/ncBatchComplete")
    public R<Void> ncBatchComplete(@RequestBody NcBatchCompleteReq req) {
        camQueueService.ncBatchComplete(req);
        return R.success();
    }


    /**
     * 处理未指定设备加工的cam
     */
    @PostMapping("/notSpecNcComplete")
    public R<Void> notSpecNcComplete(@RequestBody NcBatchCompleteReq req) {
        // Takes the same request type as ncBatchComplete but calls notSpecNcComplete, which covers
        // CAM work not assigned to a specific machine.
        camQueueService.notSpecNcComplete(req);
        return R.success();
    }

    /**
     * 完成cam批次下所有cnc程序
     *
     * @param camQueueId cam排队ID
     */
    @GetMapping("/camQueueComplete/{camQueueId}")
    public R<Void> camQueueComplete(@PathVariable("camQueueId") String camQueueId) {
        camQueueService.camQueueComplete(camQueueId);
        return R.success();
    }

    /**
     * 获取正在加工当前cam的设备信息
     *
     * @param camId cam ID
     */
    @GetMapping("/getEquipmentInfoByCam/{camId}")
    public R<EquipmentDto> getEquipmentInfoByCam(@PathVariable("camId") String camId) {
        // Looks up by CAM ID, not queue entry ID, to find the machine that is working on that CAM.
        return R.success(equipmentService.getEquipmentInfoByCamId(camId));
    }

    /**
     * 开始
     */
    @PostMapping("/start")
    public R<Boolean> start(@RequestBody CncStartReq req) {
        // Forwards all three IDs from CncStartReq. pause and reset forward the same three,
        // makeZero reads only equipmentId, and cancel reads equipmentId and camQueueId.
        return R.success(cncService.start(req.getEquipmentId(), req.getCamQueueId(), req.getNcFileId()));
    }

    /**
     * 暂停
     */
    @PostMapping("/pause")
    public R<Boolean> pause(@RequestBody CncStartReq req) {
        return R.success(cncService.pause(req.getEquipmentId(), req.getCamQueueId(), req.getNcFileId()));
    }

    /**
     * 复位
     */
    @PostMapping("/reset")
    public R<Boolean> reset(@RequestBody CncStartReq req) {
        return R.success(cncService.reset(req.getEquipmentId(), req.getCamQueueId(), req.getNcFileId()));
    }

    /**
     * 回原点
     */
    @PostMapping("/makeZero")
    public R<Boolean> makeZero(@RequestBody CncStartReq req) {
        // Only equipmentId is used; the queue and NC IDs in the shared request type are ignored.
        return R.success(cncService.makeZero(req.getEquipmentId()));
    }

    /**
     * 取消
     */
    @PostMapping("/cancel")
    public R<Boolean> cancel(@RequestBody CncStartReq req) {
        // Cancels by machine and queue entry; the NC file ID in the request is not passed on.
        return R.success(cncService.cancel(req.getEquipmentId(), req.getCamQueueId()));
    }

    @PostMapping("/faultRecordPage")
    public R<List<EquipmentFaultRecord>> faultRecordPage(@RequestBody PageQuery<FaultRecordReq> pageQuery) {
        // The fault and maintenance pages share FaultRecordReq as their filter but use separate
        // service methods, which return EquipmentFaultRecord and EquipmentLog lists respectively.
        return R.success(equipmentService.getFaultRecordPage(pageQuery));
    }

    @PostMapping("/maintainRecordPage")
    public R<List<EquipmentLog>> maintainRecordPage(@RequestBody PageQuery<FaultRecordReq> pageQuery) {
        return R.success(equipmentService.getEquipmentLogPage(pageQuery));
    }

    /**
     * 查询铣刀信息
     */
    @GetMapping("/knives/{equipmentId}")
    public R<EquipmentKnivesDto> knives(@PathVariable("equipmentId") String equipmentId) {
        // Knife data is read and written as the same EquipmentKnivesDto, so setKnives accepts the
        // shape this route returns.
        return R.success(cncService.getKnives(equipmentId));
    }

    /**
     * 设置铣刀信息
     */
    @PostMapping("/setKnives")
    public R<Boolean> setKnives(@RequestBody EquipmentKnivesDto req) {
        return R.success(cncService.setKnives(req));
    }

    /**
     * 松刀
     *
     * @param equipmentId 铣床id
     */
    @GetMapping("/loose/{equipmentId}")
    public R<Boolean> loose(@PathVariable("equipmentId") String equipmentId) {
        // The single-machine commands from here through clearMillingCode each take only the path
        // equipment ID and return the service's boolean.
        return R.success(cncService.loose(equipmentId));
    }

    /**
     * 喷水
     *
     * @param equipmentId 铣床id
     */
    @GetMapping("/sprayWater/{equipmentId}")
    public R<Boolean> sprayWater(@PathVariable("equipmentId") String equipmentId) {
        return R.success(cncService.sprayWater(equipmentId));
    }

    /**
     * 铣刀复位
     *
     * @param equipmentId 铣床id
     */
    @GetMapping("/resetKnife/{equipmentId}")
    public R<Boolean> resetKnife(@PathVariable("equipmentId") String equipmentId) {
        return R.success(cncService.resetKnife(equipmentId));
    }

    /**
     * 主轴清洗
     *
     * @param equipmentId 铣床id
     */
    @GetMapping("/axisClean/{equipmentId}")
    public R<Boolean> axisClean(@PathVariable("equipmentId") String equipmentId) {
        // axisClean and bottomClean both call cncClean and differ only in the one-letter code
        // passed as its second argument.
        return R.success(cncService.cncClean(equipmentId, "u"));
    }

    /**
     * 底座清洗
     *
     * @param equipmentId 铣床id
     */
    @GetMapping("/bottomClean/{equipmentId}")
    public R<Boolean> bottomClean(@PathVariable("equipmentId") String equipmentId) {
        return R.success(cncService.cncClean(equipmentId, "n"));
    }

    /**
     * 拆装
     *
     * @param equipmentId 铣床id
     */
    @GetMapping("/disassembly/{equipmentId}")
    public R<Boolean> disassembly(@PathVariable("equipmentId") String equipmentId) {
        return R.success(cncService.disassembly(equipmentId));
    }

    /**
     * 校准
     *
     * @param equipmentId 铣床id
     */
    @GetMapping("/calibration/{equipmentId}")
    public R<Boolean> calibration(@PathVariable("equipmentId") String equipmentId) {
        return R.success(cncService.calibration(equipmentId));
    }

    /**
     * 重置机械手
     *
     * @param equipmentId 铣床id
     */
    @GetMapping("/resetManipulator/{equipmentId}")
    public R<Boolean> resetManipulator(@PathVariable("equipmentId") String equipmentId) {
        return R.success(cncService.resetManipulator(equipmentId));
    }

    /**
     * 清空加工码
     *
     * @param equipmentId 铣床id
     */
    @GetMapping("/clearMillingCode/{equipmentId}")
    public R<Boolean> clearMillingCode(@PathVariable("equipmentId") String equipmentId) {
        return R.success(cncService.clearMillingCode(equipmentId));
    }

    /**
     * 加油
     */
    @PostMapping("/refueling")
    public R<Boolean> refueling(@RequestBody SiloRefuelingReq req) {
        // Refueling takes all its parameters from SiloRefuelingReq rather than from the path.
        return R.success(cncService.refueling(req));
    }

    /**
     * 未指定设备 -- 获取转运中和队列中的cam
     *
     * @param pageQuery 入参
     */
    @PostMapping("/notSpecifiedNc")
    public R<List<CncCamItemRes>> notSpecifiedNc(@RequestBody PageQuery<CncCamReq> pageQuery) {
        // PageQuery carries both paging and the CncCamReq filter; per the route's purpose, the
        // results are CAM entries without an assigned machine.
        return R.success(camQueueService.getNotSpecifiedCamQueue(pageQuery));
    }

    /**
     * 获取未指定设备程序需要的设备类型
     */
    @GetMapping("/notSpecNcEquipmentTypeList")
    public R<List<Integer>> notSpecNcEquipmentTypeList() {
        // The service supplies the integer type codes; this route adds no mapping or filtering.
        return R.success(camQueueService.notSpecNcEquipmentTypeList());
    }

    /**
     * 开启自动铣床
     * @param alive 是否开启
     */
    @GetMapping("/autoMillConfig")
    public R<Boolean> autoMillConfig(@RequestParam("alive") Boolean alive) {
        // The single alive flag is passed as both arguments to autoMillConfig, so this route
        // always sets the two values together.
        cncService.autoMillConfig(alive, alive);
        return R.success();
    }

    /**
     * 查询开启状态
     * @return 开启状态
     */
    @GetMapping("/queryAutoMillConfig")
    public R<AutoMillConfig> queryAutoMillConfig() {
        // Returns the AutoMillConfig object from the service as it is.
        return R.success(cncService.queryAutoMillConfig());
    }

    /**
     * 自动铣床继续加工
     * @param serialCode messageKey
     * @param alive true：继续 false：不排队、
     */
    @GetMapping("/continueMill")
    public R<Void> continueMill(@RequestParam("serialCode") String serialCode, @RequestParam("alive")Boolean alive) {
        // Both parameters are required query values, and serialCode ties this answer to the
        // message it replies to.
        cncService.continueMill(serialCode, alive);
        return R.success();
    }

    /**
     * 重新加工
     * @param req 重新加工参数
     */
    @PostMapping("/reprocess")
    public R<Void> reprocess(@RequestBody ReprocessReq req) {
        cncService.reprocess(req);
        return R.success();
    }

    /**
     * Assigns work to a chosen machine using SpecifiedEquipmentReq and returns no data.
     */
    @PostMapping("/specifiedEquipment")
    public R<Void> specifiedEquipment(@RequestBody SpecifiedEquipmentReq req) {
        cncService.specifiedEquipment(req);
        return R.success();
    }

    /**
     * 根据设备id判断是否已排入铣床当队列或者运行中
     * @param equipmentId 设备ID
     */
    @GetMapping("/judgeCamQueueByEquipmentId")
    public R<Boolean> judgeCamQueueByEquipmentId(@RequestParam("equipmentId") String equipmentId) {
        // Takes the ID as a query parameter rather than a path variable, unlike most of the
        // equipment routes above.
        return R.success(camQueueService.judgeCamQueueByEquipmentId(equipmentId));
    }

    /**
     * 删除铣床
     * @param equipmentId 设备ID
     */
    @GetMapping("/deleteById")
    public R<Void> deleteById(@RequestParam("equipmentId") String equipmentId) {
        // Unlike removeEquipment, this route returns no result and reads the ID from the query
        // string.
        equipmentService.deleteById(equipmentId);
        return R.success();
    }

    /**
     * 绑定设备策略
     * @param req 参数
     */
    @PostMapping("/bindEquipmentStrategy")
    public R<Void> bindEquipmentStrategy(@RequestBody BindEquipmentStrategyReq req) {
        equipmentService.bindEquipmentStrategy(req);
        return R.success();
    }

    /**
     * Returns one machine's silo sync status, looked up by the equipment ID in the query string.
     */
    @GetMapping("/cncSiloStatus")
    public R<CncSiloSyncStatus> getCncSiloStatus(@RequestParam("equipmentId")String equipmentId) {
        return R.success(equipmentService.getCncSiloStatus(equipmentId));
    }
}
