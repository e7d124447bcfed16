/*
 * Declares a Forest HTTP client for the strategy library: machine models, strategy configurations,
 * their download files, and system equipment lists. Every method carries the @NoLocalToken marker.
 * GET calls put their single argument into the URL by filling a {name} template through @Var. POST
 * calls serialize their argument as a JSON body.
 */
package com.prinono.dentalstation.service.rpc;

import com.dtflys.forest.annotation.Address;
import com.dtflys.forest.annotation.BaseRequest;
import com.dtflys.forest.annotation.Get;
import com.dtflys.forest.annotation.JSONBody;
import com.dtflys.forest.annotation.Post;
import com.dtflys.forest.annotation.Var;
import com.prinono.dentalstation.entity.dto.strategy.StrategyConfigDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyDownloadDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyMachineDownloadDto;
import com.prinono.dentalstation.entity.entity.mongo.OnlineSysEquipment;
import com.prinono.dentalstation.entity.request.StrategyListRpcReq;
import com.prinono.dentalstation.entity.request.SysEquipmentGetUpdateListReq;
import com.prinono.dentalstation.entity.response.StrategyMachineResp;
import com.prinono.dentalstation.frame.forest.ForestGlobalInterceptor;
import com.prinono.dentalstation.frame.forest.NoLocalToken;
import com.prinono.dentalstation.frame.forest.Up3dAddressSource;
import com.prinono.dentalstation.frame.model.R;

import java.util.List;
import java.util.Map;

/**
 * The interceptor and address source set here apply to all seven methods, so each method only adds
 * its path and parameters.
 */
@BaseRequest(interceptor = ForestGlobalInterceptor.class)
@Address(source = Up3dAddressSource.class)
public interface RpcCamStrategyService {


    /** 机型信息 **/
    @NoLocalToken
    @Post("/library/ds/machine/getMachineList")
    R<List<StrategyMachineResp>> getStrategyMachineInfo(@JSONBody Map<String, Integer> vo);


    /** 根据机型查询策略列表(含解密数据) **/
    @NoLocalToken
    @Post("/library/ds/strategy/getStrategyListByMachineIds")
    R<List<StrategyConfigDto>> getStrategyListByMachineId(@JSONBody StrategyListRpcReq req);


    /** 根据云中台下载码和策略类型查询(含解密数据) **/
    @NoLocalToken
    @Get("/library/ds/strategy/getStrategyListByDownloadCodeAndType?downloadCode={downloadCode}")
    R<StrategyConfigDto> getStrategyListByDownloadCode(@Var("downloadCode") String downloadCode);

    /** 根据machineId查询机型信息(含解密数据) **/
    @NoLocalToken
    @Get("/library/ds/machine/getMachineInfoById?machineId={machineId}")
    R<StrategyMachineDownloadDto> getStrategyDownloadsByMachineId(@Var("machineId") Integer machineId);

    /** 根据策略strategyId查询文件列表(含解密数据) **/
    @NoLocalToken
    @Get("/library/ds/file/getFileListByStrategyId?strategyId={strategyId}")
    R<List<StrategyDownloadDto>> getStrategyDownloadsByStrategyId(@Var("strategyId") Integer strategyId);

    /**
     * Fills {manufacturer} in the query string from the argument and returns the matching
     * equipment as OnlineSysEquipment records.
     */
    @NoLocalToken
    @Get("/library/ds/sysEquipment/list?manufacturer={manufacturer}")
    R<List<OnlineSysEquipment>> getSysEquipmentList(@Var("manufacturer") String manufacturer);

    /**
     * Posts the request object as JSON to the updateList endpoint and returns the same record type
     * as getSysEquipmentList.
     */
    @NoLocalToken
    @Post("/library/ds/sysEquipment/updateList")
    R<List<OnlineSysEquipment>> getSysEquipmentUpdateList(@JSONBody SysEquipmentGetUpdateListReq req);
}
