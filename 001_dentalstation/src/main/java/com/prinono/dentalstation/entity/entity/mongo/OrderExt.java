/*
 * Mongo document with a library-generated key that holds an orderId and its go-back fields, with
 * accessors from Lombok's @Data and no logic.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

@Data
public class OrderExt {
    @ID(type = IdTypeEnum.AUTO)
    private String id;
    private String orderId;
    private Boolean isGoBack;
    private String goBackTech;
    private String goBackStaffId;
    private String goBackReason;

}
