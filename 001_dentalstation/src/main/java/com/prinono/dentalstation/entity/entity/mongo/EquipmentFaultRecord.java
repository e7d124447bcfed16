/*
 * Lombok data holder for equipment fault fields, persisted through the MongoDB mapping library.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

@Data
public class EquipmentFaultRecord {

    /**
     * The id type is set to AUTO in the mapping library.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    private String equipmentId;

    private String faultCode;

    private Integer faultTime;

    private String faultMemo;

    private Boolean isPush;

    private Long gmtCreate;


}
