/*
 * History document for an NC file sent to a machine, noting silo, CAM, batch, order and collet
 * details.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

@Data
public class CncHistory {
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    // 设备id
    private String equipmentId;

    // nc id
    private String ncFileId;

    // 第几个仓位
    private Integer silo;

    // camId
    private String camId;

    // cam名字
    private String camName;

    // 批次信息
    private String batch;

    // 设计订单id
    private String orderId;

    // collet信息
    private String collet;

    /**
     * Held as one String, unlike the List fields used elsewhere in these entities.
     */
    private String labNums;

    private Long gmtCreate;
}
