/*
 * Lombok data holder for a device's activation and validity fields, identified by cpuId and sn,
 * stored in MongoDB.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

@Data
public class IntraoralDeviceAuthInfo {

    /**
     * The id type is set to AUTO in the mapping library.
     */
    @ID(type = IdTypeEnum.AUTO)
    private String id;

    private String cpuId;

    private String sn;

    private Integer status;

    private Integer custType;

    private Long activationTime;

    private Long validityEndTime;

    private Long syncTime;

    private Boolean isSubmitApply;

}
