/*
 * Tracks the syncing of one old local CAM order: its Integer old id, the String id of the CAM
 * order created from it, its software path and a status code.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 本地老CAM订单同步记录
 */
@Data
public class SyncCam {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    /**
     * 老订单id
     */
    private Integer orderId;
    /**
     * 同步后的cam订单id
     */
    private String camId;
    private String softPath;
    /**
     * 0 待同步，1 已同步
     */
    private Integer status;
    private Long gmtCreate;
}
