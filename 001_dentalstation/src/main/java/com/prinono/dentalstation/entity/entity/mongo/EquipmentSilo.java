/*
 * Lombok data holder linking a silo code of one equipment to a camId, stored in MongoDB.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

@Data
public class EquipmentSilo {

    /**
     * The id type is set to AUTO in the mapping library.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    private String camId;

    private String equipmentId;

    private Integer siloCode;

    private Boolean isConfirm;

    private Integer cncSiloStatus;
}
