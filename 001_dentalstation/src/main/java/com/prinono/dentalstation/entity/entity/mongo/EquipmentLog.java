/*
 * Lombok data holder for a maintenance entry of one equipment, stored as a MongoDB document.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

@Data
public class EquipmentLog {

    /**
     * The id type is set to AUTO in the mapping library.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    private String equipmentId;

    private Integer maintainType;

    private Integer maintainTime;

    private Long gmtCreate;
}
