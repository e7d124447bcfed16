/*
 * Logs one operation on an updental order: the remote Integer order id, the local String order id,
 * the operation type code, the staff member and the time.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * updental 订单操作记录
 */
@Data
public class UpdentalOrderOptRecord {

    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private Integer updentalOrderId;
    /**
     * UpdentalOrderOptType 的 code
     */
    private String updentalOptType;
    private String staffId;
    private String orderId;
    private Long gmtCreate;
}
