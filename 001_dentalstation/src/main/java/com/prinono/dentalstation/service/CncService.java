/*
 * Declares the CNC control operations. Commands addressed to an equipment id report success as a
 * Boolean. Callbacks keyed by NC file id cover milling start, pause, failure, removal and finish.
 * Other methods handle equipment reset, offline and knife data, and the auto-mill, continue,
 * reprocess and specified-equipment workflows.
 */
package com.prinono.dentalstation.service;

import com.prinono.cnc.networkhandler.model.request.KnivesReq;
import com.prinono.dentalstation.entity.dto.EquipmentKnivesDto;
import com.prinono.dentalstation.entity.entity.mongo.AutoMillConfig;
import com.prinono.dentalstation.entity.entity.mongo.Equipment;
import com.prinono.dentalstation.entity.request.ReprocessReq;
import com.prinono.dentalstation.entity.request.SiloRefuelingReq;
import com.prinono.dentalstation.entity.request.SpecifiedEquipmentReq;

public interface CncService {


    /**
     * start, pause and reset take the same three ids (equipment, NC file and CAM queue), while
     * cancel takes only the equipment and CAM queue ids.
     */
    Boolean start(String equipmentId, String ncFileId, String camQueueId);

    Boolean pause(String equipmentId, String ncFileId, String camQueueId);

    Boolean reset(String equipmentId, String ncFileId, String camQueueId);

    Boolean makeZero(String equipmentId);

    /**
     * 允许取出(继续铣削)
     */
    void ncRemoveCallback(String ncFileId);

    /**
     * nc开始铣削通知
     */
    void ncStartCallback(String ncFileId);

    /**
     * 铣削失败回调
     */
    void ncFailedCallback(String ncFileId);

    void ncPauseCallback(String ncFileId);

    /**
     * nc铣削完成回调
     */
    void ncFinishCallback(String ncFileId);

    void handleEquipmentReset(Equipment request);

    void handleSaveKnives(KnivesReq knivesReq);

    void handleEquipmentOffline(String equipmentId);

    EquipmentKnivesDto getKnives(String equipmentId);

    Boolean setKnives(EquipmentKnivesDto equipmentKnivesDto);

    /**
     * cnc清洁
     */
    Boolean cncClean(String equipmentId, String dclqStatus);

    Boolean refueling(SiloRefuelingReq siloRefuelingReq);

    Boolean resetManipulator(String equipmentId);


    Boolean loose(String equipmentId);


    Boolean sprayWater(String equipmentId);


    Boolean resetKnife(String equipmentId);


    Boolean disassembly(String equipmentId);


    Boolean calibration(String equipmentId);


    Boolean clearMillingCode(String equipmentId);


    Boolean cancel(String equipmentId, String camQueueId);

    /**
     * Takes the same two flags as AutoMillConfigService.updateAutoMillConfig but returns nothing;
     * queryAutoMillConfig reads them back.
     */
    void autoMillConfig(Boolean autoMill, Boolean autoContinue);

    AutoMillConfig queryAutoMillConfig();

    void continueMill(String ncFileId, Boolean needContinue);

    void reprocess(ReprocessReq reprocessReq);

    void specifiedEquipment(SpecifiedEquipmentReq specifiedEquipmentReq);
}
