/*
 * Declares CAM sync operations: deciding from registry entries whether to sync, checking the soft
 * path, syncing machine templates and orders, and resolving strategy machine ids, jig ids, CAM ids
 * and areas for orders.
 */
package com.prinono.dentalstation.service;

import com.prinono.dentalstation.entity.dto.ExportCamOrderDto;
import com.prinono.dentalstation.entity.dto.RegistryDto;
import com.prinono.dentalstation.entity.dto.synccam.OrderInfo;
import com.prinono.dentalstation.entity.request.SyncCamReq;
import com.prinono.dentalstation.entity.response.StrategyMachineResp;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SyncCamService {
    boolean judgeSync(List<RegistryDto> registryDtos);

    void syncCamMachineTemplate(SyncCamReq req);

    Boolean judgeSoftPath(SyncCamReq reqParam);

     Set<Integer> syncCam(SyncCamReq req);

    /**
     * Returns String-to-Integer pairs derived from the given strategy machine list and identifier
     * strings; staticShape is boxed and may be null.
     */
    Map<String,Integer> getStrategyMachineIdAndJigId(List<StrategyMachineResp> strategyMachineResps, String machineIdentifier, String toolIdentifier, String customIdentify, String dentalCureCompanyId, String machineCode, Integer staticShape);

    String getCamId(OrderInfo orderInfo, Integer strategyMachineId, Integer camSource, String dentistryMachineId, ExportCamOrderDto exportOrderDto);

    String getArea(OrderInfo order);
}
