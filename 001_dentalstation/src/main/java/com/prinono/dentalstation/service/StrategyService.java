/*
 * Declares the strategy operations: reading strategy machines and their configs, listing and
 * downloading strategy files as local files, and adding, updating, deleting, exporting and
 * importing strategies. It also declares checks on machine names, versions and config updates,
 * plus material, repair and jig lookups. Every member is abstract, so storage, behaviour and any
 * needed call order belong to the implementing class. Callers pass request objects or plain ids
 * and get DTOs, responses or LocalFileDto lists back.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.LocalFileDto;
import com.prinono.dentalstation.entity.dto.strategy.CamStrategyDownloadFilesDto;
import com.prinono.dentalstation.entity.dto.strategy.StartCamStrategyDto;
import com.prinono.dentalstation.entity.dto.strategy.StartCamStrategyMachineDto;
import com.prinono.dentalstation.entity.dto.strategy.StrategyConfigDto;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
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

import java.util.List;

public interface StrategyService {
    /**
     * 获取策略机型信息
     * @return
     */
    List<StrategyMachineResp> getStrategyMachineInfo();

    /**
     * Looks strategies up through a StrategyListRpcReq and returns config DTOs. The next method
     * returns the same StrategyConfigDto list type but is keyed by a single string.
     */
    List<StrategyConfigDto> getStrategyListByMachineId(StrategyListRpcReq req);

    List<StrategyConfigDto> getStrategyListByDownloadCode(String uuid);

    List<StrategyDownloadResp> getStrategyDownloads(StrategyDownloadReq req);
    /**
     * Has the same parameter and return types as getStrategyDownloads, so a call site can switch
     * between the two without other changes.
     */
    List<StrategyDownloadResp> getStrategyDownloadsNew(StrategyDownloadReq req);


    /**
     * Takes the same StrategyDownloadReq as the two list methods above but returns one
     * StrategyMachineDownloadResp instead of a list.
     */
    StrategyMachineDownloadResp getStrategyMachineDownloads(StrategyDownloadReq req);

    void addStrategy(AddStrategyReq addReq);

    List<StrategyResp> getList();

    /**
     * machineId is a boxed Integer, so a caller can pass null; the interface does not say what
     * happens then.
     */
    StrategyResp detailByMachineId(Integer machineId);

    void updateStrategy(UpdateStrategyReq updateReq);

    Boolean judgeMachineName(JudgeMachineNameReq judge);

    void deleteByMachineId(Integer machineId);

    List<StrategyMachineResp> getStrategyMachineList();


    /**
     * Overload of the no-argument version with the same element type; the flag is a primitive int,
     * so it can never be null.
     */
    List<StrategyMachineResp> getStrategyMachineList(int hasBracketStrategy);
    /**
     * getList by 机型id、 CAD系列、材料Id
     *
     * @param machineId
     * @param computer
     * @param userMaterialId
     * @return
     */
    List<StrategyMachineShapeMaterialResp> getList(Integer machineId, String computer, Integer userMaterialId);

    /**
     * 下载策略文件，只下载密文信息
     *
     * @param req
     */
    List<LocalFileDto>  camStrategyDownloadFiles(StartCamDownloadStrategyReq req);

    /**
     * Returns the local files as LocalFileDto entries, the same shape that
     * camStrategyDownloadFiles and exportStrategy return.
     */
    List<LocalFileDto> strategyDownloadByMachineId(StrategyLocalDownloadReq req);



    List<LocalFileDto> exportStrategy(ExportStrategyReq req);

    /**
     * Uses the ExportStrategyReq type that export uses; this method returns LocalFileDto entries,
     * while saveImportStrategy below takes the same type and returns nothing.
     */
    List<LocalFileDto> importStrategyUpload(ExportStrategyReq req);
    void saveImportStrategy(ExportStrategyReq req);

    /**
     * Takes the StartCamDownloadStrategyReq used by camStrategyDownloadFiles plus an Integer
     * count, and returns a single CamStrategyDownloadFilesDto instead of a file list.
     */
    CamStrategyDownloadFilesDto getCamStrategyDownloadFiles(StartCamDownloadStrategyReq req,Integer count);


    /**
     * Both ids arrive as strings here, unlike detailByMachineId, which takes an Integer machine
     * id.
     */
    StartCamStrategyDto getStartCamStrategyDto(String machineId,String materialId);

    StrategyMachineConfig getStrategyMachineConfigByCamId(String camId);
    /**
     * 加密并且下载当前编辑的策略
     * @param strategyEditorReq
     */
    StrategyEditorResp strategyEditor(StrategyEditorReq strategyEditorReq);

    void updateStrategyEditor(UpdateStrategyEditorReq req);
    List<StartCamStrategyMachineDto> getStrategyMachines(String machineType);

    /**
     * Overload that adds an Integer ncType argument to getStrategyMachines(String).
     */
    List<StartCamStrategyMachineDto> getStrategyMachines(String machineType,Integer ncType);

    List<StrategyMachineConfig> getListByType(String type);

    /**
     * Narrows getListByType by a second string, subModel.
     */
    List<StrategyMachineConfig> getListByTypeAndSubModel(String type,String subModel);

    Boolean judgeIsUpdateStrategyConfig();

    void checkMachineVersion(String versionName);

    List<String> getAllMaterials();

    List<String> getAllRepairs();

    List<String> getMaterialsByStrategyMachineConfigId(Integer id);

    List<String> getMaterialsByMachineType(String type);

    /**
     * Takes the same request type and returns the same list type as getStrategyDownloads.
     */
    List<StrategyDownloadResp> judgeNewEncryptionStrategy(StrategyDownloadReq req);

    void addNewEncryptionStrategyFile(List<AddNewEncryptionStrategyFileReq> req);

    void initOemInfo();

    List<StartCamStrategyMachineDto> getStrategyMachinesForDentureCad(String machineCode);

    MachineInfoRes getMachineInfo(GetMachineInfoReq req);

    void updateStrategyFileMd5(List<UpdateStrategyFileMd5Req> req);

    List<Integer> getSameJigIds(Integer jigId);

    /**
     * String overload of updateStrategy; unlike the UpdateStrategyReq version, it receives only a
     * mac string.
     */
    void updateStrategy(String mac);

}
