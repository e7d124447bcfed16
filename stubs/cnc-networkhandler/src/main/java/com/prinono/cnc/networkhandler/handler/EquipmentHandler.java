// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.handler;

import com.prinono.cnc.networkhandler.model.request.CncReq;
import com.prinono.cnc.networkhandler.model.request.EquipmentLogReq;
import com.prinono.cnc.networkhandler.model.request.FaultReq;
import com.prinono.cnc.networkhandler.model.request.NcDownloadStatusReq;
import com.prinono.cnc.networkhandler.model.request.ProcessingInformationReq;
import com.prinono.cnc.networkhandler.model.request.RunningStatusReq;
import com.prinono.cnc.networkhandler.model.request.SaveEquipmentInfoReq;

import java.util.List;

/**
 * Machine registration and status reports, implemented by the server.
 */
public interface EquipmentHandler {

    Boolean saveEquipmentInfo(List<SaveEquipmentInfoReq> saveEquipmentInfoReqs);

    Boolean runningTimeTotal(CncReq cncReq);

    Boolean runningStatus(RunningStatusReq runningStatusReq);

    Boolean processingInformation(ProcessingInformationReq processingInformationReq);

    Boolean currentStatus(CncReq cncReq);

    Boolean cncOffLine(CncReq cncReq);

    Boolean callback(CncReq cncReq);

    Boolean maintain(EquipmentLogReq equipmentLogReq);

    Boolean ncDownloadStatus(NcDownloadStatusReq ncDownloadStatusReq);

    Boolean equipmentOffLine(CncReq cncReq);

    Boolean fault(FaultReq faultReq);

    Boolean cncUpgradeSuccess(CncReq cncReq);
}
