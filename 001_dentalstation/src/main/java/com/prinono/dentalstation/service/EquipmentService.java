/*
 * Declares management of Equipment records over the generic IService. It covers choosing machines
 * and materials by CAM id or material, initialising tool silos, and status updates reported per
 * machine: online state, running state, total run time and total process time. It also offers
 * lists, paged fault-record and log queries, and syncing equipment data and images. Process info
 * and locks are set, read and cleared per equipment id, and are returned as ProcessInfoCacheDto
 * and LockCacheDto. Several lookups return id-keyed maps so callers can resolve many machines in
 * one call.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.IService;
import com.prinono.cnc.networkhandler.model.request.RunningStatusReq;
import com.prinono.dentalstation.entity.dto.EquipmentDto;
import com.prinono.dentalstation.entity.dto.EquipmentModelDto;
import com.prinono.dentalstation.entity.dto.LockCacheDto;
import com.prinono.dentalstation.entity.dto.ProcessInfoCacheDto;
import com.prinono.dentalstation.entity.entity.mongo.CncSiloSyncStatus;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.entity.entity.mongo.EquipmentFaultRecord;
import com.prinono.dentalstation.entity.entity.mongo.EquipmentLog;
import com.prinono.dentalstation.entity.enums.EmbryopieceEnum;
import com.prinono.dentalstation.entity.request.BindEquipmentStrategyReq;
import com.prinono.dentalstation.entity.request.CamEquipmentReq;
import com.prinono.dentalstation.entity.request.FaultRecordReq;
import com.prinono.dentalstation.entity.request.SearchEquipmentReq;
import com.prinono.dentalstation.entity.response.CamCloudEquipmentRes;
import com.prinono.dentalstation.entity.response.ChooseEquipmentMaterialResp;
import com.prinono.dentalstation.entity.response.EmbEquipmentResp;
import com.prinono.dentalstation.entity.response.EquipmentMaterialResp;
import com.prinono.dentalstation.frame.model.PageQuery;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface EquipmentService extends IService<Equipment> {


    /**
     * 获取所有材料
     */
    List<EquipmentMaterialResp> getEquipmentMaterials();

    /**
     * 根据设备id获取材料列表
     */
    List<EquipmentMaterialResp> getEquipmentsById(String id);

    /**
     * 根据camId筛选出材料列表以及设备信息
     */
    @Deprecated
    List<EquipmentMaterialResp> getEquipmentsByCamId(String camId);

    /**
     * 根据camId筛选出材料列表以及设备信息
     */
    List<EquipmentMaterialResp> getEquipmentsByCamIdForSendNc(String camId);

    /**
     * 根据材料获取设备
     */
    List<EquipmentMaterialResp> getEquipmentsByMaterial(CamEquipmentReq camEquipmentReq);

    EmbEquipmentResp getEmbEquipment();

    /**
     * 根据camId选择设备
     */
    CamCloudEquipmentRes getEquipmentMaterialsByCam(String camId);

    /**
     * 选择设备
     */
    @Deprecated
    ChooseEquipmentMaterialResp chooseEquipmentMaterial(List<String> orderCamIds);

    /**
     * 根据原厂序列号id获取设备
     */
    Equipment getBySerial(String serial);

    /**
     * 初始化刀仓
     */
    void initSilo(Equipment equipment, Integer maxSiloCount);

    /**
     * 没有刀仓时初始化刀仓
     */
    void initSiloIfAbsent(Equipment equipment, Integer remainCount);

    /**
     * 设备上下线
     */
    void updateOnlineStatus(String id, Integer onlineStatus);

    /**
     * 更新运行状态
     */
    void updateRunStatus(String id, RunningStatusReq req);

    /**
     * 运行时间
     */
    void updateRunTimeTotal(String id, Integer totalRunTime);

    /**
     * 展示设备列表
     */
    List<EquipmentDto> getEquipmentList();

    /**
     * 获取设备信息
     * 存在返回设备信息
     * 不存在抛异常
     */
    EquipmentDto getEquipmentById(String id);

    /**
     * 根据camId获取设备详情
     */
    EquipmentDto getEquipmentInfoByCamId(String camId);

    /**
     * 根据cnc的业务型号获取设备
     */
    List<EquipmentDto> getEquipmentByBmModel(String cncModel);

    /**
     * 条件查询
     */
    List<EquipmentDto> searchEquipment(SearchEquipmentReq req);

    /**
     * 故障日志
     */
    PageResult<EquipmentFaultRecord> getFaultRecordPage(PageQuery<FaultRecordReq> req);

    /**
     * 获取日志
     */
    PageResult<EquipmentLog> getEquipmentLogPage(PageQuery<FaultRecordReq> pageQuery);

    /**
     * 状态更新
     */
    boolean updateEquipmentStatus(String id, int status);

    /**
     * 更新设备别名
     */
    void updateAliasName(String id, String aliasName);

    /**
     * 初始化onlineStatus
     */
    void initOnlineStatus();

    /**
     * 设置上下线
     */
    void updateAutoChange(String id, Boolean autoChange);

    /**
     * 运行工时
     */
    void updateProcessTimeTotal(String id, Long processTimeTotal);

    /**
     * 根据原厂标识获取设备列表
     */
    List<Equipment> getByCncMark(String snCode);

    /**
     * 保存设备状态
     */
    void saveEquipmentProcessInfo(String id, String modelId, Integer second, Integer caching, Integer i, String processName);

    /**
     * Returns the process state for one equipment id as a ProcessInfoCacheDto, alongside
     * saveEquipmentProcessInfo, which takes the modelId, second, caching, i and processName values
     * separately.
     */
    ProcessInfoCacheDto getEquipmentProcessInfo(String id);

    /**
     * Clears the process state held for one equipment id.
     */
    void clearEquipmentProcessInfo(String id);

    /**
     * The two-argument overload sets or releases the lock without a duration; the three-argument
     * one also takes an Integer lockDuration.
     */
    void setEquipmentLock(String id, Boolean lock);

    void setEquipmentLock(String id, Boolean lock, Integer lockDuration);

    /**
     * Returns the lock state for the given equipment id as a LockCacheDto.
     */
    LockCacheDto getEquipmentLock(String id);

    /**
     * 根据设备id列表获取设备id->设备的map
     */
    Map<String, Equipment>  getIdMap(Collection<String> equipmentIds);

    /**
     * Returns equipment as EquipmentModelDto entries; getEquipmentOnlineStatus below returns the
     * same DTO type.
     */
    List<EquipmentModelDto> getAllList();

    /**
     * 根据设备材料支持获取设备列表
     */
    List<Equipment> getByEmbType(EmbryopieceEnum embryopieceEnum);

    /**
     * 根据手持类型获取设备id列表
     */
    List<String> getEquipmentIdsByTypes(List<Integer> types);

    /**
     * 根据设备id列表获取设备id和名字，并把设备名字设置为设备昵称
     */
    Map<String, String> getEquipmentMap(Set<String> equipmentIds);

    /**
     * Deletes one equipment by its String id.
     */
    void deleteById(String id);

    List<EquipmentModelDto> getEquipmentOnlineStatus();

    /**
     * 绑定设备策略
     */
    void bindEquipmentStrategy(BindEquipmentStrategyReq bindEquipmentStrategyReq);

    /**
     * The record sync and the image sync are separate calls, and neither takes an argument.
     */
    void syncSysEquipment();

    void syncSysEquipmentImg();

    /**
     * Returns the tool-silo sync state for one equipment id as a CncSiloSyncStatus.
     */
    CncSiloSyncStatus getCncSiloStatus(String id);
}
