package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;
import com.prinono.dentalstation.entity.entity.mongo.sub.CncSiloStatusItem;

import java.util.List;

import lombok.Data;

/**
 * @Description 铣机硬件料仓同步状态-时序上传
 */
@Data
public class CncSiloSyncStatus {

    /**
     * The id is typed AUTO, so the mongo library assigns it. Each document is one uploaded status
     * snapshot keyed by its own id, not by hardwareCode.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    /**
     * 铣机硬件编码
     */
    private String hardwareCode;

    /**
     * 是否正在校准 0是未在校准 1是正在校准
     */
    private Integer isCalibration;

    /**
     * 是否正在上料 0是未在上料 1是正在上料
     */
    private Integer isRefueling;

    /**
     * 当前正在校准料仓孔位 0是未在校准 非0是正在校准孔位
     */
    private Integer calibrationSilo;

    /**
     * 当前正在铣柱料仓孔位 0是未在铣柱 非0是正在铣柱孔位
     */
    private Integer millingSilo;

    /**
     * 多孔位同步状态,全量,按孔位返回
     */
    private List<CncSiloStatusItem> cncSilo;
}
